/*
 * Connects a component definition to a Chart control that embeds a MultiRowList, translating
 * between the framework's attributes, actions and EntityData and the control's setters and events.
 * setObject must run before initialize, because initialize reads the control through getControl.
 * initialize creates the list, adds permitted columns, builds the data source, applies layout and
 * wires the list and chart events to passActionToComponent. After that, setObjectProperty routes
 * attribute strings to the chart or the list, doAction runs incoming actions, and getComponentData
 * takes a snapshot of the current list and chart state. The list created in initialize, the stored
 * refresh data and the go-to-section mapping are shared between these paths and the event
 * callbacks.
 */
package neon.core.component.componentmediator;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;
import android.view.View;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnsData;
import zallatia.common.FilterOperation;
import zallatia.common.FilterSpecification;
import zallatia.common.FilterValue;
import zallatia.common.IActivity;
import zallatia.common.IContainerWindow;
import zallatia.common.IControlContainer;
import zallatia.common.SortCriteria;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.component.IComponentCustomExtension;
import zallatia.common.component.IContainer;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.LayoutData;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.actionbar.IActionBarCustomView;
import zallatia.controls.chart.Chart;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.controls.events.OnSorted;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import neon.core.component.ActionType;
import neon.core.component.Attribute;
import neon.core.component.NeoNComponentObjectMediator;
import neon.core.component.ObservableActionType;
import neon.core.entity.EntityType;

public class ComponentChartMediator
        extends NeoNComponentObjectMediator
{
    /**
     * Field names under the ListProperties entity that loadListProperties reads from the data
     * passed to a Refresh action.
     */
    private final static String HideFilterOptionsEntityFieldMapping = "HideFilterOptions";
    private final static String TextEntityFieldMapping = "Text";

    private MultiRowList _multiRowList;
    /**
     * Set by the SelectIfOnly attribute and read each time the list's data source finishes
     * loading, to auto-select a lone row.
     */
    private boolean _selectIfOnly;

    /**
     * Entity whose ActionValue field carries the item id for a Click action in performListClick.
     */
    private final static Entity DefaultContainerActionEntity = EntityType.DefaultContainerAction.getEntity();

    /**
     * Last EntityData passed to refresh; the list's OnRefresh callback hands it to the custom
     * extension, and it is null until the first Refresh action.
     */
    private EntityData _refreshData;
    private final Entity ListPropertiesEntity = EntityType.ListProperties.getEntity();

    /**
     * When non-null, afterRefresh scrolls the list to the section whose value in this column is
     * "1"; set only by the GoToSectionValueColumnMapping attribute.
     */
    private String _goToSectionValueColumnMapping;

    /**
     * Shared actions go to doCommonAction first, and only those it reports as unhandled reach the
     * switch. ClickOnChartSeries and BindKeyboard are accepted as no-ops so that they do not fall
     * into the default branch, which throws a translated error.
     */
    @Override
    public void doAction(Action action, EntityData entityData)
            throws Exception
    {
        if (!doCommonAction(action, entityData))
        {
            switch (ActionType.getType(action.getActionTypeId()))
            {
                case Refresh:
                    // Applies list header and filter options from the data, stores it, then
                    // refreshes the chart.
                    refresh(entityData);
                    break;
                case Sorted:
                    _multiRowList.sort();
                    break;
                case Filtered:
                    _multiRowList.filter();
                    break;
                case ClickOnChartSeries:
                    break;
                case Click:
                    // The item id comes from the ActionValue field of the passed data.
                    performListClick(entityData);
                    break;
                case BindKeyboard:
                    break;
                case OpenOrderMode:
                    this._multiRowList.openOrderMode();
                    break;
                default:
                    throw new Exception(Dictionary.getInstance().translate("04af9b7e-348d-4d91-9ebb-967d9735fc02", "Podana akcja nie jest obsługiwana.", ContextType.Error));
            }
        }

    }

    /**
     * Builds a new EntityData on each call. DataSource, ColumnLayout, SelectedRows, RowCount and
     * ColumnColors are always set. ExcludedMappings is set only when the list is non-empty,
     * BarCodeScannerPattern only when it is non-null, CurrentFilters only when a non-empty filter
     * map exists, and SortCriteria only when both a mapping and a direction are set.
     */
    @Override
    public EntityData getComponentData()
    {
        EntityData entityData = new EntityData();

        Entity listPropertiesEntity = EntityType.ListProperties.getEntity();

        EntityField dataSourceEntityField = new EntityField(listPropertiesEntity, "DataSource");
        entityData.setValue(dataSourceEntityField, getControl().getDataSource());

        MultiRowList multiRowList = this._multiRowList;

        List<String> excludedMappings = multiRowList.getExcludedMappings();

        if (!excludedMappings.isEmpty())
        {
            EntityField excludedMappingEntityField = new EntityField(listPropertiesEntity, "ExcludedMappings");
            entityData.setValue(excludedMappingEntityField, excludedMappings);
        }

        EntityField columnLayoutEntityField = new EntityField(listPropertiesEntity, "ColumnLayout");
        entityData.setValue(columnLayoutEntityField, getControl().getColumns());

        EntityField selectedRowsEntityField = new EntityField(listPropertiesEntity, "SelectedRows");
        entityData.setValue(selectedRowsEntityField, getControl().getSelectedItems());

        String barCodeScannerPattern = multiRowList.getBarCodeScannerPattern();

        if(barCodeScannerPattern != null)
        {
            EntityField barCodeScannerPatternEntityField = new EntityField(listPropertiesEntity, "BarCodeScannerPattern");
            entityData.setValue(barCodeScannerPatternEntityField, barCodeScannerPattern);
        }

        EntityField rowCountEntityField = new EntityField(listPropertiesEntity, "RowCount");
        entityData.setValue(rowCountEntityField, multiRowList.getRowsAmount());

        EntityField currentFiltersEntityField = new EntityField(listPropertiesEntity, "CurrentFilters");

        Map<String, Map<FilterOperation, FilterValue>> filterMap = multiRowList.getFilterMap();

        if (filterMap != null && !filterMap.isEmpty())
        {
            // LinkedHashMap keeps the columns in the order filterMap iterates them; the inner
            // operation maps are put as the same references, not copied.
            Map<String, Map<FilterOperation, FilterValue>> filters = new LinkedHashMap<String, Map<FilterOperation, FilterValue>>();

            for (Map.Entry<String, Map<FilterOperation, FilterValue>> item : filterMap.entrySet())
            {

                String columnMapping = item.getKey();


                Map<FilterOperation, FilterValue> value = item.getValue();

                filters.put(columnMapping, value);
            }

            entityData.setValue(currentFiltersEntityField, filters);
        }

        EntityField sortCriteriaEntityField = new EntityField(listPropertiesEntity, "SortCriteria");

        String sortMapping = multiRowList.getSortMapping();
        SortDirection sortDirection = multiRowList.getSortDirection();
        boolean isGrouping = multiRowList.isGrouping();

        // For example, a sort mapping with a null direction adds no SortCriteria field, so readers
        // must treat its absence as "no sort".
        if (sortMapping != null && sortDirection != null)
        {
            SortCriteria sortCriteria = new SortCriteria(sortMapping, sortDirection, isGrouping);
            entityData.setValue(sortCriteriaEntityField, sortCriteria);
        }


        // Column colours belong to the chart entity, not ListProperties, so they use a separate
        // entity.
        Entity chartPropertiesEntity = EntityType.ChartProperties.getEntity();

        EntityField columnColorsEntityField = new EntityField(chartPropertiesEntity, "ColumnColors");
        entityData.setValue(columnColorsEntityField, getControl().getColumnColors());

        return entityData;
    }

    /**
     * The order matters: the list must exist before the shared initialize() and the setters,
     * columns must be added before the data source is created from their layout, sort and filter
     * specs, and the list events are wired last.
     */
    @Override
    public void initialize(final IControlContainer controlContainer, final LayoutData layoutData)
            throws Exception
    {
        Chart control = getControl();


        // Every later use of _multiRowList, including setObjectProperty and doAction, relies on
        // this call having run.
        _multiRowList = control.createMultiRowList();


        initialize();



        // Stays -1 when there is no component or it has no container, and is then passed as is to
        // getColumnsData.
        int containerBaseViewId = -1;

        IComponent component = getComponent();

        if (component != null)
        {
            IContainer container = component.getContainer();

            if (container != null)
                containerBaseViewId = container.getContainerBaseViewId();
        }


        ColumnsData columnsData = null;

        // Columns are added only for column-aware properties; otherwise columnsData stays null and
        // createDataSource receives null for the layout id, sort and filter specs.
        if (_properties instanceof ComponentColumnProperties)
        {
            ComponentColumnProperties componentColumnProperties = (ComponentColumnProperties) _properties;
            columnsData = componentColumnProperties.getColumnsData(containerBaseViewId);

            // Columns the user has no permission for are removed before the collection reaches the
            // control.
            if (_onAddComponentColumnCollection != null)
                _onAddComponentColumnCollection.removeColumnsWithoutPermission(columnsData);

            control.addColumnCollection(columnsData);
        }

        Integer componentColumnLayoutDefinitionId = null;
        List<SortSpecification> sortSpecification = null;
        List<FilterSpecification> filterSpecification = null;

        if (columnsData != null)
        {
            componentColumnLayoutDefinitionId = columnsData.getComponentColumnLayoutDefinitionId();
            sortSpecification = columnsData.getSortSpecification();
            filterSpecification = columnsData.getFilterSpecification();
        }


        IDataSource dataSource = createDataSource(componentColumnLayoutDefinitionId,
                sortSpecification, filterSpecification);

        // A null data source leaves the chart's current data source untouched.
        if (dataSource != null)
            control.setDataSource(dataSource);

        control.fillQuickChoiceComboBoxDataSource();


        setLayoutProperties(controlContainer, layoutData);


        // onSingleClick cannot throw checked exceptions, so failures in forwarding the series
        // click are caught and sent to ExceptionHandler.
        control.setOnChartSeriesClickListener(new OnSingleClickListener()
        {
            @Override
            public void onSingleClick(View view)
            {
                try
                {
                    passActionToComponent(ObservableActionType.ClickOnChartSeries);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        });


        initializeMultiRowList();
    }

    /**
     * Casts the stored object to Chart, so any other type fails here with a ClassCastException
     * rather than later in getControl.
     */
    @Override
    public void setObject(Object object)
            throws LibraryException
    {
        super.setObject(object);

        this._control = (Chart) object;
    }

    /**
     * Shared attributes are handled by setControlProperty, which returns true when it consumed
     * one. A null value skips every chart-specific attribute, and attributes not in the switch are
     * silently ignored. Numeric attributes use Integer.parseInt or Float.parseFloat, so
     * non-numeric text throws NumberFormatException to the caller.
     */
    @Override
    public void setObjectProperty(int attributeId, String value)
            throws Exception
    {
        Attribute attribute = Attribute.getType(attributeId);

        if (setControlProperty(attribute, value))
            return;

        Chart control = getControl();

        if (value != null)
            switch (attribute)
            {
                case Title:
                    control.setTitle(value);
                    // The title is set on both the chart and its list so the two stay consistent.
                    this._multiRowList.setTitle(value);
                    break;
                case StaticValue:
                    Float val = Float.parseFloat(value);
                    control.setDistinguishedLineValue(val);
                    break;
                case ShowStaticValue:
                    control.setShowDistinguishedLineValue(BooleanTools.getBooleanValue(value));
                    break;
                case ChartValuePresentation:
                    Integer valuePresentation = Integer.parseInt(value);
                    control.setChartValuePresentation(valuePresentation);
                    break;
                case ChartType:
                    Integer chartType = Integer.parseInt(value);
                    control.setChartType(chartType);
                    break;
                case HideChartLegend:
                    Integer vizualizationType = Integer.parseInt(value);
                    control.setLegendVizualizationType(vizualizationType);
                    break;
                case DefaultSetList:
                    control.setShowListDefault(BooleanTools.getBooleanValue(value));
                    break;
                case ChartPresentationType:
                    Integer presentationType = Integer.parseInt(value);
                    control.setChartPresenationType(presentationType);
                    break;
                case ChartTitle:
                    control.setPageTitle(value);
                    break;
                case ChartLegendDescription:
                    control.setChartLegendDescription(value);
                    break;
                case ChartDataSegmentWidth:
                    Integer width = Integer.parseInt(value);
                    control.setChartDataSegmentWidth(width);
                    break;
                case PresentDataInContrastToDataSource:
                    control.setPresentDataInContrastToDataSource(BooleanTools.getBooleanValue(value));
                    break;
                case HideYAxes:
                    control.setHideYAxes(BooleanTools.getBooleanValue(value));
                    break;
                case ColorXYAxes:
                    Integer color = Integer.parseInt(value);
                    control.setColorXYAxes(color);
                    break;
                case TextValue:
                    this._multiRowList.setHeaderText(value);
                    break;
                case ListStyle:
                    Integer listStyle = Integer.parseInt(value);
                    this._multiRowList.setListStyle(listStyle);
                    break;
                case UpdateWindowTitle:
                    boolean updateTitle = BooleanTools.getBooleanValue(value);
                    this._multiRowList.setUpdateWindowTitle(updateTitle);
                    break;
                case ShowListHeader:
                    boolean showHeader = BooleanTools.getBooleanValue(value);
                    this._multiRowList.showHeader(showHeader);
                    // Showing the list header may also hide the container window's title; see
                    // autoHideTitle.
                    autoHideTitle(showHeader);
                    break;
                case RightSideRowDrawableMapping:
                    this._multiRowList.setRightSideRowDrawableMapping(value);
                    break;
                case GroupByMapping:
                    this._multiRowList.setGroupBy(value);
                    // Grouping is applied to both the list and the chart.
                    this.getControl().setGroupBy(value);
                    break;
                case GoToSectionValueColumnMapping:
                    // Only stored here; it takes effect after each list refresh.
                    this._goToSectionValueColumnMapping = value;
                    break;
                case AutoSize:
                    this._multiRowList.setIsAutoHidden(BooleanTools.getBooleanValue(value));
                    break;
                case IconInActionBar:
                    // The value is an image id turned into a Drawable and set on the action bar's
                    // custom view, which is cast to IActionBarCustomView.
                    ActionBar actionBar = getActivity().getActionBar();
                    IActionBarCustomView actionBarCustomView = (IActionBarCustomView)actionBar.getCustomView();
                    int imageId = Integer.parseInt(value);
                    Drawable actionBarIco = getDrawable(imageId);
                    actionBarCustomView.setIcoImage(actionBarIco);
                    break;
                case MultirowListButtonIcon:
                    _multiRowList.setActionButtonBinaryDataId(Integer.parseInt(value));
                    break;
                case SlaveLevelButtonIcon:
                    _multiRowList.setSlaveActionButtonBinaryDataId(Integer.parseInt(value));
                    break;
                case MultirowListButtonEnabled:
                    _multiRowList.setActionButtonEnabled(BooleanTools.getBooleanValue(value));
                    break;
                case ShowActionButtonSeparator:
                    boolean showActionButtonSeparator = BooleanTools.getBooleanValue(value);
                    _multiRowList.setShowActionButtonSeparator(showActionButtonSeparator);
                    break;
                case ShowBarcodeScanner:
                    boolean showBarcodeScanner = BooleanTools.getBooleanValue(value);
                    _multiRowList.setShowBarcodeScanner(showBarcodeScanner);
                    break;
                case ShowListButtonsOnTheSectionTop:
                    boolean showListButtonsOnTheSectionTop = BooleanTools.getBooleanValue(value);
                    _multiRowList.setShowListButtonsOnTheSectionTop(showListButtonsOnTheSectionTop);
                    break;
                case ListHeaderStyle:
                    this._multiRowList.setHeaderStyle(BackgroundStyle.getType(Integer.parseInt(value)));
                    break;
                case SelectFirstIfOnlyOne:
                    boolean selectIfOnlyOne = BooleanTools.getBooleanValue(value);
                    this._multiRowList.setSelectFirstItemIfOnlyOne(selectIfOnlyOne);
                    break;
                case ShowListRecordsCount:
                    boolean showListRecordsCount = BooleanTools.getBooleanValue(value);
                    this._multiRowList.setShowListRecordsCount(showListRecordsCount);
                    break;
                case AttributeFastScrollerInList:
                    boolean showFastScroller = BooleanTools.getBooleanValue(value);
                    this._multiRowList.setShowFastScroller(showFastScroller);
                    break;
                case Presentation:
                    this._multiRowList.setPresentation(PresentationType.getType(Integer.parseInt(value)));
                    break;
                case MultiChoiceMode:

                    boolean isMultichoiceMode = BooleanTools.getBooleanValue(value);
                    this._multiRowList.setMultiChoiceCheckBoxEnabled(isMultichoiceMode);
                    break;
                case SelectIfOnly:
                    this._selectIfOnly = BooleanTools.getBooleanValue(value);
                    break;
                case DisableSelector:
                    boolean disable = BooleanTools.getBooleanValue(value);
                    this._multiRowList.disableSelector(disable);
                    break;
                case DisableQuickSearch:
                    boolean disableQuickSearch = BooleanTools.getBooleanValue(value);
                    this._multiRowList.setDisableQuickSearch(disableQuickSearch);
                    break;
                case HideSortFilterMenu:

                    // Accepts "true" or "false" in any case, or a number where only 1 means hide:
                    // "1" gives true, "0" or "2" give false, "TRUE" gives true, and other text
                    // throws NumberFormatException.
                    if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))
                        this._multiRowList.hideSortFilterMenu(Integer.valueOf(value) == 1 ? true : false);
                    else
                        this._multiRowList.hideSortFilterMenu(Boolean.valueOf(value));
                    break;
                case NameColumnWidthInColumnPresentation:
                    this._multiRowList.setNameColumnWidthInColumnPresentation(Integer.parseInt(value));
                    break;
                case Weight:
                    float weight = Float.parseFloat(value);
                    _multiRowList.setWeight(weight);
                    break;
                case ActionButtonWidth:
                    // The width is parsed as a float, rounded and then scaled by DisplayMeasure:
                    // "48.6" rounds to 49 before scaling.
                    _multiRowList.setActionButtonWidth(DisplayMeasure.getInstance().scalePixelLength(Math.round(Float.parseFloat(value))));
                    break;
                case ActionButtonIconIdMapping:
                    _multiRowList.setActionButtonIconMapping(value);
                    break;
                case ColumnLayoutColumnMapping:
                    _multiRowList.setColumnLayoutColumnMapping(value);
                    break;
                case ActionButtonActivitytyMapping:
                    _multiRowList.setActionButtonActivityMapping(value);
                    break;
                case BackgroundColorValueMapping:
                    _multiRowList.setRowBackgroundColorMapping(value);
                    break;
                case ActionButtonInvisibilityMapping:
                    _multiRowList.setActionButtonInvisibilityMapping(value);
                    break;
                case RowStyleMapping:
                    _multiRowList.setRowStyleMapping(value);
                    break;
                case ShowReorderButton:
                    boolean showReoderButton = BooleanTools.getBooleanValue(value);
                    _multiRowList.setShowReorderButton(showReoderButton);
                    break;
                case EmptyInfoText:
                    _multiRowList.setEmptyInfoText(value);
                    break;
                case BinaryDataSourceTypeId:
                    Integer typeId = Integer.parseInt(value);
                    _multiRowList.setBinarySourceTypeId(typeId);
                    break;
                case ExcludedMappings:
                    _multiRowList.setExcludedMappings(value);
                    break;
            }
    }



    /**
     * Runs after each data source load of the list. With SelectIfOnly on and exactly one row, that
     * row is added to the selection first and a row click is then invoked, so click handlers see
     * the row as selected. Zero rows or more than one row leave the selection unchanged.
     */
    private void afterControlDataSourceLoaded()
            throws Exception
    {
        if (_multiRowList != null)
        {
            MultiRowList control = _multiRowList;

            IDataSource dataSource = control.getDataSource();

            if (_selectIfOnly)
            {
                DataRowCollection rows = dataSource.getDataRowCollection();

                if (rows.size() == 1)
                {
                    DataRow row = rows.get(0);
                    dataSource.addSelectedItem(row);

                    control.invokeRowClicked(-1);
                }
            }
        }
    }

    /**
     * Runs after each list refresh has been forwarded and the custom extension notified.
     */
    private void afterRefresh()
    {
        if(_goToSectionValueColumnMapping != null)
        {
            this._multiRowList.scrollToSectionValue(_goToSectionValueColumnMapping,"1");
        }
    }

    /**
     * Hides the container window's title only when the header is shown, this component is the
     * container's own component (equal ids) and it counts as the main one. isMainComponent starts
     * true and turns false only when the window is an IActivity whose content view is non-null and
     * not a MultiRowList. For example, with the header shown, equal ids and a window that is not
     * an IActivity, the title is hidden. A false value never hides the title and does not show it
     * again.
     */
    private void autoHideTitle(Boolean value)
    {
        IComponent component = this.getComponent();

        if (component != null)
        {
            IContainer container = component.getContainer();
            IContainerWindow containerWindow = container.getContainerWindow();
            int componentId = component.getComponentId();
            int containerComponentId = container.getComponentId();
            boolean isMainComponent = true;

            if (value)
            {
                if (container.getContainerWindow() instanceof IActivity)
                {
                    IActivity activity = (IActivity) container.getContainerWindow();
                    View view = activity.getContentView();

                    if (view != null && !(view instanceof MultiRowList))
                        isMainComponent = false;
                    else
                        isMainComponent = true;
                }
            }

            if (componentId == containerComponentId && value && isMainComponent)
                containerWindow.showTitle(false);
        }
    }




    /**
     * All chart-specific calls go through this cast of the object stored by setObject.
     */
    private Chart getControl()
    {
        return (Chart) _control;
    }

    /**
     * Each list event is forwarded to the component as the matching ObservableActionType;
     * listeners must be set after _multiRowList is created.
     */
    private void initializeMultiRowList()
    {
        this._multiRowList.setOnRefresh(new OnRefresh()
        {
            @Override
            public void refresh()
                    throws Exception
            {
                // The Refresh action is forwarded first, then the custom extension (if any)
                // receives the data stored by the last refresh call, and finally the list scrolls
                // to the configured section.
                passActionToComponent(ObservableActionType.Refresh);

                IComponentCustomExtension componentCustomExtension = getComponent().getComponentCustomExtension();
                if (componentCustomExtension != null)
                {
                    componentCustomExtension.afterAction(_refreshData, ObservableActionType.Refresh.getValue());
                }

                afterRefresh();
            }
        });


        this._multiRowList.setOnSelectedChanged(new OnSelectedChanged()
        {
            @Override
            public void selectedChanged()
                    throws Exception
            {
                passActionToComponent(ObservableActionType.Selected);
            }
        });

        this._multiRowList.setOnItemClicked(new OnItemClicked()
        {
            @Override
            public void itemClicked(int position)
                    throws Exception
            {
                passActionToComponent(ObservableActionType.Click);
            }
        });

        this._multiRowList.setOnLongItemClicked(new OnItemClicked()
        {
            @Override
            public void itemClicked(int position)
                    throws Exception
            {
                passActionToComponent(ObservableActionType.LongClick);
            }
        });

        this._multiRowList.setOnItemActionButtonClicked(new OnItemClicked()
        {
            @Override
            public void itemClicked(int position)
                    throws Exception
            {
                passActionToComponent(ObservableActionType.ActionButtonClick);
            }
        });

        this._multiRowList.setOnFiltered(new OnFiltered()
        {
            @Override
            public void filtered()
                    throws Exception
            {
                passActionToComponent(ObservableActionType.Filtered);
            }
        });

        this._multiRowList.setOnSorted(new OnSorted()
        {
            @Override
            public void sorted()
                    throws Exception
            {
                // The chart is marked for redraw before the Sorted action is forwarded.
                getControl().needRedraw();
                passActionToComponent(ObservableActionType.Sorted);
            }
        });

        this._multiRowList.setOnApplyFilter(new OnApplyFilter()
        {
            @Override
            public void applyFilter()
                    throws Exception
            {
                passActionToComponent(ObservableActionType.ApplyClick);
            }
        });

        this._multiRowList.setOnAfterDataSourceLoaded(new OnAfterDataSourceLoaded()
        {
            @Override
            public void afterDataSourceLoaded()
                    throws Exception
            {
                // Delegates to the single-row auto-select logic.
                afterControlDataSourceLoaded();
            }
        });

        // The list receives the same coloring threshold loader this mediator holds.
        this._multiRowList.setColoringThresholdLoader(_coloringThresholdLoader);
    }

    /**
     * A missing HideFilterOptions value leaves the menu as it is. True hides it and switches the
     * header to HeaderBright, and false shows it but keeps the current header style. The Text
     * field is applied as header text only when non-empty.
     */
    private void loadListProperties(EntityData entityData)
            throws LibraryException
    {
        Boolean hideFilterOptions = (Boolean) entityData.getValue(this.ListPropertiesEntity, HideFilterOptionsEntityFieldMapping);

        if (hideFilterOptions != null)
        {
            this._multiRowList.hideSortFilterMenu(hideFilterOptions);

            if(hideFilterOptions)
                this._multiRowList.setHeaderStyle(BackgroundStyle.HeaderBright);
        }

        String title = (String) entityData.getValue(this.ListPropertiesEntity, TextEntityFieldMapping);

        if (title != null && !title.isEmpty())
            this._multiRowList.setHeaderText(title);
    }

    /**
     * Does nothing for null data or a missing or empty ActionValue. For example, "42" becomes a
     * simulated click on the item with id 42, while non-numeric text throws NumberFormatException.
     */
    private void performListClick(EntityData entityData)
            throws Exception
    {
        if (entityData != null)
        {
            String itemIdText = (String) entityData.getValue(DefaultContainerActionEntity, "ActionValue");

            if (itemIdText != null && !itemIdText.isEmpty())
            {
                Integer itemId = Integer.valueOf(itemIdText);
                this._multiRowList.performFakeItemClickById(itemId);
            }
        }
    }

    /**
     * The data is stored before the chart refresh, so an OnRefresh callback raised during it
     * passes this data to the custom extension.
     */
    private void refresh(EntityData entityData)
            throws Exception
    {
        loadListProperties(entityData);

        this._refreshData = entityData;

        this.getControl().refresh(entityData);
    }
}
