/*
 * Combines a TableView, a sliding filter drawer, a bottom panel that can hold an always-visible
 * keyboard, and a FilterBottomBar with quick search and quick filter into one vertical control. It
 * passes most table settings and queries through to the inner TableView. Columns arrive through
 * addColumnCollection, which fills the filterable, quick-filter and full column lists.
 * setDataSource then creates the FilterView once from those lists, so columns and business filter
 * items should be added before the first data source is set. Any filter change leads to
 * applyFilters, which merges the filter view map, the quick search map, the current quick filter
 * value and the planner manager filters, then filters the data source and refreshes the adapter.
 * Closing the drawer reapplies sorting through handleApplyFilters, sort and sortDataSource. The
 * _canNotifyOnFiltered and _canNotifyOnSorted flags let programmatic calls suppress one OnFiltered
 * or OnSorted callback.
 */
package zallatia.controls.table;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.BooleanTools;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.ColumnsData;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.SortCriteria;
import zallatia.common.SortDirection;
import zallatia.common.SortSpecification;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.planner.IPlannerManagerProperties;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.HorizontalSpacer;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IMenuSupport;
import zallatia.controls.ShadowPanel;
import zallatia.controls.columns.CheckableTextColumn;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSorted;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardStyle;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.IListWithQuickFilter;
import zallatia.controls.multirowlist.IListWithQuickSearch;
import zallatia.controls.multirowlist.OnCreateCustomAdapter;
import zallatia.controls.multirowlist.TouchSlidingDrawer;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.filter.ColumnFilterItemComparator;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.IMultiFilter;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.controls.multirowlist.filter.QuickFilterView;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.planner.filter.BusinessQuickFilterItem;
import zallatia.controls.planner.filter.QuickFilterPanel;
import zallatia.controls.table.adapter.TableAdapter;
import zallatia.controls.table.cell.OnFillTableCell;
import zallatia.data.DataRow;
import zallatia.data.IData;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Implements the control, container, columns, quick search, quick filter, data source and menu
 * contracts, mostly by passing calls to _tableView. It keeps its own state only for filtering,
 * sorting, grouping and the keyboard.
 */
public class FilteredTableView extends LinearLayout implements IControl, IControlContainer, IColumnsComponent, IListWithQuickSearch, IListWithQuickFilter, IDataSourceComponent, IMenuSupport {

    /**
     * Supplies the planner manager filters, which applyFilters adds to every filter it applies and
     * getFilterMap hides from callers; null disables both.
     */
    private IPlannerManagerProperties _properties;

    /**
     * Layout position ids read by addInnerControl; any other id makes addInnerControl throw a
     * LibraryException.
     */
    public static final int FILTER_PANEL = 2;
    public static final int BUSINESS_QUICK_FILTER_PANEL = 3;
    /**
     * Accepted by addInnerControl like the public ids, but not exposed to other classes.
     */
    private static final int ABOVE_THE_FILTER_BOTTOM_BAR = 4;
    public static final int MENU_CONTROL = 1;

    //<editor-fold defaultstate="collapsed" desc="Fields">
    private final List<FilterDisplayItem> _businessFilterItems = new ArrayList<FilterDisplayItem>();
    /**
     * Field mappings of the user-filterable columns, pushed to the data source by setDataSource,
     * addColumnCollection and refresh.
     */
    private final List<String> _filterColumns = new ArrayList<String>();
    private final List<MenuItem> _menuItems = new ArrayList<MenuItem>();
    /**
     * Columns flagged ShowInQuickFilter; setupQuickFilterView sorts them in place and builds the
     * QuickFilterView from them.
     */
    private final List<IColumnInfo> _quickFilterColumns = new ArrayList<IColumnInfo>();
    /**
     * Defaults to Ascending, then is overwritten by the first sort specification, by
     * setSortCriteria and by handleApplyFilters when the drawer closes.
     */
    protected SortDirection _sortDirection = SortDirection.Ascending;
    private IDataSource _dataSource;
    private FilterView _filterView;
    private QuickSearchView _searchView;
    private TouchSlidingDrawer _slidingDrawer;
    private OnFiltered _filtered;
    private OnSorted _sorted;
    /**
     * Cleared by setFilterMap to suppress the next OnFiltered callback; filterDataSource and
     * applyQuickFilterValue set it back to true.
     */
    private boolean _canNotifyOnFiltered = true;
    /**
     * Cleared by setSortCriteria to suppress the next OnSorted callback; only sortDataSource with
     * a non-null mapping sets it back to true.
     */
    private boolean _canNotifyOnSorted = true;
    /**
     * Remembers the last hideSortFilterMenu request so setDisableQuickSearch can restore the
     * sort/filter button without losing it.
     */
    private boolean _canSortFilter = true;
    /**
     * Every column accepted by this control, searched by findColumn when sorting and given to the
     * FilterView by updateAvailableFilters.
     */
    private List<IColumnInfo> _columns = new ArrayList<>();
    private boolean _displayWeekNumbers;
    private Keyboard _keyboard;
    /**
     * First column marked as main. sort falls back to the adapter's main column when it is null
     * and uses it as a secondary ascending key while grouping.
     */
    private String _mainColumnMapping;
    /**
     * Non-null while grouping by a column; it then forces the sort/filter and search buttons
     * hidden, and a FilterView created in that state gets false for the flag computed from it.
     */
    private String _groupBy;
    /**
     * Stays null until a column flagged as default grouping is seen; only the first such column
     * sets it and the mapping and type beside it.
     */
    private Boolean _isDefaultGrouping;
    private String _defaultGroupingMapping;
    private ColumnType _defaultSortColumnType;
    private String _groupingLevelMapping;
    private final FrameLayout _mainLayout;
    /**
     * Stored only; it reaches a QuickFilterView only when setupQuickFilterView creates one, so it
     * must be set before columns are added.
     */
    private int _minItemCountForQuickSearchDisplay;
    /**
     * External listener notified at the end of every updateFilterInfo, after the bottom bar and
     * header are refreshed.
     */
    private OnFilterChanged _onFilterChanged;
    /**
     * Filter map given to setFilterMap. It is kept so createFilterPanel can replay it on a
     * FilterView created after the map was set.
     */
    private Map<String, Map<FilterOperation, FilterValue>> _filterMap;
    /**
     * Registered on the FilterView in createFilterPanel, so every change reported by the filter
     * view reruns applyFilters.
     */
    private final OnFilterChanged _filterChanged = new OnFilterChanged() {

        @Override
        public void changed() throws Exception {
            handleFilterChanged();
        }
    };
    /**
     * True while a quick-search change is waiting to be applied. applyQuickSearch only triggers
     * applyFilters when it is false, and applyFilters clears it before rebuilding the filter.
     */
    private boolean _searchChanged;
    private QuickFilterView _quickFilterView;
    private QuickFilterPanel _quickFilterPanel;
    protected String _sortFieldMapping;
    /**
     * Column infos of the filterable columns, kept in step with _filterColumns and used to build
     * the FilterView.
     */
    private List<IColumnInfo> _filterColumnColumns = new ArrayList<IColumnInfo>();
    private final TableView _tableView;
    /**
     * Preference for the business quick filter panel. The drawer and back-button handlers only
     * toggle the panel's visibility when this is true.
     */
    private boolean _quickBusinessFilterPanelVisible = true;
    /**
     * Called by applyFilters only when the filter view reports that a business filter changed.
     */
    private OnApplyFilter _applyFilter;
    /**
     * Closes an open filter drawer with animation, shows the quick filter panel again if allowed,
     * and returns true to consume the back press; returns false when the drawer is closed or
     * missing.
     */
    private final OnBackButtonPressed _onBackButtonPressed = new OnBackButtonPressed() {
        @Override
        public boolean pressed() throws Exception {
            boolean result = false;
            if (_slidingDrawer != null && _slidingDrawer.isOpen()) {
                _slidingDrawer.setOpen(false, true);
                if (_quickFilterPanel != null && _quickBusinessFilterPanelVisible) {
                    _quickFilterPanel.setVisibility(VISIBLE);
                }
                result = true;
            }
            return result;
        }
    };
    /**
     * Bottom-aligned panel laid over the table inside _mainLayout; setKeyboard places an
     * always-visible keyboard in it.
     */
    private final ShadowPanel _bottomPanel;
    private FilterBottomBar _filterBottomBar;
    //</editor-fold>

    public FilteredTableView(Context context, IBinaryService binaryDataProvider, IBinaryService businessBinaryDataProvider) {
        // All child views are created before initializeFilters, which needs _filterBottomBar and
        // _slidingDrawer to exist.
        super(context);
        this._mainLayout = new FrameLayout(context);
        this._tableView = new TableView(context, binaryDataProvider, businessBinaryDataProvider);
        this._slidingDrawer = new TouchSlidingDrawer(context);
        this._bottomPanel = createBottomPanel(context);
        this._filterBottomBar = new FilterBottomBar(context);
        initializeFilters(context);
        setOrientation(LinearLayout.VERTICAL);
        // Weight 1 with match-parent height lets the frame take all vertical space left after the
        // filter bottom bar and any quick filter panel.
        _mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
        // Frame children stack in order, so the drawer draws over the table and the bottom panel
        // draws over both until setKeyboard brings the drawer to the front.
        _mainLayout.addView(_tableView);
        _mainLayout.addView(_slidingDrawer);
        _mainLayout.addView(_bottomPanel);
        addView(_mainLayout);
        addView(_filterBottomBar);
    }

    /**
     * Accepts each column whose mapping is not excluded by the table view. Columns that can be
     * filtered and are frozen become filter columns, and quick filter columns if their
     * ShowInQuickFilter attribute parses as true. The method also records the first
     * default-grouping and main columns, then passes the whole unfiltered collection on to the
     * table view. Each call with a non-empty quick filter list builds a new QuickFilterView and
     * adds it to the bottom bar.
     */
    public void addColumnCollection(ColumnsData originalColumsData) throws Exception {
        Collection<IColumnInfo> columnColumnInfoList = originalColumsData.getColumnColumnInfoList();
        final List<String> excludedMappings = _tableView.getExcludedMappings();
        String mapping;
        for (IColumnInfo column : columnColumnInfoList) {
            mapping = column.getFieldMapping();

            if (!excludedMappings.contains(mapping)) {
                // The null check keeps the first default-grouping column only; because the
                // condition requires isDefaultGrouping, the stored value is true.
                if (_isDefaultGrouping == null && column.isDefaultGrouping()) {
                    _isDefaultGrouping = column.isDefaultGrouping();
                    _defaultGroupingMapping = column.getFieldMapping();
                    _defaultSortColumnType = column.getColumnType();
                }
                final boolean canUserFilter = column.canUserFilter();
                if (canUserFilter && column.isFrozen()) {
                    _filterColumns.add(mapping);
                    _filterColumnColumns.add(column);

                    //QUICK FILTER
                    ColumnAttribute attribute;
                    ColumnAttributes columnAttributes = column.getColumnAttributes();
                    if (columnAttributes != null) {
                        // A missing attribute collection or a missing attribute leaves the column
                        // out of quick filtering.
                        attribute = columnAttributes.getAttribute(ColumnAttributeType.ShowInQuickFilter.getValue());
                        if (attribute != null) {
                            if (BooleanTools.getBooleanValue(attribute.getValue())) {
                                _quickFilterColumns.add(column);
                            }
                        }
                    }
                }
                if (_mainColumnMapping == null && column.isMainColumn()) {
                    _mainColumnMapping = mapping;
                }
                _columns.add(column);
            }
        }
        // The data source may not be set yet; setDataSource pushes the same list once it arrives.
        if (_dataSource != null) {
            _dataSource.setFilterColumns(_filterColumns);
        }
        _tableView.addColumnCollection(originalColumsData);
        // Only the direction of the first sort specification is taken; the sort mapping is not
        // changed here.
        setSortDirectionFromSpecification(originalColumsData);
        setupQuickFilterView();
    }

    @Override
    public void addColumnToControl(IColumnInfo columnInfo) {
        if (columnInfo != null) {
            _columns.add(columnInfo);
            if (columnInfo.canUserFilter()) {
                String fieldMapping = columnInfo.getFieldMapping();
                _filterColumns.add(fieldMapping);
                _filterColumnColumns.add(columnInfo);
            }
        }
    }

    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws Exception {
        // Controls without a layout position id are ignored; the index becomes the display order
        // for filter items.
        Integer position = controlLayoutInfo.getLayoutPositionId();
        Integer index = controlLayoutInfo.getIndex();
        if (position != null) {
            addInnerControl(position, control, index);
        }
    }

    public void addInnerControl(final int item, final IControl control, final Integer order) throws Exception {
        switch (item) {
            case MENU_CONTROL:
                // The MENU_CONTROL position requires a MenuItem; any other control there fails the
                // cast.
                MenuItem menuItem = (MenuItem) control;
                _menuItems.add(menuItem);
                menuItem.setParent(this);
                break;
            case FILTER_PANEL:
                addFilterItem(control, order);
                break;
            case BUSINESS_QUICK_FILTER_PANEL:
                addBusinessQuickFilter(control, order);
                break;
            case ABOVE_THE_FILTER_BOTTOM_BAR:
                addAboveFilterBottomBar(control, order);
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    @Override
    public void applyFilters() throws Exception {
        // Runs only when the filter view, the quick filter view or a pending quick search reports
        // a change, so repeated calls without changes do nothing.
        if ((_filterView != null && (_filterView.isFilterChanged() || _filterView.isBusinessFilterChanged())) || (_quickFilterView != null && _quickFilterView.isFilterChanged()) || (_searchView != null && _searchChanged)) {
            if (_filterView.isBusinessFilterChanged() && _applyFilter != null) {
                _applyFilter.applyFilter();
            }
            _searchChanged = false;
            final Map<String, Map<FilterOperation, FilterValue>> filterMap = _filterView.getFilterMap();

            if (_searchView != null) {
                final Map<String, Map<FilterOperation, FilterValue>> quickSearchMap = _searchView.getFilterMap();

                // The key "__allColumns" holds the quick search condition. With it, all
                // quick-search entries are merged over the filter view entries. Without it, any
                // earlier quick-search condition is dropped from the map.
                if (quickSearchMap.containsKey("__allColumns")) { //Search also in QuickSearch filter conditions.
                    filterMap.putAll(quickSearchMap);
                } else { // don't search in QuickSearch filter conditions.
                    filterMap.remove("__allColumns");
                }
            }
            Map<String, Map<FilterOperation, FilterValue>> filterSpecification;

            if ((_quickFilterView != null) && _quickFilterView.getCurrentFilteredColumnMapping() != null) {
                // A separate top-level map is used so that adding the quick filter entry does not
                // write into the map obtained from the filter view.
                filterSpecification = new HashMap<>();

                filterSpecification.putAll(filterMap);
                applyQuickFilterValue(filterSpecification);
            } else {
                filterSpecification = filterMap;
                // No active quick filter, so the quick filter state recorded on the filter view is
                // cleared.
                if (_filterView != null) {
                    _filterView.setCurrentQuickFilteredColumnMapping(null);
                    _filterView.setCurrentQuickFilterValue(null);
                }
            }
            if (_properties != null && !_properties.getCurrentPlannerManagerFilters().isEmpty()) {
                // Planner manager filters go in last, so for a shared mapping they replace the
                // user's conditions.
                filterSpecification.putAll(_properties.getCurrentPlannerManagerFilters());
            }
            // Horizontal position is captured before filtering because clearScrollDetails resets
            // it. It is restored afterwards only when non-zero, and the vertical position always
            // restarts at 0.
            final int actualScrollX = _tableView.getActualScrollX();
            final int actualFirstolumn = _tableView.getFirstColumn();

            filterDataSource(filterSpecification);
            updateFilterInfo();
            _tableView.clearScrollDetails();
            if (actualScrollX > 0 || actualFirstolumn > 0) {
                _tableView.setupScrollPosition(actualScrollX, actualFirstolumn, 0, 0);
            }
            _tableView.requestFocus();
        }
    }

    /**
     * Adds the quick filter's value as an IsEqualTo condition on its column, and records column
     * and value on the filter view. Example: {city: {Contains: "ab"}} with quick filter city = X
     * gives {city: {Contains: "ab", IsEqualTo: X}} in a new inner map, leaving the original inner
     * map untouched. A null current value leaves the specification unchanged. It also sets
     * _canNotifyOnFiltered to true, which cancels a suppression requested earlier.
     */
    public void applyQuickFilterValue(final Map<String, Map<FilterOperation, FilterValue>> filterSpecification) {
        _canNotifyOnFiltered = true;
        if (_quickFilterView != null) {
            final FilterValue currentFilterValue = _quickFilterView.getCurrentFilterValue();

            if (currentFilterValue != null) {
                final String quickFilterColumnMapping = _quickFilterView.getCurrentFilteredColumnMapping();
                Map<FilterOperation, FilterValue> map = filterSpecification.get(quickFilterColumnMapping);

                if (map == null) {
                    map = new HashMap<>();
                    filterSpecification.put(quickFilterColumnMapping, map);
                } else {
                    final Map<FilterOperation, FilterValue> mapCopy = new HashMap<>(map.size());

                    mapCopy.putAll(map);
                    map = mapCopy;
                    filterSpecification.put(quickFilterColumnMapping, map);
                }
                // An IsEqualTo condition already set on the same column is replaced by the quick
                // filter value.
                map.put(FilterOperation.IsEqualTo, currentFilterValue);
                if (_filterView != null) {
                    _filterView.setCurrentQuickFilteredColumnMapping(quickFilterColumnMapping);
                    _filterView.setCurrentQuickFilterValue(currentFilterValue);
                }
            }
        }
    }

    @Override
    public void applyQuickSearch(final Map<String, Map<FilterOperation, FilterValue>> filterMap, final boolean closePanel) throws Exception {
        // The passed map is only checked for the all-columns key; the search conditions themselves
        // are read from _searchView inside applyFilters.
        boolean hideKeyboard = !filterMap.containsKey("__allColumns");

        // Only when the all-columns condition is absent and the caller asks for the panel to close
        // is setKeyboardVisibility called, with true.
        if (hideKeyboard && closePanel) {
            setKeyboardVisibility(true);
        }
        if (!_searchChanged) {
            _searchChanged = true;
            applyFilters();
        }
    }

    @Override
    public void clear() {
    }

    /**
     * Clears the column lists and the table's columns. The main column and default grouping values
     * are kept, so their first-seen rule also covers the next collection.
     */
    public void clearColumnCollection(final boolean resetScrolls) {
        _tableView.clearColumnCollection(resetScrolls);
        _filterColumns.clear();
        _filterColumnColumns.clear();
        _quickFilterColumns.clear();
        _columns.clear();
    }

    public void clearColumnCollection() {
        clearColumnCollection(true);
    }

    @Override
    public void clearFilters() throws Exception {
        clearFilters(true);
    }

    /**
     * Passes the clear to the filter view and, optionally, to quick search; it does not filter the
     * data source itself.
     */
    public void clearFilters(final boolean clearQuickSearch) throws Exception {
        if (_filterView != null) {
            _filterView.handleClearFilters();
        }
        if (clearQuickSearch && _searchView != null) {
            _searchView.clearAllFilters();
        }
    }

    public void clearScrollDetails() {
        _tableView.clearScrollDetails();
    }

    /**
     * An empty map clears the DataSource's own filter map and restores the unfiltered rows; this
     * branch requires the data source to be a DataSource. A non-empty map filters using the
     * grouping level mapping. With no items only the header is updated and neither the refresh nor
     * the callback happens.
     */
    public void filterDataSource(final Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception {
        final IData items = _dataSource.getItems();

        if (items != null) {
            if (!filterMap.isEmpty()) {
                _dataSource.filterData(filterMap, _groupingLevelMapping);
            } else {
                if (((DataSource) _dataSource).getFilterMap() != null) {
                    ((DataSource) _dataSource).getFilterMap().clear();
                }
                items.getData().restoreData();
            }
            refreshAdapter();
            // A skipped notification is one-shot: the flag is reset to true straight after, so the
            // next filter notifies again.
            if (_canNotifyOnFiltered && _filtered != null) {
                _filtered.filtered();
            }
            _canNotifyOnFiltered = true;
        }
        _tableView.updateHeaderDetails();
    }

    @Override
    public int getActiveFilterCount() {
        // Counts only the filter view's active filters; quick search and quick filter conditions
        // are not included, and 0 is returned before the filter view exists.
        int result = 0;

        if (_filterView != null) {
            result = _filterView.getActiveFilterCount();
        }
        return result;
    }

    public int getActualScrollX() {
        return _tableView.getActualScrollX();
    }

    public int getActualScrollY() {
        return _tableView.getActualScrollY();
    }

    public TableAdapter getAdapter() {
        return _tableView.getAdapter();
    }

    public int getColumnCount() {
        return _tableView.getColumnCount();
    }

    public Float getColumnHeaderTextSize() {
        return _tableView.getColumnHeaderTextSize();
    }

    public void setColumnHeaderTextSize(final Float columnHeaderTextSize) {
        _tableView.setColumnHeaderTextSize(columnHeaderTextSize);
    }

    public Object getColumns() {
        return _tableView.getColumns();
    }

    @Override
    public Unit getControlHeight() {
        // Measured pixels are converted to a dip Unit, so the result is 0 before the first measure
        // pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }

    @Override
    public String getControlIdentifier() {
        return _tableView.getControlIdentifier();
    }

    @Override
    public void setControlIdentifier(String id) {
        _tableView.setControlIdentifier(id);
    }

    @Override
    public IControl getControlParent() {
        // Returns the parent only when it implements IControl, otherwise null.
        IControl result = null;
        final ViewParent parent = getParent();

        if (parent instanceof IControl) {
            result = (IControl) parent;
        }
        return result;
    }

    @Override
    public Unit getControlWidth() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public IDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * The data source must be non-null because it is dereferenced at once. The first call creates
     * the filter panel, which reads the adapter type from the table view and the column lists
     * gathered so far; later calls reuse the existing filter view.
     */
    public void setDataSource(final IDataSource dataSource) throws Exception {
        this._dataSource = dataSource;
        _tableView.setDataSource(_dataSource);
        _dataSource.setFilterColumns(_filterColumns); //lista zawierająca domyślne pola filtrowalne znajdujące się w filterColumnColumns
        if (_filterView == null) {
            createFilterPanel();
        }
    }

    public Integer getDefaultColumnHeaderHeight() {
        return _tableView.getDefaultColumnHeaderHeight();
    }

    public void setDefaultColumnHeaderHeight(final Integer defaultColumnHeaderHeight) {
        _tableView.setDefaultColumnHeaderHeight(defaultColumnHeaderHeight);
    }

    public Integer getDefaultColumnWidth() {
        return _tableView.getDefaultColumnWidth();
    }

    public void setDefaultColumnWidth(final Integer defaultColumnWidth) {
        _tableView.setDefaultColumnWidth(defaultColumnWidth);
    }

    public String getDefaultGroupingMapping() {
        return _defaultGroupingMapping;
    }

    public ColumnType getDefaultSortColumnType() {
        return _defaultSortColumnType;
    }

    public List<String> getExcludedMappings() {
        return _tableView.getExcludedMappings();
    }

    public void setExcludedMappings(String mappings) {
        _tableView.setExcludedMappings(mappings);
    }

    public FilterBottomBar getFilterBottomBar() {
        return _filterBottomBar;
    }

    @Override
    public Map<String, Map<FilterOperation, FilterValue>> getFilterMap() {
        // Returns null before the filter view exists. Otherwise planner manager mappings are
        // removed, so callers see only user-set filters.
        Map<String, Map<FilterOperation, FilterValue>> filterMap = _filterView == null ? null : _filterView.getFilterMap();

        if (filterMap != null && _properties != null) {
            Map<String, Map<FilterOperation, FilterValue>> plannerManagerfilterMap = _properties.getCurrentPlannerManagerFilters();

            if (plannerManagerfilterMap != null && !plannerManagerfilterMap.isEmpty()) {
                for (Map.Entry<String, Map<FilterOperation, FilterValue>> entry : plannerManagerfilterMap.entrySet()) {
                    filterMap.remove(entry.getKey()); //Remove from filter map.
                }
            }
        }
        return filterMap;
    }

    @Override
    public void setFilterMap(Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception {
        // Suppresses the OnFiltered callback; clearFilters also clears quick search before the new
        // values are pushed.
        _canNotifyOnFiltered = false;
        clearFilters();
        if (filterMap != null) {
            // Kept even when the filter view is missing, so createFilterPanel can apply it later
            // through setSettedFilterMap.
            _filterMap = filterMap;
            if (_filterView != null) {
                for (Map.Entry<String, Map<FilterOperation, FilterValue>> entry : filterMap.entrySet()) {
                    Map<FilterOperation, FilterValue> value = entry.getValue();

                    for (Map.Entry<FilterOperation, FilterValue> item : value.entrySet()) {
                        _filterView.setFilterValue(entry.getKey(), item.getKey(), item.getValue());
                    }
                }
            }
        }
        if (_filterView != null) {
            updateFilterInfo();
        }
        // Only the adapter is refreshed here; the data source is not filtered directly by this
        // method.
        refreshAdapter();
    }

    public int getFirstColumn() {
        return _tableView.getFirstColumn();
    }

    public int getFirstRow() {
        return _tableView.getFirstRow();
    }

    public String getGroupingLevelMapping() {
        return _groupingLevelMapping;
    }

    public View getHeadView() {
        return _tableView.getHeadView();
    }

    public Boolean getIsDefaultGrouping() {
        return _isDefaultGrouping;
    }

    public boolean getMarkedSelector() {
        return _tableView.getMarkedSelector();
    }

    public void setMarkedSelector(final boolean markedSelector) {
        _tableView.setMarkedSelector(markedSelector);
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return null;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return null;
    }

    @Override
    public UUID getObjectId() {
        return _tableView.getObjectId();
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        return null;
    }

    public OnBackButtonPressed getOnBackButtonPressed() {
        return _onBackButtonPressed;
    }

    public boolean getQuickBusinessFilterPanelVisible() {
        return _quickBusinessFilterPanelVisible;
    }

    public void setQuickBusinessFilterPanelVisible(final boolean showQuickBusinessFilterPanel) {
        this._quickBusinessFilterPanelVisible = showQuickBusinessFilterPanel;
        if (_quickFilterPanel != null) {
            _quickFilterPanel.setVisible(_quickBusinessFilterPanelVisible);
        }
    }

    public QuickFilterPanel getQuickFilterPanel() {
        return this._quickFilterPanel;
    }

    public int getRawScrollX() {
        return _tableView.getRawScrollX();
    }

    public int getRawScrollY() {
        return _tableView.getRawScrollY();
    }

    public List<View> getRowViewList() {
        return _tableView.getRowViewList();
    }

    public int getRowsAmount() {
        return _tableView.getRowsAmount();
    }

    @Override
    public List<DataRow> getSelectedItems() {
        return _dataSource.getSelectedItems();
    }

    public boolean getShowListRecordsCount() {
        return _tableView.getShowListRecordsCount();
    }

    public void setShowListRecordsCount(boolean showListRecordsCount) {
        _tableView.setShowListRecordsCount(showListRecordsCount);
    }

    @Override
    public SortDirection getSortDirection() {
        // Sort mapping and direction live on the filter view, so these return null and setters do
        // nothing until setDataSource has created it.
        return _filterView == null ? null : _filterView.getSortDirection();
    }

    @Override
    public void setSortDirection(final SortDirection sortDirection) {
        if (_filterView != null) {
            _filterView.setSortDirection(sortDirection);
        }
    }

    @Override
    public String getSortMapping() {
        return _filterView == null ? null : _filterView.getSortMapping();
    }

    @Override
    public void setSortMapping(final String mapping) {
        if (_filterView != null) {
            _filterView.setSortMapping(mapping);
        }
    }

    public String getTableFirstColumnHeader() {
        return _tableView.getTableFirstColumnHeader();
    }

    public void setTableFirstColumnHeader(final String tableFirstColumnHeader) {
        _tableView.setTableFirstColumnHeader(tableFirstColumnHeader);
    }

    public TableView getTableView() {
        return _tableView;
    }

    @Override
    public Object getValue() throws LibraryException {
        return _tableView.getValue();
    }

    @Override
    public void setValue(final Object o) {
        _tableView.setValue(o);
    }

    public void hideSortFilterMenu(final boolean hide) {
        // An active group-by mapping forces both buttons hidden whatever the argument, but
        // _canSortFilter still records only the argument.
        if (hide || _groupBy != null) {
            _filterBottomBar.setSortFilterVisible(false);
            _filterBottomBar.setSearchVisible(false);
        } else {
            _filterBottomBar.setSortFilterVisible(true);
            _filterBottomBar.setSearchVisible(true);
        }
        _canSortFilter = !hide;
    }

    public boolean isDataSourceExtensionIgnored() {
        return _tableView.isDataSourceExtensionIgnored();
    }

    public void setDataSourceExtensionIgnored(final boolean dataSourceExtensionIgnored) {
        _tableView.setDataSourceExtensionIgnored(dataSourceExtensionIgnored);
    }

    public boolean isGrouping() {
        return _filterView != null && _filterView.isGrouping();
    }

    public boolean isUseScaleGestures() {
        return _tableView.isUseScaleGestures();
    }

    public void setUseScaleGestures(final boolean useScaleGestures) {
        _tableView.setUseScaleGestures(useScaleGestures);
    }

    @Override
    public boolean isVisible() {
        return _tableView.isVisible();
    }

    @Override
    public void setVisible(final boolean value) {
        _tableView.setVisible(value);
    }

    public void performScrollAfterLayout(final int currentFirstRowIndex, final int currentFirstColumnIndex) {
        _tableView.performScrollAfterLayout(currentFirstRowIndex, currentFirstColumnIndex);
    }

    public void recalculateWidthsAndHeights() {
        _tableView.recalculateWidthsAndHeights();
    }

    /**
     * After the table reloads, filter columns are pushed again and the current filter and quick
     * search are reapplied through reloadFilterData.
     */
    public void refresh(final EntityData data) throws Exception {
        _tableView.refresh(data);
        if (_dataSource != null) {
            _dataSource.setFilterColumns(_filterColumns);
        }
        reloadFilterData();
    }

    public void refreshAdapter() {
        _tableView.refreshAdapter();
    }

    public void refreshWithOldContextData() throws Exception {
        _tableView.refreshWithOldContextData();
        reloadFilterData();
    }

    @Override
    public boolean removeColumnFromControl(IColumnInfo columnInfo) {
        return false;
    }

    @Override
    public void removeControl(final IControl control) {
    }

    public void scrollToItem(final int row, final int column) {
        _tableView.scrollToItem(row, column);
    }

    public void setCallItemClicked(final boolean callItemClicked) {
        _tableView.setCallItemClicked(callItemClicked);
    }

    @Override
    public void setCanBeEnabled(final boolean canBeEnabled) {
        _tableView.setCanBeEnabled(canBeEnabled);
    }

    /**
     * Replaces all columns: clears with a scroll reset, then adds the new collection.
     */
    public void setColumnCollection(final ColumnsData columnCollection) throws Exception {
        clearColumnCollection();
        addColumnCollection(columnCollection);
    }

    public void setConfigurationMenuItemVisible(final boolean visible) {
        _tableView.setConfigurationMenuItemVisible(visible);
        // Also sets the quick filter panel GONE when it exists and its preference is on; the
        // visible argument does not affect this.
        if (_quickFilterPanel != null && _quickBusinessFilterPanelVisible) {
            _quickFilterPanel.setVisibility(GONE);
        }
    }

    public void setDisableQuickSearch(final boolean value) {
        // Restores the sort/filter button from the last hideSortFilterMenu request while toggling
        // only the search button.
        _filterBottomBar.setSortFilterVisible(_canSortFilter);
        _filterBottomBar.setSearchVisible(!value);
    }

    public void setDisplayWeekNumbers(boolean displayWeekNumbers) {
        _displayWeekNumbers = displayWeekNumbers;
        _tableView.setDisplayWeekNumbers(_displayWeekNumbers);
    }

    public void setFakeCellBackgroundStyleId(Integer fakeCellBackgroundStyleId) {
        _tableView.setFakeCellBackgroundStyleId(fakeCellBackgroundStyleId);
    }

    public void setFirstRowFrozen(final boolean firstRowFrozen) {
        _tableView.setFirstRowFrozen(firstRowFrozen);
    }

    public void setGroupBy(final String mapping) {
        _groupBy = mapping;
        _tableView.setGroupBy(_groupBy);
        // Requires the table's adapter, when present, to be a DataTableAdapter; a null adapter
        // only updates the table view.
        DataTableAdapter dataTableAdapter = (DataTableAdapter) getAdapter();

        if (dataTableAdapter != null) {
            dataTableAdapter.setGroupBy(_groupBy);
            dataTableAdapter.setGroupingMapping(_groupBy);
        }
    }

    @Override
    public void setHardEnabled(final Boolean hardEnabled) {
        _tableView.setHardEnabled(hardEnabled);
        // The Boolean is unboxed here, so hardEnabled must not be null.
        setEnabled(hardEnabled);
    }

    @Override
    public void setHardVisible(final Boolean visible) {
        _tableView.setHardVisible(visible);
    }

    public void setIsAutoHidden(boolean isAutoHidden) {
        _tableView.setIsAutoHidden(isAutoHidden);
    }

    public void setIsEditMode(boolean isEditMode) {
        _tableView.setIsEditMode(isEditMode);
    }

    public void setKeyboard(final Keyboard keyboard) {
        this._keyboard = keyboard;
        _tableView.setKeyboard(_keyboard);
        if (_keyboard != null) {
            KeyboardStyle style = _keyboard.getKeyboardStyle();
            // Only an always-visible keyboard that has no parent yet is attached, so repeated
            // calls do not add it twice.
            if (style.equals(KeyboardStyle.ALWAYS_VISIBLE) && _keyboard.getParent() == null) {
                _keyboard.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                _bottomPanel.addView(_keyboard);
                setKeyboardVisibility(true);
                if (_slidingDrawer != null) {
                    // Raising the drawer above the bottom panel keeps the filter drawer drawn over
                    // an attached keyboard.
                    _slidingDrawer.bringToFront();
                }
            }
        }
    }

    @Override
    public void setKeyboardVisibility(boolean visible) {
        if (_keyboard != null) {
            KeyboardStyle style = _keyboard.getKeyboardStyle();
            if (style.equals(KeyboardStyle.ALWAYS_VISIBLE)) {
                View keyboardParent = (View) _keyboard.getParent();

                // Acts only when the keyboard sits in this control's bottom panel; keyboards of
                // other styles or hosted elsewhere are left alone.
                if (keyboardParent != null && keyboardParent == _bottomPanel) {
                    int visibility = visible ? View.VISIBLE : View.GONE;

                    _keyboard.setVisibility(visibility);
                    setupListViewBottomPadding(visible);
                }
            }
        }
    }

    @Override
    public void setMinHeight(final Unit minHeight) {
        _tableView.setMinHeight(minHeight);
    }

    public void setMinItemCount(int minItemCount) {
        this._minItemCountForQuickSearchDisplay = minItemCount;
    }

    @Override
    public void setMinWidth(final Unit minWidth) {
        _tableView.setMinWidth(minWidth);
    }

    public void setOnAfterDataSourceLoaded(final OnAfterDataSourceLoaded onAfterDataSourceLoaded) {
        _tableView.setOnAfterDataSourceLoaded(onAfterDataSourceLoaded);
    }

    public void setOnApplyFilter(final OnApplyFilter onApplyFilter) {
        this._applyFilter = onApplyFilter;
    }

    public void setOnConfigurationMenuClickListener(final View.OnClickListener onConfigurationMenuClickListener) {
        _tableView.setOnConfigurationMenuClickListener(onConfigurationMenuClickListener);
    }

    public void setOnCreateCustomAdapter(final OnCreateCustomAdapter onCreateCustomAdapter) {
        _tableView.setOnCreateCustomAdapter(onCreateCustomAdapter);
    }

    @Override
    public void setOnEnabledChanged(final OnEnabledChanged onEnabledChanged) {
        _tableView.setOnEnabledChanged(onEnabledChanged);
    }

    public boolean setOnFillTableCell(final OnFillTableCell onFillTableCell) {
        return _tableView.setOnFillTableCell(onFillTableCell);
    }

    @Override
    public void setOnFilterChanged(OnFilterChanged onFilterChanged)
    {
        this._onFilterChanged = onFilterChanged;
    }

    public void setOnFiltered(final OnFiltered onFiltered) {
        this._filtered = onFiltered;
    }

    public void setOnItemClicked(final OnItemClicked onItemClicked) {
        _tableView.setOnItemClicked(onItemClicked);
    }

    public void setOnLongItemClicked(final OnItemClicked onItemClicked) {
        _tableView.setOnLongItemClicked(onItemClicked);
    }

    public void setOnRefresh(final OnRefresh onRefresh) {
        _tableView.setOnRefresh(onRefresh);
    }

    public void setOnRowSelected(final OnItemClicked onRowSelected) {
        _tableView.setOnRowSelected(onRowSelected);
    }

    public void setOnScaleChanged(final OnScaleChanged onScaleChanged) {
        _tableView.setOnScaleChanged(onScaleChanged);
    }

    @Override
    public void setOnServerRuleCheck(final OnServerRuleCheck onServerRuleCheck) {
        _tableView.setOnServerRuleCheck(onServerRuleCheck);
    }

    public void setOnSorted(final OnSorted onSorted) {
        this._sorted = onSorted;
    }

    public void setOnTableDraw(final OnTableDraw onTableDraw) {
        _tableView.setOnTableDraw(onTableDraw);
    }

    @Override
    public void setOnVisibleChanged(final IControl.OnVisibleChanged onVisibleChanged) {
        _tableView.setOnVisibleChanged(onVisibleChanged);
    }

    public void setOnWindowVisibilityChanged(final OnWindowVisibilityChanged onWindowVisibilityChanged) {
        _tableView.setOnWindowVisibilityChanged(onWindowVisibilityChanged);
    }

    public void setProperties(IPlannerManagerProperties _properties) {
        this._properties = _properties;
    }

    public void setRowBackgroundColorMapping(final String rowBackgroundColorMapping) {
        _tableView.setRowBackgroundColorMapping(rowBackgroundColorMapping);
    }

    public void setShowAlwaysLeftShadow(boolean showAlwaysLeftShadow) {
        _tableView.setShowAlwaysLeftShadow(showAlwaysLeftShadow);
    }

    public void setShowScrollbars(final boolean showScrollbars) {
        _tableView.setShowScrollbars(showScrollbars);
    }

    public void setSortCriteria(final SortCriteria sortCriteria) throws Exception {
        // The suppression lasts until a sortDataSource call with a non-null mapping, so with a
        // null mapping here it carries over to the next sort.
        _canNotifyOnSorted = false;
        boolean isGrouping = false;

        if (sortCriteria != null) {
            _sortFieldMapping = sortCriteria.getMapping();
            _sortDirection = sortCriteria.getSortDirection();
            isGrouping = sortCriteria.getIsGrouping();
        } else {
            // Null criteria clear the sort mapping and reset the direction to Ascending; grouping
            // is then set to false.
            _sortFieldMapping = null;
            _sortDirection = SortDirection.Ascending;
        }
        if (_filterView != null) {
            _filterView.setSortMapping(_sortFieldMapping);
            _filterView.setSortDirection(_sortDirection);
            _filterView.setGrouping(isGrouping);
        }
        sort();
        if (_filterView != null) {
            // Runs after sorting so the filter view shows the sort state that was just applied.
            _filterView.refreshSort();
        }
    }

    public void setSortFieldMapping(String sortFieldMapping) {
        this._sortFieldMapping = sortFieldMapping;
    }

    /**
     * Requires a keyboard to be set. Example: bottom padding 10 and keyboard height 200 give table
     * padding 210 when adding and 10 when not, so the last rows can be scrolled above the
     * keyboard.
     */
    public void setupListViewBottomPadding(boolean add) {
        final int height = _keyboard.getKeyboardHeightConst();
        int padding = getPaddingBottom();

        padding = add ? padding + height : padding;
        _tableView.setBottomPadding(padding);
    }

    public void setupQuickFilterView() {
        // An empty quick filter list creates no view, leaving _quickFilterView unchanged.
        if (!_quickFilterColumns.isEmpty()) {
            Collections.sort(_quickFilterColumns, new ColumnFilterItemComparator());
            _quickFilterView = new QuickFilterView(getContext(), _quickFilterColumns, this);
            _quickFilterView.setMinItemCount(_minItemCountForQuickSearchDisplay);
            _filterBottomBar.addQuickFilterView(_quickFilterView);

        }
    }

    public void setupRawScrollPosition(final int rawScrollX, final int firstColumn, final int rawScrollY, final int firstRow) {
        _tableView.setupRawScrollPosition(rawScrollX, firstColumn, rawScrollY, firstRow);
    }

    public void showConfigurationMenuItemInActionBar(final boolean showInActionBar) {
        _tableView.showConfigurationMenuItemInActionBar(showInActionBar);
    }

    /**
     * A null mapping neither sorts nor notifies and leaves the suppression flag as it was.
     */
    public void sortDataSource(final String sortMapping, final SortDirection sortDirection) throws Exception {
        if (sortMapping != null) {
            sort(sortMapping, sortDirection);
            if (_canNotifyOnSorted && _sorted != null) {
                _sorted.sorted();
            }
            _canNotifyOnSorted = true;
        }
    }

    @Override
    public void updateAvailableFilters() {
        if (_filterView != null) {
            // Rebuilds the filter view's items from every accepted column, not only the filterable
            // ones.
            _filterView.updateFilterItems(_columns);
        }
    }

    public void updateHeaderDetails() {
        _tableView.updateHeaderDetails();
    }

    /**
     * Called when the drawer closes. It adopts the sort chosen in the filter view and applies it,
     * which requires the filter view to exist.
     */
    protected void handleApplyFilters() throws Exception {
        _sortFieldMapping = _filterView.getSortMapping();
        _sortDirection = _filterView.getSortDirection();
        sort();
    }

    protected void handleFilterChanged() throws Exception {
        applyFilters();
    }

    private void addAboveFilterBottomBar(final IControl control, final Integer order) {
    }

    private void addBusinessQuickFilter(final IControl control, final Integer order) {
        // The panel is created on the first business quick filter and inserted at index 1, between
        // _mainLayout and the filter bottom bar.
        if (_quickFilterPanel == null) {
            this._quickFilterPanel = new QuickFilterPanel(getContext());
            this._quickFilterPanel.setVisible(_quickBusinessFilterPanelVisible);
            addView(_quickFilterPanel, 1);
        }
        BusinessQuickFilterItem filterItem = new BusinessQuickFilterItem(getContext(), control);
        int contentViewChildCount = _quickFilterPanel.getContentViewChildCount();

        // A spacer is placed before every item except the first, so three items give item, spacer,
        // item, spacer, item.
        if (contentViewChildCount > 0) {
            HorizontalSpacer spacer = new HorizontalSpacer(getContext(), -6184543);

            _quickFilterPanel.addContentView(spacer);
        }
        _quickFilterPanel.addContentView(filterItem);
    }

    private void addFilterItem(final IControl control, final Integer order) throws Exception {
        // A multi-filter is flattened into its controls with consecutive orders, for example order
        // 5 with three controls gives 5, 6 and 7; a null order stays null for all of them.
        if (control instanceof IMultiFilter) {
            final IMultiFilter multiFilterControl = (IMultiFilter) control;
            final Collection<IControl> filerControls = multiFilterControl.getFilerControls();
            Integer controlOrder = order;

            for (IControl filterControl : filerControls) {
                addSingleFilterItem(filterControl, controlOrder);
                if (controlOrder != null) {
                    controlOrder++;
                }
            }
        } else {
            addSingleFilterItem(control, order);
        }
    }

    private void addSingleFilterItem(final IControl control, final Integer order) {
        FilterDisplayItem businessFilterItem = new FilterDisplayItem(control, order);

        _businessFilterItems.add(businessFilterItem);
    }

    private ShadowPanel createBottomPanel(final Context context) {
        final ShadowPanel result = new ShadowPanel(context);

        result.setOrientation(LinearLayout.VERTICAL);
        // Full width, content height and bottom gravity keep the panel pinned to the bottom of the
        // frame over the table.
        FrameLayout.LayoutParams fLP = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        fLP.gravity = Gravity.BOTTOM;
        result.setLayoutParams(fLP);
        return result;
    }

    private void createFilterPanel() throws Exception {
        // The flag computed from _groupBy is fixed at construction, so a later setGroupBy does not
        // reach this filter view.
        _filterView = new FilterView(
                getContext(),
                _filterColumnColumns,
                _dataSource,
                _slidingDrawer,
                _businessFilterItems,
                _tableView.getAdapter().getType(),
                _groupBy == null,
                true,
                _displayWeekNumbers);

        _filterBottomBar.setFilterView(_filterView);
        _slidingDrawer.addContentView(_filterView);
        _filterView.setOnFilterChanged(_filterChanged);
        // May pass null when no column is flagged as default grouping; a default grouping column
        // also becomes the initial sort mapping.
        _filterView.setGrouping(_isDefaultGrouping);
        if (_isDefaultGrouping != null && _isDefaultGrouping) {
            _filterView.setSortMapping(_defaultGroupingMapping);
        }
        // Filter values stored by an earlier setFilterMap are replayed now that a filter view
        // exists.
        setSettedFilterMap();
        ((Activity) getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        updateFilterInfo();
    }

    /**
     * Linear search that returns the first column whose mapping equals sortMapping, or null when
     * none matches or sortMapping is null.
     */
    private IColumnInfo findColumn(final String sortMapping) {
        IColumnInfo result = null;
        Iterator<IColumnInfo> iterator = _columns.iterator();

        while (iterator.hasNext() && result == null) {
            IColumnInfo columnInfo = iterator.next();
            String fieldMapping = getFieldMapping(columnInfo);

            if (fieldMapping != null) {
                if (sortMapping != null) {
                    if (fieldMapping.equals(sortMapping)) {
                        result = columnInfo;
                    }
                }
            }
        }
        return result;
    }

    private String getFieldMapping(final IColumnInfo column) {
        // For CheckableTextBox columns the checkbox mapping is compared instead of the field
        // mapping, and such columns must be CheckableTextColumn instances.
        return column.getColumnType() == ColumnType.CheckableTextBox ? ((CheckableTextColumn) column).getCheckBoxColumnMapping() : column.getFieldMapping();
    }

    private void initializeFilters(final Context context) {
        _searchView = new QuickSearchView(context, this, false);
        _filterBottomBar.addQuickSearchView(_searchView);
        // The drawer fills the whole frame, anchored to the bottom.
        _slidingDrawer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));
        _slidingDrawer.setOnTouchSlidingDrawerListener(new TouchSlidingDrawer.OnTouchSlidingDrawerListener() {
            @Override
            public void onTouchSlidingDrawerBeforeOpen(final TouchSlidingDrawer slidingDrawer) {
                // Before opening, the quick filter panel is hidden and quick search is disabled so
                // only the drawer's filters can change.
                if (_quickFilterPanel != null && _quickBusinessFilterPanelVisible) {
                    _quickFilterPanel.setVisibility(GONE);
                }
                // onOpenView runs only when the drawer is not already open, so a drag on an open
                // drawer does not reinitialize the view.
                if (_filterView != null && !_slidingDrawer.isOpen()) {
                    _filterView.onOpenView();
                }
                if (_filterBottomBar != null) {
                    _filterBottomBar.setQuickSearchFilterEnabled(false);
                }
            }

            @Override
            public void onTouchSlidingDrawerOpened(final TouchSlidingDrawer slidingDrawer) {
            }

            @Override
            public void onTouchSlidingDrawerClosed(final TouchSlidingDrawer slidingDrawer) throws Exception {
                if (_quickFilterPanel != null && _quickBusinessFilterPanelVisible) {
                    _quickFilterPanel.setVisibility(VISIBLE);
                }
                // Closing the drawer applies the sort chosen in it; filter changes arrive
                // separately through the filter view's change listener.
                handleApplyFilters();
                if (_filterBottomBar != null) {
                    _filterBottomBar.setQuickSearchFilterEnabled(true);
                }
            }
        });
    }

    /**
     * Creates the filter panel on first use. Otherwise it refreshes the filter items and reapplies
     * a non-empty filter map to the reloaded data. A non-empty quick search is also reapplied,
     * which runs applyFilters unless a quick search is already pending.
     */
    private void reloadFilterData() throws Exception
    {
        boolean reloadFilterInfo = false;

        if (_filterView == null) {
            createFilterPanel();
        } else {
            _filterView.updateFilterItems();

            Map<String, Map<FilterOperation, FilterValue>> filterMap = _filterView.getFilterMap();

            if (!filterMap.isEmpty()) {
                filterDataSource(filterMap);
            }
            reloadFilterInfo = true;
        }
        if (_searchView != null) {
            Map<String, Map<FilterOperation, FilterValue>> quickSearchMap = _searchView.getFilterMap();

            if (!quickSearchMap.isEmpty()) {
                applyQuickSearch(quickSearchMap, false);
            }
            reloadFilterInfo = true;
        }
        if (reloadFilterInfo) {
            updateFilterInfo();
        }
        _tableView.updateHeaderDetails();
    }

    private void setSettedFilterMap() throws Exception {
        // Each operation and value pair is pushed separately, so a column with two conditions gets
        // two setFilterValue calls.
        if (_filterMap != null) {
            for (Map.Entry<String, Map<FilterOperation, FilterValue>> entry : _filterMap.entrySet()) {
                Map<FilterOperation, FilterValue> value = entry.getValue();

                for (Map.Entry<FilterOperation, FilterValue> item : value.entrySet()) {
                    _filterView.setFilterValue(entry.getKey(), item.getKey(), item.getValue());
                }
            }
        }
    }

    private void setSortDirectionFromSpecification(final ColumnsData columnsData) {
        final List<SortSpecification> sortSpecifications = columnsData.getSortSpecification();

        if (!sortSpecifications.isEmpty()) {
            final SortSpecification sortSpecification = sortSpecifications.get(0);

            _sortDirection = sortSpecification.getSortDirection();
        }
    }

    private void sort() throws Exception {
        sortDataSource(_sortFieldMapping, _sortDirection);
    }

    /**
     * Sorts only when the mapping belongs to a known column; otherwise nothing changes. It
     * requires a DataTableAdapter and an existing filter view. Entry order in the LinkedHashMap
     * sets key priority. Example: grouping with sort key category, a ChooseFromTheList column,
     * Descending and main column name gives {category: (ChooseFromTheList, Descending), name:
     * (Unknown, Ascending)}, so rows within a group are ordered by name.
     */
    private void sort(final String sortMapping, final SortDirection sortDirection) throws Exception {
        final DataTableAdapter dataTableAdapter = (DataTableAdapter) _tableView.getAdapter();

        if (_mainColumnMapping == null) {
            _mainColumnMapping = dataTableAdapter.getMainColumn();
        }
        final LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortMap = new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();
        IColumnInfo column = findColumn(sortMapping);

        if (column != null) {
            final ColumnType columnType = column.getColumnType();

            sortMap.put(sortMapping, Pair.create(columnType, sortDirection));
            // The main column is added as the second key only when it differs from the sort key,
            // so it is never listed twice.
            if (_filterView.isGrouping() && columnType == ColumnType.ChooseFromTheList && !_mainColumnMapping.equals(sortMapping)) {
                sortMap.put(_mainColumnMapping, Pair.create(ColumnType.Unknown, SortDirection.Ascending));
            }
            _dataSource.getItems().getData().sortData(sortMap);
            dataTableAdapter.setSortColumnType(columnType);
            dataTableAdapter.setSortDirection(sortDirection);
            // The adapter gets the sort type, direction and grouping state so it can draw group
            // headers for the sorted column.
            dataTableAdapter.setIsGrouping(_filterView.isGrouping());
            dataTableAdapter.setGroupingMapping(sortMapping);
            _tableView.refreshAdapter();
        }
    }

    /**
     * Bottom bar, table header and external listener are updated in that order, so the listener
     * sees the refreshed display.
     */
    private void updateFilterInfo() throws Exception {
        _filterBottomBar.updateFilterBottomBar();
        _tableView.updateHeaderDetails();
        if (_onFilterChanged != null)
            _onFilterChanged.changed();
    }
}
