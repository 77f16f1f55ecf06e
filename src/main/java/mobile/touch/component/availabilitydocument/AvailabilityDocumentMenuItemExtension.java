/*
 * Drives a menu item that switches the product list between all positions and only the inspected
 * ones, and renames itself to match the current state. After initialization it puts the click
 * listener and the name callback on the menu item, unless the component is the scope summary menu.
 * In every case it then looks up the product list in the same container. A click clears the list's
 * filters and, if no WasInspected filter was present, sets one equal to "1" before applying the
 * filters again. On an AssignValueTo action it runs the product scope check on the document
 * positions when the document carries a scope action other than NoAction.
 */
package mobile.touch.component.availabilitydocument;

import android.view.View;

import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;

import java.util.List;

import mobile.touch.component.basicdocument.ProductScopeCompliant;
import mobile.touch.component.extension.BaseComponentCustomExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.productscope.ProductScopeAction;

import neon.core.component.ActionType;

/** Extension dla listy produktów w sprawdzeniu dostępności.
*   Odpowiada za filtrowanie i wyświetlanie zbadanych lub nie pozycji */
public class AvailabilityDocumentMenuItemExtension extends BaseComponentCustomExtension
{
    /**
     * Value "1" compared against the WasInspected column. The same instance is reused each time
     * the filter is turned on.
     */
    private FilterValue _filterValue;

    private MenuItem _control;
    private MultiRowList _listControl;

    private static final int AvailabilityDocumentProductListScopeSummaryMenuIdentifier = 113176;
    private static final int DocumentProductList = 4826;
    private static final String WasInspectedColumnMapping = "WasInspected";
    private static final Entity AvailabilityDocumentEntity = EntityType.AvailabilityCheckDocument.getEntity();
    /**
     * Name shown while the filter is off, offering inspected positions; FilterOnText, shown while
     * it is on, offers all positions again. Both are translated once, when the class loads.
     */
    private static final String FilterOffText = Dictionary.getInstance().translate("fadd0a3f-8c70-48f6-85b5-8dc8afccaf91", "Zbadane pozycje", ContextType.UserMessage);
    private static final String FilterOnText = Dictionary.getInstance().translate("e91d6281-ca57-4f39-aedc-47ac15cb6e51", "Wszystkie pozycje", ContextType.UserMessage);

    /**
     * Exceptions from filtering go to the handler so that they are not thrown out of onClick.
     */
    private final View.OnClickListener _selectedPositionsMenuItemClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                filterSelectedPositions();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * Called by the menu item when it needs its name; it picks the text from the current filter
     * state.
     */
    private OnValueChanged _onGetName = new OnValueChanged()
    {
        @Override
        public void valueChanged() throws Exception
        {
            handleGetName();
        }
    };

    public AvailabilityDocumentMenuItemExtension(IComponent component) throws LibraryException
    {
        super(component);
        _filterValue = new FilterValue("1");
        _filterValue.setOnlyOnMasterRows(false);
    }

    @Override
    public void afterAction(EntityData entityData, int actionId)
    {

    }

    @Override
    public void afterInitialization()
    {
        if (_component != null)
        {
            // The scope summary menu item does not become a toggle. It still gets the list
            // reference, because afterProcessComponentData uses that list for the scope check.
            if (_component.getOriginalId() != AvailabilityDocumentProductListScopeSummaryMenuIdentifier)
            {
                ComponentObjectMediator componentObjectMediator = _component.getComponentObjectMediator();

                _control = (MenuItem)componentObjectMediator.getObject();

                attachSelectedPositionsMenuItem();

                _control.setOnGetName(_onGetName);
            }

            _listControl = getProductList();
        }
    }

    @Override
    public void afterInitializeChildren()
    {

    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData componentData)
    {
        if (action.getActionTypeId() == ActionType.AssignValueTo.getValue())
        {
            AvailabilityCheckDocument document = (AvailabilityCheckDocument) componentData.getFirstElement(AvailabilityDocumentEntity);
            ProductScopeCompliant productScopeCompliant;

            try
            {
                // A null scope action and NoAction both skip the check. For example, a document
                // whose scope action is NoAction never builds a ProductScopeCompliant.
                if (document.getProductScopeActionId() != null
                        && document.getProductScopeActionId().intValue() != ProductScopeAction.NoAction.getValue())
                {
                    productScopeCompliant = new ProductScopeCompliant(_listControl, document);
                    productScopeCompliant.checkDocumentPositions();
                }
            }
            catch (Exception e)
            {
                // A failing check is handled here, so the method still returns null.
                ExceptionHandler.handleException(e);
            }

        }

        return null;
    }

    @Override
    public void beforeAction(EntityData entityData, Action action)
    {
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
    {
    }

    @Override
    public boolean isReplaceAction(int actionId)
    {
        return false;
    }

    /**
     * The filter counts as on whenever the list's filter map has a WasInspected key, whatever its
     * operation or value.
     */
    public boolean isFilterOn()
    {
        boolean isFilterOn = _listControl.getFilterMap().containsKey(WasInspectedColumnMapping);

        return isFilterOn;
    }

    @Override
    public void replacedDoAction(EntityData entityData, int actionId)
    {

    }

    /**
     * The state is read before clearFilters, because clearing removes the key that isFilterOn
     * checks. Filters on other columns are cleared as well. Example: when off, the method clears,
     * sets WasInspected equal to "1" and applies. When on, it clears and applies, so all rows show
     * again.
     */
    protected void filterSelectedPositions() throws Exception
    {
        boolean isFilterOn = isFilterOn();

        _listControl.clearFilters();

        if (!isFilterOn)
        {
            _listControl.setFilterValue(WasInspectedColumnMapping, FilterOperation.IsEqualTo, _filterValue);
        }

        _listControl.applyFilters();
    }

    protected MultiRowList getProductList()
    {
        // The list is found in this component's own container by its original identifier and cast
        // to MultiRowList.
        IComponent listComponent = _component.getContainer().getOriginalComponent(DocumentProductList);
        ComponentObjectMediator listComponentMediator = listComponent.getComponentObjectMediator();
        MultiRowList result = (MultiRowList)listComponentMediator.getObject();

        return result;
    }

    protected void handleGetName()
    {
        boolean isFilterOn = isFilterOn();
        String name;

        if (isFilterOn)
        {
            name = FilterOnText;
        }
        else
        {
            name = FilterOffText;
        }

        // The name reflects the state at the moment it is requested, so it has to be asked for
        // again after each toggle to stay current.
        _control.setName(name);
    }

    private void attachSelectedPositionsMenuItem()
    {
        _control.setOnClickListener(_selectedPositionsMenuItemClicked);
    }
}
