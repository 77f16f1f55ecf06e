/*
 * Adapts a catalog's product list to the catalog's settings. At initialization, when the
 * ProductCatalog in the container's static data has both row reordering and disabled grouping set
 * to 1, the MultiRowList loses grouping and sorting and gets an order-mode listener.
 * afterInitializeChildren finds a combo box in the same container; whenever order mode is closed
 * or canceled, that combo box's selection is cleared while its selection-change listeners are
 * detached. Before each Refresh that carries context data, a missing ProductScopeTypeId is filled
 * from the catalog's single scope type.
 */
package mobile.touch.component.extension;

import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.Binding;
import zallatia.controls.combobox.ComboBox;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.OnOpenOrderMode;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.product.ProductCatalog;

import neon.core.component.ObservableActionType;

/**
 * Component extension applied on product list in catalogs. Disables grouping and sorting of the list when the catalog enables row reordering with grouping disabled.
 */
public class ProductInCatalogListExtension extends BaseComponentCustomExtension
{

    private static final Entity ProductCatalogEntity = EntityType.ProductCatalog.getEntity();
    private static final Entity ProductScopeTypeEntity = EntityType.ProductScopeType.getEntity();
    /**
     * Identifier passed to getOriginalComponent to find the combo box component in the container.
     */
    private static final int ComboBoxIdentifier = 77580;
    /**
     * Null until afterInitializeChildren finds the combo box, and stays null if it is not found,
     * in which case handleListOrderModeClosed does nothing.
     */
    private ComboBox _comboBox;

    public ProductInCatalogListExtension(IComponent component)
    {
        super(component);
    }

    @Override
    public void afterAction(EntityData contextEntityData, int actionType) throws Exception
    {

    }

    @Override
    public void afterInitialization() throws Exception
    {
        final EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();
        final ProductCatalog catalog = (ProductCatalog)staticData.getFirstElement(ProductCatalogEntity);

        // Both flags must equal 1; with any other value the list keeps its grouping and sorting
        // and no order-mode listener is attached.
        if (Binding.objectsEqual(catalog.getUIShowReorderRows(), 1))
        {
            if (Binding.objectsEqual(catalog.getUIDisableGrouping(), 1))
            {
                final ComponentObjectMediator mediator = _component.getComponentObjectMediator();
                if (mediator != null)
                {
                    final MultiRowList list = (MultiRowList)mediator.getObject();

                    list.setGroupBy(null);
                    list.setSortMapping(null);
                    list.clearDefaultSortMap();
                    list.setIsGrouping(false);
                    // _listOrderModeOpened is a field initializer, so it is already set here even
                    // though it is declared further down.
                    list.setOnOpenOrderMode(_listOrderModeOpened);

                }
            }
        }

    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
        // Runs after the children exist so the combo box component can be found in the container.
        final IComponent comboBoxComponent = _component.getContainer().getOriginalComponent(ComboBoxIdentifier);

        if (comboBoxComponent != null)
        {
            _comboBox = (ComboBox)comboBoxComponent.getComponentObjectMediator().getObject();
        }
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {

    }

    @Override
    public EntityData afterProcessComponentData(Action action, EntityData contextEntityData) throws Exception
    {
        return null;
    }

    @Override
    public void beforeAction(EntityData contextEntityData, Action action) throws Exception
    {
        // Only Refresh with non-null context data is touched; the value is written into
        // contextEntityData itself before the action runs.
        if (action.getActionTypeId() == ObservableActionType.Refresh.getValue() && contextEntityData != null)
        {
            try
            {
                EntityField field = new EntityField(ProductScopeTypeEntity, "ProductScopeTypeId");
                final Integer productScopeTypeId = (Integer)contextEntityData.getValue(field);

                // An explicit scope type id is kept; otherwise the catalog's single scope type is
                // used when it has one, and the id stays null when it does not.
                if (productScopeTypeId == null)
                {
                    final EntityData staticData = _component.getContainer().getContainerComponent().getStaticComponentData();
                    final ProductCatalog catalog = (ProductCatalog)staticData.getFirstElement(ProductCatalogEntity);

                    if (catalog != null)
                    {
                        if (catalog.getSingleScopeTypeId() != null)
                        {
                            contextEntityData.setValue(field, catalog.getSingleScopeTypeId());
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                // A failure while filling the id is reported through ExceptionHandler, and
                // beforeAction then returns normally.
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    public void beforeOnActionsDone(List<Integer> listActionTypeId) throws Exception
    {

    }

    @Override
    public boolean isReplaceAction(int actionType)
    {
        return false;
    }

    @Override
    public void replacedDoAction(EntityData contextEntityData, int actionType)
    {

    }

    /**
     * orderModeOpened does nothing; closed and canceled both reset the combo box selection.
     * Because these callbacks declare no checked exceptions, any failure is passed to
     * ExceptionHandler.
     */
    private OnOpenOrderMode _listOrderModeOpened = new OnOpenOrderMode()
    {
        @Override
        public void orderModeOpened()
        {

        }

        @Override
        public void orderModeClosed()
        {
            try
            {
                handleListOrderModeClosed();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

        @Override
        public void orderModeCanceled()
        {
            try
            {
                handleListOrderModeClosed();
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }

    };

    /**
     * Copies the selection-change listeners, empties the collection, clears the selection and then
     * adds the copies back, so the listeners are detached while the selection is cleared and
     * registered again afterwards.
     */
    private void handleListOrderModeClosed() throws Exception
    {
        if (_comboBox != null)
        {
            final List<OnSelectedChanged> originalList = _comboBox.getOnSelectedChangedCollection();
            // The separate copy keeps the listeners after the collection has been cleared.
            final List<OnSelectedChanged> tmpList = new ArrayList<OnSelectedChanged>(originalList);

            _comboBox.clearSelectedChangedCollection();
            _comboBox.getManager().clearSelection();

            _comboBox.getOnSelectedChangedCollection().addAll(tmpList);
        }
    }
}
