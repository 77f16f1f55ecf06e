package zallatia.controls.multirowlist;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import zallatia.common.ControlLayoutInfo;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.layout.Unit;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.validation.Binding;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.ShadowPanel;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnBeforeApplyFilter;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.list.IListView;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.QuickFilterView;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.multirowlist.swipemenu.ContextActionPresentationType;
import zallatia.controls.textbox.FakeTextBox;
import zallatia.controls.wizard.ErrorBottomBar;
import zallatia.data.DataRow;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import com.google.zxing.BarcodeFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiRowList extends LinearLayout implements IBindingSupport, IControl, IMenuSupport, IControlContainer, IColumnsComponent, IListViewControl, IMargin, IListWithQuickSearch,
        IActionBarUpdate, IListWithQuickFilter, IDataSourceComponent, KeyboardSupport {

    private final List<Binding> _bindings;
    private final List<MenuItem> _menuItems;
    private final List<IColumnInfo> _columns;
    private final List<String> _filterColumns;
    private boolean _canNotifyOnFiltered;
    private boolean _canShowListRecordsCount;
    private final List<View> _headerList;
    private final List<View> _footerList;
    private final List<IColumnInfo> _unusedInitialColumns;
    private final IBinaryService _businessBinaryDataProvider;
    private final List<IColumnInfo> _quickFilterColumns;
    private IListView _listView;
    private OnFiltered _filtered;
    private OnRefresh _refresh;
    private OnBeforeApplyFilter _beforeApplyFilter;
    private OnApplyFilter _applyFilter;
    private String _barCodeScannerPattern;
    private String _groupingLevelMapping;
    private boolean _showSelector;
    private int _lastSelectedPosition;
    private IDataSource _dataSource;
    private boolean _isAutoHidden;
    private boolean _multiChoiceCheckBoxEnabled;
    private String _actionButtonActivityMapping;
    private String _actionButtonIconMapping;
    private String _actionButtonInvisibilityMapping;
    private boolean _isAdditionalBootomPanel;
    private boolean _searchChanged;

    public void setContextActionPresentationType(ContextActionPresentationType contextActionPresentationType) {
        _contextActionPresentationType = contextActionPresentationType;
    }

    private ContextActionPresentationType _contextActionPresentationType;

    private final HashSet<IColumnInfo> _scannerColumns;
    private QuickFilterView _quickFilterView;
    private DataTableAdapter _adapter;
    private QuickSearchView _searchView;
    private FilterView _filterView;
    private FilterBottomBar _filterBottomBar;
    private LinearLayout _emptyViewLayout;
    private TouchSlidingDrawer _slidingDrawer;
    private LinearLayout _additionalContentView;
    private FakeTextBox _fakeTextBox;
    private boolean _selectFirstItemIfOnlyOne;
    private final FrameLayout _mainLayout;
    private ShadowPanel _bottomPanel;
    private LinearLayout _additionalBottomPanel;
    private LinearLayout _headerView;
    private LinearLayout _contentLayout;
    private boolean _searchPanelAlwaysVisible;
    private ContextMenu _contextMenu;

    public ContextActionPresentationType getContextActionPresentationType() {
        return _contextActionPresentationType;
    }

    public List<IColumnInfo> getColumns() {
        return _columns;
    }

    public boolean getCanShowListRecordsCount() {
        return _canShowListRecordsCount;
    }

    public void setCanShowListRecordsCount(boolean value) {
        _canShowListRecordsCount = value;
    }

    public void addHeaderView(View headerView) {
        // The view is re-wrapped in AbsListView.LayoutParams, which list views require of header
        // and footer children. The view must already have layout params.
        headerView.setLayoutParams(new AbsListView.LayoutParams(headerView.getLayoutParams()));
        _headerList.add(headerView);
    }

    public void addFooterView(View footerView) {
        footerView.setLayoutParams(new AbsListView.LayoutParams(footerView.getLayoutParams()));
        _footerList.add(footerView);
    }

    /**
     * Empties both the pending header list and the views already placed in the header container.
     */
    public void clearHeaderViews() {
        _headerList.clear();
        _headerView.removeAllViews();
    }

    @Override
    public Iterator<IColumnInfo> getColumnIterator() {
        return _columns.iterator();
    }

    public void clearColumnCollection() {
        _columns.clear();
        _filterColumns.clear();
        _unusedInitialColumns.clear();
        _quickFilterColumns.clear();
    }

    @Override
    public void clearBindings() {
        for (Binding binding : _bindings) {
            binding.clearBinding();
        }
        _bindings.clear();
    }

    @Override
    public List<Binding> getBindings() {
        return _bindings;
    }

    @Override
    public void addControl(IControl control, ControlLayoutInfo controlLayoutInfo) throws Exception {
        Integer position = controlLayoutInfo.getLayoutPositionId();
        Integer index = controlLayoutInfo.getIndex();

        // Controls without a layout position id are ignored.
        if (position != null) {
            addInnerControl(position, control, index);
        }
    }

    public void addErrorBottomBar(ErrorBottomBar bottomBar) {
        Context context = getContext();
        // Rebuilds the main frame. The list, empty view, fake text box and bottom panel stack
        // vertically in a new content layout, and the bar overlays the bottom of the frame. The
        // drawer is added last and brought to front so it draws above both.
        _contentLayout = new LinearLayout(context);
        _mainLayout.removeAllViews();
        _contentLayout.setOrientation(LinearLayout.VERTICAL);
        _contentLayout.addView((View) _listView);
        _contentLayout.addView(_emptyViewLayout);
        _contentLayout.addView(_fakeTextBox);
        _contentLayout.addView(_bottomPanel);

        FrameLayout.LayoutParams bottomBarLayoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomBarLayoutParams.gravity = Gravity.BOTTOM;

        // the list content leaves room for the bottom bar only while the bar is shown
        int bottomMargin = bottomBar.getVisibility() == View.GONE ? 0 : bottomBar.getStandardHeight();
        // The margin is fixed at this call, so a later change of the bar's visibility does not
        // resize the content.
        LinearLayout.LayoutParams listContentLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        listContentLayoutParams.bottomMargin = bottomMargin;
        listContentLayoutParams.gravity = Gravity.BOTTOM;

        _mainLayout.addView(_contentLayout, listContentLayoutParams);
        _mainLayout.addView(bottomBar, bottomBarLayoutParams);
        _mainLayout.addView(_slidingDrawer);
        _slidingDrawer.bringToFront();
    }

    /**
     * Position ids 1 to 9 each select a slot, and any other id throws LibraryException. Slots 4
     * and 8 hold one view at a time, so adding a view replaces the previous one.
     */
    public void addInnerControl(int index, IControl control, Integer idx) throws Exception {
        switch (index) {
            case 1:
                MenuItem menuItem = (MenuItem) control;
                _menuItems.add(menuItem);
                menuItem.setParent(this);
                break;
            case 2:
                addFilterItem(control, idx);
                break;
            case 3:
                ListButtonRow listButtonRow = (ListButtonRow) control;
                _adapter.addButton(listButtonRow);
                break;
            case 4:
                if (_additionalContentView == null) {
                    initializeAdditionalContent();
                }

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;
                // Replaces any earlier additional content. The list's top padding is then adjusted
                // to it, and the drawer is kept above it.
                _additionalContentView.removeAllViews();
                _additionalContentView.addView((View) control);

                adjustListViewTopPadding();

                if (_slidingDrawer != null) {
                    _slidingDrawer.bringToFront();
                }
                break;
            case 5:
                _contextMenu = (ContextMenu) control;
                _contextMenu.setControlParent(this);
                break;
            case 6:
                View headerView = (View) control;
                addHeaderView(headerView);
                break;
            case 7:
                View footerView = (View) control;
                addFooterView(footerView);
                break;
            case 8:
                _additionalBottomPanel.removeAllViews();
                _additionalBottomPanel.addView((View) control);
                _additionalBottomPanel.setVisibility(View.VISIBLE);
                _isAdditionalBootomPanel = true;
                break;
            case 9:
                // Right-side content is dropped when there is no filter bottom bar.
                if (_filterBottomBar != null) {
                    _filterBottomBar.addAdditionalRightContent((View) control);
                }
                break;
            default:
                throw new LibraryException(Dictionary.getInstance().translate("9b7ff32c-fd1d-48b2-8135-ea61b6b980e2", "Nieznany indeks kontrolki wewnętrznej.", ContextType.Error));
        }
    }

    public void afterDataSourceLoad(EntityData data) throws Exception {
        _dataSource.contentChanged();
        boolean isAnyElement = hasElements();
        // With no rows, the control either hides itself entirely when auto-hidden, or stays
        // visible with only the list hidden.
        if (!isAnyElement) {
            if (_isAutoHidden) {
                setVisibility(View.GONE);
            } else {
                setVisibility(View.VISIBLE);
                hideList();
            }
        } else {
            showList();
        }
        removeUnusedColumnsFromLayout();
        setupQuickFilterView();
        refreshImageCollectionDataSource(data);
        reloadFilterData();
        if (_refresh != null) {
            _refresh.refresh();
        }
        // -1 means nothing is selected, so the next click on any row fires the selected-changed
        // event.
        _lastSelectedPosition = -1;
        if (_selectFirstItemIfOnlyOne) {
            autoSelect();
        }
        // getContext() must be an Activity here. The options menu is rebuilt to match the loaded
        // data.
        Activity activity = (Activity) getContext();
        activity.invalidateOptionsMenu();
    }

    /**
     * Filtering is redone only when the filter view, the quick filter or the quick search reports
     * a change. Otherwise only the selection reset and the before-apply callback take effect.
     */
    @Override
    public void applyFilters() throws Exception {
        // With single choice, the selection in the list and in the data source is dropped before
        // any filtering. Multi-choice keeps the checked rows.
        if (!_multiChoiceCheckBoxEnabled) {
            clearSelection();
            if (_dataSource != null) {
                _dataSource.clearSelectedItems();
            }
        }
        if (_beforeApplyFilter != null) {
            _beforeApplyFilter.beforeApplyFilter();
        }
        if (_filterView != null && (_filterView.isFilterChanged() || _filterView.isBusinessFilterChanged())
                || _quickFilterView != null && _quickFilterView.isFilterChanged()
                || _searchView != null && _searchChanged) {
            hideMarkedItemPanel();
            if (_filterView.isBusinessFilterChanged() && _applyFilter != null) {
                _applyFilter.applyFilter();
            }
            // Cleared before filtering so the next quick search change is detected again.
            _searchChanged = false;
            Map<String, Map<FilterOperation, FilterValue>> filterMap = _filterView.getFilterMap();
            // The search view contributes only its "__allColumns" entry. When the search holds
            // none, that key is removed so an earlier search term stops filtering.
            if (_searchView != null) {
                // the quick search filters across all columns under this key
                Map<String, Map<FilterOperation, FilterValue>> quickSearchMap = _searchView.getFilterMap();
                if (quickSearchMap.containsKey("__allColumns")) {
                    filterMap.putAll(quickSearchMap);
                } else {
                    filterMap.remove("__allColumns");
                }
            }
            Map<String, Map<FilterOperation, FilterValue>> filterSpecification;
            // With an active quick filter column, the specification is a new outer map, and that
            // column's inner map is copied before the quick value is added, so the entry read from
            // filterMap is left as it was. The quick value goes in as IsEqualTo and replaces any
            // IsEqualTo already set there. Example: filterMap {"Name": {Contains: "ab"}} with a
            // quick filter on "Status" gives {"Name": {Contains: "ab"}, "Status": {IsEqualTo:
            // value}}.
            if (_quickFilterView != null && _quickFilterView.getCurrentFilteredColumnMapping() != null) {
                filterSpecification = new HashMap<>();
                filterSpecification.putAll(filterMap);
                String quickFilterColumnMapping = _quickFilterView.getCurrentFilteredColumnMapping();
                Map<FilterOperation, FilterValue> map = filterMap.get(quickFilterColumnMapping);
                if (map == null) {
                    map = new HashMap<>();
                    filterSpecification.put(quickFilterColumnMapping, map);
                } else {
                    Map<FilterOperation, FilterValue> mapCopy = new HashMap<>(map.size());
                    mapCopy.putAll(map);
                    map = mapCopy;
                }
                FilterValue currentFilterValue = _quickFilterView.getCurrentFilterValue();
                map.put(FilterOperation.IsEqualTo, currentFilterValue);
                if (_filterView != null) {
                    _filterView.setCurrentQuickFilteredColumnMapping(quickFilterColumnMapping);
                    _filterView.setCurrentQuickFilterValue(currentFilterValue);
                }
            } else {
                filterSpecification = filterMap;
                if (_filterView != null) {
                    _filterView.setCurrentQuickFilteredColumnMapping(null);
                    _filterView.setCurrentQuickFilterValue(null);
                }
            }
            filterDataSource(filterSpecification);
            updateFilterInfo();
            // Reset only after the data has been filtered, so an exception while filtering leaves
            // the flag set for the next attempt.
            _filterView.setBusinessFilterChanged(false);
        }
    }

    /**
     * The first match wins. A null mapping, whether given or on a column, never matches.
     */
    public IColumnInfo findColumn(String mapping) {
        IColumnInfo result = null;

        for (IColumnInfo item : _columns) {
            if (result == null) {
                String itemMapping = getFieldMapping(item);
                if ((itemMapping != null && mapping != null) && itemMapping.equals(mapping)) {
                    result = item;
                }
            }
        }
        return result;
    }

    /**
     * Only mappings registered as filter columns are searched, and only columns with grouping
     * level null or 0 qualify.
     */
    public IColumnInfo findFilterColumn(String mapping) {

        IColumnInfo result = null;

        if (_filterColumns != null && _filterColumns.contains(mapping)) {
            for (IColumnInfo item : _columns) {
                if (result == null) {
                    String itemMapping = getFieldMapping(item);
                    Integer groupingLevel = item.getGroupingLevel();
                    boolean isGrouping = false;
                    if (groupingLevel == null || groupingLevel.equals(0)) {
                        isGrouping = true;
                    }
                    if (itemMapping.equals(mapping) && isGrouping) {
                        result = item;
                    }
                }
            }
        }
        return result;
    }

    public boolean existsColumnInLayout(String columnMapping) {
        return existsColumnInLayout(columnMapping, false);
    }

    /**
     * Hidden columns count only when includeHidden is true. The first match stops the search.
     */
    public boolean existsColumnInLayout(String columnMapping, boolean includeHidden) {
        boolean result = false;
        Iterator<IColumnInfo> iterator = _columns.iterator();
        while (iterator.hasNext() && !result) {
            IColumnInfo columnInfo = iterator.next();
            result = columnMapping.equals(columnInfo.getFieldMapping()) && (includeHidden || !columnInfo.isHidden());
        }
        return result;
    }

    /**
     * Returns -1 when the row's id has no display item.
     */
    public int findPositionOfDataRow(DataRow dataRow) {
        Integer displayItemPositionById = _adapter.findDisplayItemPositionById(dataRow.getItemId());
        return displayItemPositionById == null ? -1 : displayItemPositionById;
    }

    public ScannedCodeSearchResult findRowsMatchingToCode(ScannedCode code) throws Exception {
        return _adapter.findRowsMatchingToCode(_scannerColumns, code);
    }

    public void doBarcodeScanned(String scannedCode, BarcodeFormat format) throws Exception {
        handleBarcodeScanned(scannedCode, format);
    }

    @Override
    public void clear() {
        _dataSource.clearSelectedItems();
    }

    public void clearSelection() {
        _lastSelectedPosition = -1;
        _adapter.clearSelection();
    }

    public void clickListPosition(int position) throws Exception {
        // The selected-changed event fires only for a position other than the last one. The data
        // source selection is then replaced by this single row.
        if (position != _lastSelectedPosition) {
            invokeSelectedChanged();
        }
        DisplayItem item = (DisplayItem) _adapter.getItem(position);
        _dataSource.clearSelectedItems();
        List<DataRow> list = new ArrayList<>();
        list.add(item.getDataRow());
        _dataSource.addAllSelectedItem(list);
        _lastSelectedPosition = position;
        invokeRowClicked(position);
        updateSelectedObjectCollection();
    }

    /**
     * The flag is kept even when no adapter exists yet, for use later.
     */
    public void disableSelector(boolean disable) {
        _showSelector = !disable;
        if (_adapter != null) {
            _adapter.setShowSelector(_showSelector);
        }
    }

    public void attachFakeTextBoxToAdapter(boolean attach) {
        if (_adapter != null) {
            _adapter.setListEditText(attach ? _fakeTextBox : null);
        }
    }

    @Override
    public void applyQuickSearch(Map<String, Map<FilterOperation, FilterValue>> filters, boolean closePanel) throws Exception {
        // Keyboard visibility is changed only when the panel closes with no all-columns term, and
        // never when the search panel is always visible.
        if (filters.containsKey("__allColumns") == false && closePanel) {
            if (_searchPanelAlwaysVisible == false) {
                setKeyboardVisibility(true);
            }
        }
        // The flag makes the change test in applyFilters pass, and applyFilters sets it back to
        // false once it filters. While it stays true, further calls here do nothing.
        if (_searchChanged == false) {
            _searchChanged = true;
            applyFilters();
        }
    }

    @Override
    public void clearQuickSearch() throws Exception {
    }

    public void clearQuickFilter() {
        if (_quickFilterView != null) {
            _quickFilterView.clearQuickFilter();
        }
    }

    public void changeFilterVisibleName(String columnMapping, String newFilterName) {
        _filterView.changeFilterVisibleName(columnMapping, newFilterName);
    }

    public void clearDefaultSortMap() {
        if (_dataSource != null) {
            _dataSource.clearDefaultSortMap();
        }
    }

    public void clearFilter(String columnMapping) throws Exception {
        _filterView.clearFilter(columnMapping, false);
    }

    public void closeFilterDialog() throws Exception {
        // The drawer stays open while the quick search view is visible.
        if (_slidingDrawer != null && (_searchView == null || _searchView.getVisibility() != View.VISIBLE)) {
            _slidingDrawer.setOpen(false, false);
        }
    }

    public void enableSort(boolean enable) throws Exception {
        _filterBottomBar.setSortEnable(enable);
        _filterView.enableFilterSortControl(enable);
    }

    public void filterDataSource(Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception {
        IData items = _dataSource.getItems();
        if (items != null) {
            // An empty map restores the full data instead of filtering with no conditions.
            if (!filterMap.isEmpty()) {
                items.getData().filterData(filterMap, _groupingLevelMapping);
            } else {
                items.getData().restoreData();
            }
            refreshSameAdapter();
            // The listener is skipped while _canNotifyOnFiltered is false. After one pass over
            // loaded items the flag is true, so later passes notify.
            if (_canNotifyOnFiltered && _filtered != null) {
                _filtered.filtered();
            }
            _canNotifyOnFiltered = true;
        }
        // Row info and the selected position are reset even when the data source has no items yet.
        updateRowsInfo();
        _lastSelectedPosition = -1;
    }

    public String getActionButtonActivityMapping() {
        return _actionButtonActivityMapping;
    }

    public void setActionButtonActivityMapping(String actionButtonActivityMapping) {
        _actionButtonActivityMapping = actionButtonActivityMapping;
    }

    public String getActionButtonIconMapping() {
        return _actionButtonIconMapping;
    }

    public void setActionButtonIconMapping(String actionButtonIconMapping) {
        _actionButtonIconMapping = actionButtonIconMapping;
    }

    public String getActionButtonInvisibilityMapping() {
        return _actionButtonInvisibilityMapping;
    }

    public void setActionButtonInvisibilityMapping(String actionButtonInvisibilityMapping) {
        _actionButtonInvisibilityMapping = actionButtonInvisibilityMapping;
    }

    /**
     * Returns 0 when there is no filter view.
     */
    @Override
    public int getActiveFilterCount() {
        return _filterView != null ? _filterView.getActiveFilterCount() : 0;
    }

    public Adapter getAdapter() {
        return _listView.getAdapter();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        _listView.setAdapter(adapter);
    }

    public String getBarCodeScannerPattern() {
        return _barCodeScannerPattern;
    }

    public void setBarCodeScannerPattern(String barCodeScannerPattern) {
        _barCodeScannerPattern = barCodeScannerPattern;
    }

    public IBinaryService getBusinessBinaryDataProvider() {
        return _businessBinaryDataProvider;
    }

    public void filter() throws Exception {
        applyFilters();
    }

    @Override
    public void clearFilters() throws Exception {
        //Czyszczenie "Filtry"
        clearFilters(true);
    }

    /**
     * The filter view's filters are always cleared, and the quick search only when asked. The
     * no-argument override clears both.
     */
    public void clearFilters(boolean clearQuickSearch) throws Exception {
        if (_filterView != null) {
            _filterView.handleClearFilters();
        }
        if (clearQuickSearch && _searchView != null) {
            _searchView.clearAllFilters();
        }
    }

    /**
     * Uses the measured height, so the result is 0 before the first layout pass. It is converted
     * through scaleDipLength.
     */
    @Override
    public Unit getControlHeight() {
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredHeight()));
    }
}
