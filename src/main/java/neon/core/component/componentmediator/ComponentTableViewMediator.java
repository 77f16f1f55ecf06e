/*
 * Connects a FilteredTableView to its component. It builds columns, formula columns and the data
 * source from column properties, forwards the table's click, filter, sort, selection and refresh
 * events as component actions, and applies designer attributes. It also reports the table's state
 * back as entity data. initialize needs _properties to be ComponentColumnProperties and throws
 * otherwise, and the keyboard id stored by setObjectProperty is only resolved in
 * afterInitializeChildren. After each data load, rules, formula columns and permission checks run
 * over the control's data source. Refresh, SetBindEntity and SetDataSource are the actions handled
 * beyond the common ones.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnsData;
import zallatia.common.FilterSpecification;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IControlProperties;
import zallatia.common.ITargetManager;
import zallatia.common.RefreshManager;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityElement;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSorted;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.table.FilteredTableView;
import zallatia.controls.table.cell.OnFillTableCell;
import zallatia.datasource.IDataSource;

import java.util.Collection;
import java.util.List;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.FormulaColumnManager;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityElementPermissionManager;
import neon.core.entity.EntityType;
import neon.core.rules.RuleApplier;

/**
 * Mapowanie kontrolki FilteredTableView
 */
public class ComponentTableViewMediator extends ComponentControlContainerObjectMediator {

    /**
     * Supplies the values passed to setDisplayWeekNumbers and setMinItemCount at the start of
     * initialize.
     */
    private final IControlProperties _controlProperties;
    /**
     * Id of the keyboard component, set by the KeyboardComponentId attribute; the default 0 makes
     * setupKeyboard link nothing.
     */
    private int _keyboardComponentId;
    /**
     * Created on first use by initialize or afterControlDataSourceLoaded, whichever runs first.
     * Holds the columns whose attributes include ColumnFormula.
     */
    private FormulaColumnManager formulaColumnManager;
    /**
     * When true, checkRefreshManager notifies the component extension after it reloads the table.
     */
    private boolean _notifyExtensionaAfterCheckingRefreshManager;


    public ComponentTableViewMediator(IControlProperties controlPropertiesFactory) {
        _controlProperties = controlPropertiesFactory;
    }

    @Override
    public void afterInitializeChildren() throws Exception {
        // Runs after the children are initialized; setupKeyboard looks the keyboard component up
        // in the container and takes its mediator's object.
        setupKeyboard();
    }

    //region Metody publiczne

    /**
     * Wykonanie akcji
     *
     * @param action        akcja
     * @param componentData dane komponentu
     * @throws Exception błąd
     */
    @Override
    public void doAction(Action action, EntityData componentData) throws Exception {
        // When doCommonAction returns true the action has been handled by the base class and stops
        // here.
        if (doCommonAction(action, componentData))
            return;
        // Action types other than Refresh, SetBindEntity and SetDataSource raise a translated
        // error in the default branch.
        switch (ActionType.getType(action.getActionTypeId())) {
            case Refresh:
                refresh(componentData);
                break;
            case SetBindEntity:
                setBindEntity(componentData);
                break;
            case SetDataSource:
                setDataSource(componentData);
                break;
            default:
                throw new Exception(Dictionary.getInstance().translate("301d6b48-5f28-429f-a220-27601cbe32b3", "Podana akcja nie jest obsługiwana.", ContextType.Error));
        }
    }

    /**
     * Pobierz obiekt
     *
     * @return obiekt
     */
    @Override
    public Object getObject() {
        return _control;
    }

    /**
     * Ustawienie obiektu
     *
     * @param value obiekt
     */
    @Override
    public void setObject(Object value) throws LibraryException {
        // The base implementation runs before the cast, which throws ClassCastException for
        // anything that is not a FilteredTableView.
        super.setObject(value);
        _control = (FilteredTableView) value;
    }

    /**
     * Konfiguracja mapowanego obiektu
     *
     * @param layoutData parametry z projektanta widoków
     */
    @Override
    public void initialize(IControlContainer controlContainer, LayoutData layoutData)
            throws Exception {
        FilteredTableView control = getControl();

        // Display settings are applied before base initialization and before any listener is
        // attached.
        control.setDisplayWeekNumbers(_controlProperties.isDisplayWeeksNumbersEnabled());
        control.setMinItemCount(_controlProperties.getMinItemCountForQuickSearchDisplay());

        initialize();
        control.setOnWindowVisibilityChanged(new IControl
                .OnWindowVisibilityChanged() {
            @Override
            public void windowVisibilityChanged(boolean value) throws Exception {
                // Only the window becoming visible triggers the reload check; hiding it does
                // nothing.
                if (value) {
                    checkRefreshManager();
                }
            }
        });
        control.setOnRefresh(new OnRefresh() {
            /**
             * Zdarzenie zostanie wywołane przy odświeżaniu kontrolki
             *
             * @throws Exception Błąd podczas obsługi zdarzenia
             */
            @Override
            public void refresh() throws Exception {
                passActionToComponent(ObservableActionType.Refresh);
            }
        });
        control.setOnItemClicked(new OnItemClicked() {
            /**
             * Zdarzenie zostanie wywołane przy kliknięciu w pozycję listy
             *
             * @throws Exception Błąd podczas obsługi zdarzenia
             */
            @Override
            public void itemClicked(int position) throws Exception {
                // The clicked position is not passed on; the component receives only the Click
                // action type. The long-click handler below does the same with LongClick.
                passActionToComponent(ObservableActionType.Click);
            }
        });
        control.setOnLongItemClicked(new OnItemClicked() {
            /**
             * Zdarzenie zostanie wywołane przy długim kliknięciu w pozycję listy
             *
             * @param position
             * @throws Exception Błąd podczas obsługi zdarzenia
             */
            @Override
            public void itemClicked(int position) throws Exception {
                passActionToComponent(ObservableActionType.LongClick);
            }
        });

        control.setOnFiltered(new OnFiltered() {
            /**
             * Zdarzenie zostanie wywołane przy filtracji danych
             *
             * @throws Exception Błąd podczas obsługi zdarzenia
             */
            @Override
            public void filtered() throws Exception {
                passActionToComponent(ObservableActionType.Filtered);
            }
        });

        control.setOnApplyFilter(new OnApplyFilter() {
            /**
             * Zdarzenie zostanie wywołane przy zastosowaniu filtrowania
             *
             * @throws Exception Błąd podczas obsługi zdarzenia
             */
            @Override
            public void applyFilter() throws Exception {
                passActionToComponent(ObservableActionType.ApplyClick);
            }
        });

        control.setOnSorted(new OnSorted() {
            /**
             * Zdarzenie zostanie wywołane przy sortowaniu danych
             *
             * @throws Exception Błąd podczas obsługi zdarzenia
             */
            @Override
            public void sorted() throws Exception {
                passActionToComponent(ObservableActionType.Sorted);
            }
        });

        control.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded() {
            /**
             * Zdarzenie zostanie wywołane po załadowaniu danych do źródła danych.
             *
             * @throws Exception
             */
            @Override
            public void afterDataSourceLoaded() throws Exception {
                // Rules, formula columns and permission checks run on each completed load, not on
                // each refresh request.
                afterControlDataSourceLoaded();
            }
        });

        // Wywoływane po zmianie zaznaczonego wiersza
        control.setOnRowSelected(new OnItemClicked() {
            @Override
            public void itemClicked(int position) throws Exception {
                passActionToComponent(ObservableActionType.SelectedRow);
            }
        });

        // These checks run only after all listeners are registered, so a failure here leaves the
        // listeners attached but sets no columns or data source.
        if (_properties == null) {
            throw new LibraryException(
                    Dictionary.getInstance().translate("e793fb46-42a6-4e28-9325-74ed72197310", "Musisz podać kolumny dla widoku tabelarycznego.",
                            ContextType.Error));

        }
        if (!(_properties instanceof ComponentColumnProperties)) {
            throw new LibraryException(
                    Dictionary.getInstance().translate("3d031eaf-3779-425d-96c8-87649ef48bca", "Właściwości dla widoku tabelarycznego muszą być typu kolumnowego.", ContextType
                            .Error));
        }

        // -1 is passed to getColumnsData when there is no component or no container; otherwise the
        // container's base view id is passed.
        int containerBaseViewId = -1;
        IComponent component = getComponent();
        if (component != null) {
            IContainer container = component.getContainer();
            if (container != null)
                containerBaseViewId = container.getContainerBaseViewId();
        }
        ComponentColumnProperties componentMultiRowListObjectProperties = (ComponentColumnProperties) _properties;
        ColumnsData columnsData = componentMultiRowListObjectProperties.getColumnsData(containerBaseViewId);
        // When the callback is set, it can change columnsData before it reaches the control and
        // the formula scan below.
        if (_onAddComponentColumnCollection != null)
            _onAddComponentColumnCollection.removeColumnsWithoutPermission(columnsData);
        control.addColumnCollection(columnsData);
        if (formulaColumnManager == null)
            formulaColumnManager = new FormulaColumnManager();

        Collection<IColumnInfo> columnInfoList = columnsData.getColumnColumnInfoList();
        // The formula list is cleared before the scan. A column is added only when it has
        // attributes and one of them is ColumnFormula; columns with null attributes are skipped.
        formulaColumnManager.clearFormulaColumnList();
        ColumnAttributes columnAttributes;
        for (IColumnInfo columnData : columnInfoList) {
            columnAttributes = columnData.getColumnAttributes();
            if (columnAttributes != null) {
                if (columnAttributes.getAttribute(ColumnAttributeType.ColumnFormula.getValue()) != null)
                    formulaColumnManager.addFormulaColumns(columnData);
            }
        }

        Integer componentColumnLayoutDefinitionId = columnsData.getComponentColumnLayoutDefinitionId();
        List<SortSpecification> sortSpecification = columnsData.getSortSpecification();
        List<FilterSpecification> filterSpecification = columnsData.getFilterSpecification();
        // The data source is built from the layout definition id and the sort and filter
        // specifications of the columns. When createDataSource returns null, the control's data
        // source is left unset.
        IDataSource dataSource = createDataSource(componentColumnLayoutDefinitionId, sortSpecification, filterSpecification);
        if (dataSource != null) {
            control.setDataSource(dataSource);
        }
        setLayoutProperties(controlContainer, layoutData);
    }

    /**
     * Ustawienie właściwości obiektu
     *
     * @param attributeId atrybut
     * @param value       wartość atrybutu
     */
    @Override
    public void setObjectProperty(int attributeId, String value) throws Exception {
        Attribute attribute = Attribute.getType(attributeId);

        // Attributes accepted by the shared handler never reach this switch. Attributes with no
        // case fall to the default branch and are ignored without an error.
        if (!setControlProperty(attribute, value)) {
            FilteredTableView control = getControl();
            switch (attribute) {
                case AutoSize:
                    control.setIsAutoHidden(BooleanTools.getBooleanValue(value));
                    break;
                case ExcludedMappings:
                    control.setExcludedMappings(value);
                    break;
                case IgnoreDataSourceExtension:
                    boolean ignoreDataSourceExtension = BooleanTools.getBooleanValue(value);
                    control.setDataSourceExtensionIgnored(ignoreDataSourceExtension);
                    break;
                case IconInActionBar:
                    // The icon is set on the activity's action bar custom view, not on the table.
                    // The custom view must implement IActionBarCustomView for the cast, and the
                    // value is parsed as a decimal id and passed to getDrawable.
                    ActionBar actionBar = getActivity().getActionBar();
                    IActionBarCustomView actionBarCustomView = (IActionBarCustomView) actionBar.getCustomView();
                    int imageResId = Integer.parseInt(value);
                    Drawable actionBarIco = getDrawable(imageResId);
                    actionBarCustomView.setIcoImage(actionBarIco);
                    break;
                case IsEditMode:
                    boolean isEditMode = BooleanTools.getBooleanValue(value);
                    control.setIsEditMode(isEditMode);
                    break;
                case HideSortFilterMenu:
                    // Accepts "true"/"false" in any case or an integer, with the same sense:
                    // "true" gives hideSortFilterMenu(true), as does "1", while "false" and
                    // "0" give false. Any other text throws
                    // NumberFormatException.
                    if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false"))
                        control.hideSortFilterMenu(Boolean.valueOf(value));
                    else control.hideSortFilterMenu(Integer.valueOf(value) == 1);
                    break;
                case GroupByMapping:
                    control.setGroupBy(value);
                    break;
                case KeyboardComponentId:
                    // The id is only stored here; setupKeyboard resolves it after the children are
                    // initialized.
                    _keyboardComponentId = Integer.parseInt(value);
                    break;
                case ShowListRecordsCount:
                    boolean isShowRecordsCount = BooleanTools.getBooleanValue(value);
                    control.setShowListRecordsCount(isShowRecordsCount);
                    break;
                case TableFirstColumnHeader:
                    control.setTableFirstColumnHeader(value);
                    break;
                case BacklightSelector:
                    control.setMarkedSelector(BooleanTools.getBooleanValue(value));
                    break;
                case DefaultColumnWidth:
                    // Designer sizes are scaled by DisplayMeasure before use: width and header
                    // height as integer pixel lengths, and header text size below as a float font
                    // size.
                    int columnWidth = DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
                    control.setDefaultColumnWidth(columnWidth);
                    break;
                case DefaultColumnHeaderHeight:
                    int defaultColumnHeaderHeight = DisplayMeasure.getInstance().scalePixelLength(Integer.parseInt(value));
                    control.setDefaultColumnHeaderHeight(defaultColumnHeaderHeight);
                    break;
                case ColumnHeaderTextSize:
                    float textSize = DisplayMeasure.getInstance().scaleDbFontSize(Float.parseFloat(value));
                    control.setColumnHeaderTextSize(textSize);
                    break;
                default:
                    break;
            }
        }
    }

    //endregion

    //region Metody prywatne

    /**
     * Rzutowanie kontrolki do docelowego typu
     *
     * @return kontrolka
     */
    public FilteredTableView getControl() {
        return (FilteredTableView) _control;
    }

    /**
     * Zdarzenie wywołane w momencie zaakończenia ładowania danych do pamięci zarządzanej przez
     * kontrolke.
     *
     * @throws Exception
     */
    private void afterControlDataSourceLoaded() throws Exception {
        // Runs after each load into the control's data source. Rules using the context entity are
        // applied first, then formula columns, then permission validation unless the data source
        // extension is ignored. The formula manager is created here if this event fires before
        // initialize has created it.
        FilteredTableView control = getControl();
        IDataSource controlDataSource = control.getDataSource();

        RuleApplier.ApplyRuleOnDataSourceWithContextEntity(controlDataSource, this);
        if (formulaColumnManager == null) {
            formulaColumnManager = new FormulaColumnManager();
        }
        formulaColumnManager.evaluateRule(controlDataSource);
        if (!control.isDataSourceExtensionIgnored()) {
            EntityElementPermissionManager.getCurrentPermissionExecutor().validateDataSource(controlDataSource);
        }

    }

    /**
     * Sprawdzenie manager  odświeżenia czy kontrola wymaga przeładowania
     *
     * @throws Exception błąd
     */
    private void checkRefreshManager() throws Exception {
        IComponent component = getComponent();
        // The table reloads with its previous context data only when RefreshManager reports that
        // this component needs it. The extension's afterAction then receives a null action and the
        // Refresh type value.
        if (RefreshManager.getInstance().componentNeedsReload(component)) {
            FilteredTableView list = getControl();
            list.refreshWithOldContextData();

            if (_notifyExtensionaAfterCheckingRefreshManager) {
                final IComponentCustomExtension componentCustomExtension
                        = component.getComponentCustomExtension();
                if (componentCustomExtension != null) {
                    componentCustomExtension.afterAction(null, ActionType.Refresh.getValue());
                }
            }
        }
    }

    /**
     * Odświeżenie listy po zmianach
     *
     * @param componentData dane komponentu
     * @throws Exception błąd
     */
    private void refresh(EntityData componentData) throws Exception {
        FilteredTableView control = getControl();
        control.refresh(componentData);
    }

    /**
     * Ustawienie podstawowej encji
     *
     * @param entityData dane komponentu
     * @throws Exception błąd
     */
    private void setBindEntity(EntityData entityData) throws Exception {
        // Only the first entity of the data is used; when there is none, nothing changes. The
        // element receives the table if it implements ITargetManager, becomes the cell-fill
        // callback if it implements OnFillTableCell, and in every case becomes the container's
        // context entity.
        IEntityElement entityElement = entityData.getFirstEntity();
        if (entityElement != null) {
            FilteredTableView control = getControl();
            if (entityElement instanceof ITargetManager) {
                ITargetManager targetControlManager = (ITargetManager) entityElement;
                targetControlManager.setControl(control);
            }

            if (entityElement instanceof OnFillTableCell) {
                control.setOnFillTableCell((OnFillTableCell) entityElement);
            }

            IContainer container = getComponent().getContainer();
            container.setContextEntity(entityElement);

            IContainer container2 = getComponent().getContainer();
            IComponent containerComponent = container2.getContainerComponent();
            EntityData staticComponentData = containerComponent.
                    getStaticComponentData();

            Entity entityElements = entityElement.getEntity();
            // The element is added to the container component's static data only when that data
            // already contains its entity but holds no first element for it. A later bind with the
            // same entity therefore leaves the first stored element in place. The element must be
            // an EntityElement for the cast.
            if (staticComponentData != null &&
                    staticComponentData.containsElement(entityElements)) {
                IEntityElement elementsFirstElement = staticComponentData.getFirstElement(entityElements);
                //dla pierwszego przypadku gdy wartości nie zostały dodane
                if (elementsFirstElement == null) {
                    staticComponentData.addEntityElement(entityElements, (EntityElement) entityElement);
                }
            }

        }

    }

    /**
     * Ustawienie danych źródła danych
     *
     * @param entityData
     * @throws Exception
     */
    private void setDataSource(EntityData entityData) throws Exception {
        // The new source is read from the ListProperties DataSource field. A null value keeps the
        // current source and skips the refresh; a non-null one replaces it and refreshes the table
        // with the same entity data.
        Entity entity = EntityType.ListProperties.getEntity();
        EntityField entityField = new EntityField(entity, "DataSource");
        IDataSource dataSource = (IDataSource) entityData.getValue(entityField);

        if (dataSource != null) {
            FilteredTableView control = getControl();
            control.setDataSource(dataSource);

            this.refresh(entityData);
        }
    }

    @Override
    public EntityData getComponentData() {
        // The state is returned as ListProperties fields. DataSource, ColumnLayout, SelectedRows
        // and RowCount are always set; ExcludedMappings is set only when the list is not empty, so
        // with no excluded mappings the result holds four fields.
        Entity entity;
        EntityField entityField;
        EntityData result = new EntityData();

        entity = EntityType.ListProperties.getEntity();
        entityField = new EntityField(entity, "DataSource");
        result.setValue(entityField, getControl().getDataSource());

        FilteredTableView control = getControl();
        List<String> excludedMappings = control.getExcludedMappings();
        if (!excludedMappings.isEmpty()) {
            entityField = new EntityField(entity, "ExcludedMappings");
            result.setValue(entityField, excludedMappings);
        }
        entityField = new EntityField(entity, "ColumnLayout");
        result.setValue(entityField, control.getColumns());
        entityField = new EntityField(entity, "SelectedRows");
        result.setValue(entityField, control.getSelectedItems());
        entityField = new EntityField(entity, "RowCount");
        result.setValue(entityField, control.getRowsAmount());

        return result;
    }

    private void setupKeyboard() throws Exception {
        // A zero id means the keyboard attribute was never set, so nothing is linked. A non-zero
        // id must name a component of the container, or a translated LibraryException is thrown.
        if (_keyboardComponentId != 0) {
            IContainer container = getComponent().getContainer();
            IComponent component = container.getOriginalComponent(_keyboardComponentId);

            if (component == null)
                throw new LibraryException(Dictionary.getInstance().translate("cda5bced-513f-43f5-9523-8714ae5143f3", "Nie " +
                        "znaleziono komponentu klawiatury.", ContextType.Error));

            ComponentObjectMediator keyboardMediator = component.getComponentObjectMediator();
            // The keyboard component's mediator object must be a Keyboard; any other type fails
            // the cast.
            Keyboard keyboard = (Keyboard) keyboardMediator.getObject();

            FilteredTableView control = getControl();
            control.setKeyboard(keyboard);

        }
    }

//endregion

}
