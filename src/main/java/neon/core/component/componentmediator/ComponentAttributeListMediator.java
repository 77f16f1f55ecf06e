/*
 * Drives an attribute list view from a component definition. initialize wires the visibility,
 * refresh and data-loaded callbacks, requires column-type properties and builds column data for
 * the container's base view. It then removes columns without permission, registers formula columns
 * and hooks the activity's back button. Last, it creates a data source from the layout definition
 * id and the sort and filter specifications. After each data source load, rules and then formula
 * columns are evaluated on the loaded data. getComponentData exposes the data source, excluded
 * mappings and column layout as one entity record.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.drawable.Drawable;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnsData;
import zallatia.common.FilterSpecification;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.RefreshManager;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.attributelist.AttributeListView;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.datasource.IDataSource;

import java.util.Collection;
import java.util.List;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.FormulaColumnManager;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityType;
import neon.core.rules.RuleApplier;

public class ComponentAttributeListMediator extends ComponentControlContainerObjectMediator {

    /**
     * Created lazily, either in initialize or after a data load, whichever comes first. Holds the
     * columns whose attributes carry a formula.
     */
    private FormulaColumnManager formulaColumnManager;

    /**
     * After common handling declines, Refresh passes the given data to the control's refresh and
     * the default-value action runs the algorithm. Any other action type throws a translated "not
     * supported" exception.
     */
    @Override
    public void doAction(Action action, EntityData data) throws Exception {
        if (!doCommonAction(action, data)) {
            boolean handle = true;
            switch (ActionType.getType(action.getActionTypeId())) {
                case Refresh:
                    refresh(data);
                    break;
                case ActionTypeSetAlgorithmDefaultValue:
                    calculateDefaultValue();
                    break;
                default:
                    handle = false;
                    break;
            }

            if (!handle)
                throw new Exception(Dictionary.getInstance().translate("b37cb3a8-083a-41dc-9f8e-888324717897", "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    /**
     * Builds a record keyed by fields of the ListProperties entity. DataSource and ColumnLayout
     * are always written, while ExcludedMappings is written only when that list has at least one
     * entry.
     */
    @Override
    public EntityData getComponentData() {
        EntityData result = new EntityData();
        Entity entity = EntityType.ListProperties.getEntity();
        EntityField field = new EntityField(entity, "DataSource");
        result.setValue(field, getControl().getDataSource());

        AttributeListView list = this.getControl();
        List<String> excludedMappings = list.getExcludedMappings();
        if (!excludedMappings.isEmpty()) {
            EntityField mappingsField = new EntityField(entity, "ExcludedMappings");
            result.setValue(mappingsField, excludedMappings);
        }

        EntityField columnLayoutField = new EntityField(entity, "ColumnLayout");
        result.setValue(columnLayoutField, list.getColumns());
        return result;
    }

    public AttributeListView getControl() {
        return (AttributeListView) this._control;
    }

    @Override
    public Object getObject() {
        return this._control;
    }

    /**
     * The base setObject runs first, then the field is reassigned through a cast, so a value that
     * is not an AttributeListView throws ClassCastException.
     */
    @Override
    public void setObject(Object value) throws LibraryException {
        super.setObject(value);
        this._control = (AttributeListView) value;
    }

    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData) throws Exception {
        AttributeListView control = this.getControl();

        initialize();

        // A refresh check happens only when the window becomes visible; turning hidden does
        // nothing.
        control.setOnWindowVisibilityChanged(new IControl.OnWindowVisibilityChanged() {
            @Override
            public void windowVisibilityChanged(boolean currentVisibility) throws Exception {
                if (currentVisibility)
                    checkRefreshManager();
            }
        });
        control.setOnRefresh(new OnRefresh() {
            @Override
            public void refresh() throws Exception {
                passActionToComponent(ObservableActionType.Refresh);
            }
        });
        control.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded() {
            @Override
            public void afterDataSourceLoaded() throws Exception {
                afterControlDataSourceLoaded();
            }
        });

        // The properties are checked after the listeners are attached. A missing value or a
        // non-column type each throw a translated LibraryException.
        if (this._properties == null) {
            throw new LibraryException(Dictionary.getInstance().translate("e16a5d84-f412-401d-82db-a83eff6476ab", "Musisz podać kolumny dla listy atrybutowej.", ContextType.Error));
        }
        if (!(this._properties instanceof ComponentColumnProperties)) {
            throw new LibraryException(Dictionary.getInstance().translate("bebab41b-9c0f-4a8a-a001-3789261873b0", "Właściwości dla listy atrybutowej muszą być typu kolumnowego.", ContextType.Error));
        }

        // -1 is passed to getColumnsData when there is no component or no container to supply a
        // base view id.
        int containerBaseViewId = -1;
        IComponent component = this.getComponent();
        if (component != null) {
            IContainer container = component.getContainer();
            if (container != null)
                containerBaseViewId = container.getContainerBaseViewId();
        }

        ComponentColumnProperties componentAttributeListViewObjectProperties = (ComponentColumnProperties) this._properties;
        ColumnsData columnsData = componentAttributeListViewObjectProperties.getColumnsData(containerBaseViewId);
        // The permission filter runs only when both the callback and the column data exist.
        // addColumnCollection is called even when columnsData is null.
        if (this._onAddComponentColumnCollection != null && columnsData != null)
            this._onAddComponentColumnCollection.removeColumnsWithoutPermission(columnsData);
        control.addColumnCollection(columnsData);

        if (columnsData != null) {
            if (this.formulaColumnManager == null)
                this.formulaColumnManager = new FormulaColumnManager();
            Collection<IColumnInfo> columnInfoList = columnsData.getColumnColumnInfoList();
            // The list is cleared before re-registering, so a repeated initialize does not
            // register the same formula column twice.
            this.formulaColumnManager.clearFormulaColumnList();

            for (IColumnInfo columnData : columnInfoList) {
                ColumnAttributes columnAttributes = columnData.getColumnAttributes();
                // Only columns whose attribute set contains a ColumnFormula entry are registered;
                // columns with no attributes are skipped.
                if (columnAttributes != null && columnAttributes.getAttribute(ColumnAttributeType.ColumnFormula.getValue()) != null)
                    this.formulaColumnManager.addFormulaColumns(columnData);
            }
        }

        // Installs the back handler on the hosting activity, which is assumed to implement
        // IActivity.
        attachBackClickListener();

        Integer componentColumnLayoutDefinitionId = null;
        List<SortSpecification> sortSpecification = null;
        List<FilterSpecification> filterSpecification = null;

        // Without column data the layout id and both specifications stay null when the data source
        // is created.
        if (columnsData != null) {
            componentColumnLayoutDefinitionId = columnsData.getComponentColumnLayoutDefinitionId();
            sortSpecification = columnsData.getSortSpecification();
            filterSpecification = columnsData.getFilterSpecification();
        }

        IDataSource dataSource = this.createDataSource(componentColumnLayoutDefinitionId, sortSpecification, filterSpecification);
        // The control's data source is replaced only when one was created.
        if (dataSource != null)
            control.setDataSource(dataSource);

        this.setLayoutProperties(controlContainer, layoutData);
    }

    /**
     * setControlProperty gets the first try. Unlike the text box mediator, an attribute missing
     * from this switch is ignored without an exception. Numeric attributes use Integer.parseInt,
     * which throws NumberFormatException on null or non-numeric text.
     */
    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception {
        Attribute attribute = Attribute.getType(attributeId);
        if (!setControlProperty(attribute, value)) {
            AttributeListView control = (AttributeListView) this._control;
            switch (attribute) {
                case Presentation:
                    control.setPresentation(PresentationType.getType(Integer.parseInt(value)));
                    break;
                case GroupByMapping:
                    control.setGroupBy(value);
                    break;
                case NameColumnWidthInColumnPresentation:
                    int nameColumnWidth = Integer.parseInt(value);
                    control.setNameColumnWidthInColumnPresentation(nameColumnWidth);
                    break;
                case AttributeListValueMapping:
                    control.setValueMapping(value);
                    break;
                case AttributeListNameMapping:
                    control.setNameMapping(value);
                    break;
                case TextValue:
                    control.setHeaderText(value);
                    break;
                case AutoSize:
                    // The AutoSize attribute controls the list's auto-hidden flag.
                    boolean isAutoHidden = BooleanTools.getBooleanValue(value);
                    control.setAutoHidden(isAutoHidden);
                    break;
                case ShowListHeader:
                    boolean showHeader = BooleanTools.getBooleanValue(value);
                    control.showHeader(showHeader);
                    break;
                case Weight:
                    int weight = Integer.parseInt(value);
                    control.setWeight(weight);
                    break;
                case ExcludedMappings:
                    control.setExcludedMappings(value);
                    break;
                case IconInActionBar:
                    // Reads the activity's action bar and casts its custom view, so that view must
                    // implement IActionBarCustomView for the icon to be set.
                    ActionBar actionBar = getActivity().getActionBar();
                    IActionBarCustomView actionBarCustomView = (IActionBarCustomView) actionBar.getCustomView();
                    int imageId = Integer.parseInt(value);
                    Drawable actionBarIco = getDrawable(imageId);
                    actionBarCustomView.setIcoImage(actionBarIco);
                    break;
                case Lines:
                    control.setValueColumnMaxLines(Integer.parseInt(value));
                    break;
                case VerticalGravity:
                    control.setNameColumnVerticalGravity(Integer.parseInt(value));
                    break;
                case Sections:
                    control.setSections(value);
                    break;
                case GroupingLevelMapping:
                    control.setGroupingLevelMapping(value);
                    break;
            }
        }
    }

    /**
     * Rules are applied to the loaded data source before formulas are evaluated. The manager is
     * created here if absent, so evaluation can run before initialize has registered any formula
     * columns.
     */
    private void afterControlDataSourceLoaded() throws Exception {
        AttributeListView control = this.getControl();
        IDataSource dataSource = control.getDataSource();
        RuleApplier.ApplyRuleOnDataSource(dataSource, this);

        if (this.formulaColumnManager == null)
            this.formulaColumnManager = new FormulaColumnManager();
        this.formulaColumnManager.evaluateRule(dataSource);
    }

    private void attachBackClickListener() {
        AttributeListView control = this.getControl();
        Context context = control.getContext();
        IActivity activity = (IActivity) context;
        // Replaces the activity's back handler. It returns true, after forwarding BackClick to the
        // component, only when the component has a command for that action. Otherwise it returns
        // false and forwards nothing.
        activity.setOnBackButtonPressed(new OnBackButtonPressed() {
            @Override
            public boolean pressed() throws Exception {
                IComponent component = getComponent();
                boolean result = component.isCommandForAction(ObservableActionType.BackClick.getValue());
                if (result)
                    passActionToComponent(ObservableActionType.BackClick);
                return result;
            }
        });
    }

    /**
     * The list reloads only when the refresh manager flags this component, and it reuses the
     * previous context data rather than taking new data.
     */
    private void checkRefreshManager() throws Exception {
        IComponent component = this.getComponent();
        if (RefreshManager.getInstance().componentNeedsReload(component)) {
            AttributeListView list = this.getControl();
            list.refreshWithOldContextData();
        }
    }

    /**
     * Refresh actions hand their data straight to the control, which loads with it.
     */
    private void refresh(EntityData data) throws Exception {
        AttributeListView control = this.getControl();
        control.refresh(data);
    }
}
