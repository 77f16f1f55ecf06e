package zallatia.controls.multirowlist;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IActivity;
import zallatia.common.IColoringThresholdLoader;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.Header;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.events.OnBeforeApplyFilter;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.list.IListView;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterDisplayItem;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.QuickFilterView;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.DataSource;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MultiRowList extends LinearLayout implements IBindingSupport, IControl, IMenuSupport, IControlContainer, IColumnsComponent, IListViewControl, IMargin, IListWithQuickSearch, IActionBarUpdate, IListWithQuickFilter, IDataSourceComponent, KeyboardSupport {

    private final List<IColumnInfo> _columns;
    private final List<FilterDisplayItem> _businessFilterItems;
    private View _emptyView;
    private int _markedItemIndex;
    private int _lastSelectedPosition;
    private boolean _disableFastClicking;
    private boolean _canBeEnabled;
    private boolean _hideFilterOptions;
    private List<Integer> _markedItemIdList;
    private boolean _hasContextMenu;
    private boolean _hideHeaderInPrintMode;
    private boolean _enabled;
    private Boolean _hardEnabled;
    private Boolean _hardVisible;
    private boolean _canSortFilter;
    private boolean _disableQuickSearch;
    private boolean _showActionButtonSeparator;
    private boolean _actionButtonEnabled;
    private boolean _actionButtonSeparatorWasVisible;
    private IColoringThresholdLoader _coloringThresholdLoader;
    private Integer _binarySourceTypeId;
    private boolean _centerVerticalContent;
    public Integer _actionButtonWidth;
    private final List<String> _filterColumns;
    private Integer _actionButtonBinaryDataId;
    private zallatia.controls.multirowlist.imagecollection.IImageCollectionProvider _imageCollectionProvider;
    private boolean _refreshInBackground;
    private boolean _updateActionBarTitle;
    private boolean _displayWeekNumbers;
    private LinearLayout _contentLayout;
    private Integer _imageCollectionItemHeight;
    private String _groupingLevelMapping;
    private final HashSet<IColumnInfo> _scannerColumns;
    private String _columnLayoutColumnMapping;
    private MenuItem _scannerItem;

    private IListView _listView;
    private IDataSource _dataSource;
    private IDataSource _imageCollectionDataSource;
    private DataTableAdapter _adapter;
    private Header _header;
    private final List<MenuItem> _filterMenuItems;
    private final List<MenuItem> _menuItems;
    private QuickSearchView _searchView;
    private ActionBarCustomView _actionBarCustomView;
    private int _previousRowCount;
    private String _contextMenuMapping;
    private FilterView _filterView;
    private ContextMenu _contextMenuForSwipeMenu;
    private FilterBottomBar _filterBottomBar;
    private OnFoundedItem _foundedItem;
    private OnBeforeApplyFilter _beforeApplyFilter;
    private QuickFilterView _quickFilterView;
    private String _groupBy;
    private String _greyedOutMapping;

    public void selectRow(boolean next) throws Exception {
        int position = _adapter.getNewRowPosition(next);
        // A negative position from the adapter means there is no row in that direction, so no
        // click is simulated.
        if (position > -1) {
            performFakeItemClick(position);
        }
    }

    public void resetListProperties() {
        // Puts the filter, quick search, scanner and fast scroll options back to their defaults.
        _hideFilterOptions = false;
        _canSortFilter = true;
        _disableQuickSearch = false;
        _scannerColumns.clear();
        _listView.setFastScrollEnabled(false);
        setShowFastScroller(false);

    }

    public void restoreOriginalValuesColumn() {
        for (IColumnInfo columnInfo : _columns) {
            columnInfo.restoreOriginalValues();
        }
    }

    public void refreshAdapter() throws Exception {
        refreshSameAdapter();
    }

    public void refreshAdapterOnly() throws Exception {
        int currentCount = 0;
        if (_adapter != null) {
            _adapter.refreshAdapter();
            currentCount = _adapter.getCount();
        }
        // -1 means no count has been recorded yet, so the first refresh only stores the count.
        // Later, any change in row count drops the remembered selection: 10 rows becoming 8 sets
        // _lastSelectedPosition to -1, while 10 staying 10 keeps it.
        if (_previousRowCount != -1 && _previousRowCount != currentCount) {
            _lastSelectedPosition = -1;
        }
        _previousRowCount = currentCount;
        // Visibility is recomputed only while the list is hidden, for example when the empty view
        // was showing. A visible list stays as it is even if the refresh emptied it.
        if (_listView.getVisibility() != View.VISIBLE) {
            updateListAndEmptyViewVisibility();
        }
    }

    @Override
    public void refreshColumns() throws Exception {
        // Columns are applied to the adapter before it is re-set on the list. Editable state is
        // then taken from the selected row before the final refresh.
        _adapter.refreshColumns(_columns);
        _listView.setAdapter(_adapter);
        boolean editable = _adapter.isSelectedRowEditable();
        String selectedText = _adapter.getSelectedText();
        enableEditable(editable, selectedText);
        refreshSameAdapter();
    }

    public void refreshImageCollectionDataSource(EntityData imageCollectionIdentifier) throws Exception {
        boolean hasImageCollectionColumn = hasImageCollectionColumn();
        if (_imageCollectionDataSource != null && hasImageCollectionColumn) {
            // Context data is the main data source's primary keys merged with the given
            // identifier. Nothing is refreshed without an image collection data source and column.
            EntityData primaryKeys = _imageCollectionProvider.createPrimaryKeyEntityData(_dataSource);
            primaryKeys.merge(imageCollectionIdentifier);

            _imageCollectionDataSource.setContextData(primaryKeys);
            refreshImageCollectionDataSource();
        }
    }

    public void refreshRowsCount() throws Exception {
        // The adapter is refreshed first so the rows info and header show the new count.
        refreshAdapter();
        updateRowsInfo();
        updateHeaderDetails();
    }

    public void refreshWithOldContextData() throws Exception {
        if (_dataSource != null) {
            // Default filters are dropped before the filter columns are set, so the reload uses
            // only this list's filter columns.
            if (_dataSource instanceof DataSource) {
                ((DataSource) _dataSource).getDefaultFilterMap().clear();
            }
            _dataSource.setFilterColumns(_filterColumns);
            // In the background path, load runs on a worker thread. The progress indicator is
            // dismissed and the list refreshed in onPostExecute on the UI thread. A load or
            // refresh exception is stored and reported there rather than thrown to the caller.
            if (_refreshInBackground) {
                final IActivity activity = (IActivity) getContext();
                activity.showProgress();
                AsyncTask<Void, Void, Void> loader = new AsyncTask<Void, Void, Void>() {

                    Exception _exception;

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            _dataSource.load(false);
                        } catch (Exception e) {
                            _exception = e;
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        super.onPostExecute(aVoid);
                        activity.dismissProgress();
                        if (_exception == null) {
                            try {
                                refreshAfterDatasourceContentChanged();
                            } catch (Exception e) {
                                _exception = e;
                            }
                        }
                        if (_exception != null) {
                            ExceptionHandler.handleException(_exception);
                        }
                    }
                };
                loader.execute();
            } else {
                // In the synchronous path, an exception from load propagates to the caller. Only
                // refresh exceptions are handled here.
                _dataSource.load(true);
                try {
                    refreshAfterDatasourceContentChanged();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        }
    }

    @Override
    public void reloadFilterData() throws Exception {
        boolean reloadFilterInfo = false;

        if (_filterView == null) {
            createFilterPanel();
        } else {
            _filterView.updateFilterItems();
            Map<String, Map<FilterOperation, FilterValue>> filterMap = _filterView.getFilterMap();
            Map<String, Map<FilterOperation, FilterValue>> filterSpecification;

            if (_quickFilterView != null && _quickFilterView.getCurrentFilteredColumnMapping() != null) {
                filterSpecification = new HashMap<>();

                if (filterMap != null) {
                    filterSpecification.putAll(filterMap);
                }

                String mapping = _quickFilterView.getCurrentFilteredColumnMapping();
                if (mapping != null) {
                    Map<FilterOperation, FilterValue> map = filterSpecification.get(mapping);

                    if (map == null) {
                        map = new HashMap<>();
                        filterSpecification.put(mapping, map);
                    } else {
                        // The outer map is a shallow copy, so its inner maps still belong to the
                        // map returned by _filterView. Copying the inner map keeps the quick
                        // filter value from being written into the filter view's own map.
                        Map<FilterOperation, FilterValue> mapCopy = new HashMap<>(map.size());
                        mapCopy.putAll(map);
                        map = mapCopy;
                        filterSpecification.put(mapping, map);
                    }

                    FilterValue filterValue = _quickFilterView.getCurrentFilterValue();
                    // An existing IsEqualTo condition on the quick filter column is replaced.
                    // Other operations on that column are kept.
                    map.put(FilterOperation.IsEqualTo, filterValue);
                }
            } else {
                filterSpecification = filterMap;
            }

            // A null or empty specification skips filtering, leaving the data source filter as it
            // was.
            if (filterSpecification != null && !filterSpecification.isEmpty()) {
                filterDataSource(filterSpecification);
            }
            // Filter info is refreshed only when the filter view already existed or a search view
            // is present. A newly created filter panel does not trigger it here.
            reloadFilterInfo = true;
        }

        if (_searchView != null) {
            Map<String, Map<FilterOperation, FilterValue>> quickSearchMap = _searchView.getFilterMap();
            // Quick search is applied only when it holds conditions. getFilterMap is expected to
            // return a map, not null.
            if (!quickSearchMap.isEmpty()) {
                applyQuickSearch(quickSearchMap, _actionButtonEnabled);
            }
            reloadFilterInfo = true;
        }
        if (reloadFilterInfo) {
            updateFilterInfo();
        }
        updateRowsInfo();
    }

    @Override
    public boolean removeColumnFromControl(IColumnInfo columnInfo) {
        boolean result = false;
        // Returns false and changes nothing when the column is not in the list. A clearFilter
        // failure is reported, but the column is still removed and true is returned.
        if (_columns.contains(columnInfo)) {
            _columns.remove(columnInfo);
            // Only user-filterable columns have a filter column entry and a filter to clear.
            if (columnInfo.canUserFilter()) {
                _filterColumns.remove(columnInfo.getFieldMapping());
                try {
                    clearFilter(columnInfo.getFieldMapping());
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
            result = true;
        }

        return result;
    }

    @Override
    public void removeControl(IControl control) {
    }

    public void scrollToItemId(int itemId) {
        scrollToItemId(itemId, 0);
    }

    public void scrollToItemId(int itemId, int delta) {
        Integer position = _adapter.findDisplayItemPositionById(itemId);
        scrollToPosition(position, delta);
    }

    public void scrollToSectionValue(String sectionValue) {
        scrollToSectionValue(_groupBy, sectionValue);
    }

    public void scrollToSectionValue(String columnMapping, String sectionValue) {
        int position = _adapter.findSectionValuePosition(columnMapping, sectionValue);
        _listView.setSelection(position);
    }

    public void selectMarkedItem() {
        int itemId = 0;

        // With no marked ids, 0 is passed as the marked item id. _markedItemIndex must be a valid
        // index into _markedItemIdList.
        if (_markedItemIdList != null && !_markedItemIdList.isEmpty()) {
            itemId = _markedItemIdList.get(_markedItemIndex);
        }

        _adapter.setMarkedItemId(itemId);
        _adapter.notifyDataSetChanged();

        // Marked item has changed
        if (_foundedItem != null) {
            _foundedItem.founded(itemId);
        }

        Integer position = _adapter.findDisplayItemPositionById(itemId);
        // Scrolling happens only when the marked item is among the displayed rows. It is scrolled
        // with an offset of 3.
        if (position != null) {
            scrollToItemId(itemId, 3);
            _adapter.getView(position, null, (ViewGroup) _listView);
        }

        updateMarkedItemText();
    }

    @Override
    public void setActionBarContent(ActionBarCustomView actionBarContent) {
        _actionBarCustomView = actionBarContent;
        try {
            updateHeaderDetails();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    public void setActionButtonBinaryDataId(int actionButtonBinaryDataId) {
        _actionButtonBinaryDataId = actionButtonBinaryDataId;
    }

    public void setActionButtonEnabled(boolean isEnable) {
        _actionButtonEnabled = isEnable;
        if (_adapter != null) {
            // A disabled action button passes -1 to the adapter instead of the stored id. The
            // stored id is kept for re-enabling.
            Integer actionButtonBinaryDataId = -1;
            if (_actionButtonEnabled) {
                actionButtonBinaryDataId = _actionButtonBinaryDataId;
            }
            _adapter.setActionButtonBinaryDataId(actionButtonBinaryDataId);

            // Hiding the separator on disable remembers that it was shown. Re-enabling restores
            // it. Example: shown, disable hides it and stores true, enable shows it again.
            if (!isEnable && _showActionButtonSeparator) {
                _actionButtonSeparatorWasVisible = _showActionButtonSeparator;
                setShowActionButtonSeparator(false);
            } else if (isEnable && _showActionButtonSeparator != _actionButtonSeparatorWasVisible) {
                setShowActionButtonSeparator(_actionButtonSeparatorWasVisible);
            }

        }
    }

    public void setActionButtonWidth(Integer actionButtonWidth) {
        _actionButtonWidth = actionButtonWidth;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // The colour is applied to both this layout and the inner list.
        _listView.setBackgroundColor(color);
    }

    public void setBeforeApplyFilter(OnBeforeApplyFilter before) {
        _beforeApplyFilter = before;
    }

    public void setBinarySourceTypeId(Integer typeId) {
        _binarySourceTypeId = typeId;
    }

    public void setBusinessFilterControls(List<FilterDisplayItem> businessFilterControls) {
        // Replaces the previous business filter items rather than appending to them.
        _businessFilterItems.clear();
        _businessFilterItems.addAll(businessFilterControls);
    }

    @Override
    public void setCacheColorHint(int color) {
        _listView.setCacheColorHint(color);
    }

    @Override
    public void setCanBeEnabled(boolean value) {
        _canBeEnabled = value;
        // _enabled is kept while _canBeEnabled is false. Allowing enabling again restores the last
        // requested state instead of forcing enabled.
        if (_canBeEnabled)
            enable(_enabled);
        else
            enable(false);
    }

    public void setCenterVerticalContent(boolean centerVerticalContent) {
        _centerVerticalContent = centerVerticalContent;
    }

    public void setClearFilterButtonVisible(boolean visible) {
        _filterBottomBar.setClearFilterButtonVisible(visible);
    }

    public void setCloseSearchButtonAlwaysVisible(boolean alwaysVisible) {
        _filterBottomBar.setCloseSearchButtonAlwaysVisible(alwaysVisible);
    }

    public void setColoringThresholdLoader(IColoringThresholdLoader coloringThresholdLoader) {
        _coloringThresholdLoader = coloringThresholdLoader;
    }

    public void setColumnEditable(String columnMapping, boolean isEditable) {
        boolean columnFounded = false;
        Iterator<IColumnInfo> iterator = getColumnIterator();

        // Stops at the first column with the mapping. Unknown mappings are ignored.
        while (iterator.hasNext() && !columnFounded) {
            IColumnInfo columnInfo = iterator.next();
            if (columnInfo.getFieldMapping().equals(columnMapping)) {
                columnInfo.setIsEditable(isEditable);
                columnFounded = true;
            }
        }
    }

    public void setColumnLayoutColumnMapping(String columnLayoutColumnMapping) {
        _columnLayoutColumnMapping = columnLayoutColumnMapping;
    }

    public void setColumnVisibility(String mapping, boolean isHidden) {
        setColumnVisibility(mapping, isHidden, null);
    }

    public void setColumnVisibility(String mapping, boolean isHidden, Boolean canUserFilter) {
        setColumnVisibility(mapping, isHidden, canUserFilter, null);
    }

    public void setColumnVisibility(String mapping, boolean isHidden, Boolean canUserFilter, Boolean canUserSort) {
        boolean found = false;

        Iterator<IColumnInfo> iterator = _columns.iterator();
        // With no grouping level the loop stops at the first column whose mapping matches. With
        // _groupingLevelMapping set, it runs to the end and updates every column with that
        // mapping. found is reassigned on each pass, so it only tells whether the current column
        // matched.
        while (iterator.hasNext() && (!found || _groupingLevelMapping != null)) {
            IColumnInfo columnInfo = iterator.next();
            found = mapping.equals(columnInfo.getFieldMapping());
            if (found) {
                columnInfo.setIsHidden(isHidden);
                if (canUserFilter != null) {
                    columnInfo.setCanUserFilter(canUserFilter);
                }
                if (canUserSort != null) {
                    columnInfo.setCanUserSort(canUserSort);
                }
            }
        }
    }

    public void setContentLayoutPadding(int left, int top, int right, int bottom) {
        if (_contentLayout != null) {
            _contentLayout.setPadding(left, top, right, bottom);
        }
    }

    public void setContextMenuForSwipeMenu(ContextMenu contextMenuForSwipeMenu) {
        _contextMenuForSwipeMenu = contextMenuForSwipeMenu;
    }

    public void setContextMenuMapping(String contextMenuMapping) {
        _contextMenuMapping = contextMenuMapping;
    }

    @Override
    public void setCustomText(String value) {
    }

    public void setDataRowChanged(IDataRowChanged dataRowChanged) {
        _adapter.setDataRowChanged(dataRowChanged);
    }

    public void setDefaultNumericValue(BigDecimal defaultNumericValue) {
        _adapter.setDefaultNumericValue(defaultNumericValue);
    }

    public void setDisableFastClicking(boolean disableFastClicking) {
        _disableFastClicking = disableFastClicking;
    }

    public void setDisableQuickSearch(boolean value) {
        _disableQuickSearch = value;

        // Filter items are removed first so repeated calls do not add them twice. Quick search off
        // gives no filter items. On without sort/filter gives only the scanner item. On with
        // sort/filter gives all filter items.
        _menuItems.removeAll(_filterMenuItems);
        if (!_disableQuickSearch && !_canSortFilter) {
            _menuItems.add(_scannerItem);
        } else if (!_disableQuickSearch && _canSortFilter) {
            _menuItems.addAll(_filterMenuItems);
        }

        _filterBottomBar.setSortFilterVisible(_canSortFilter);
        _filterBottomBar.setSearchVisible(!_disableQuickSearch);
    }

    public void setDisplayWeekNumbers(boolean displayWeekNumbers) {
        _displayWeekNumbers = displayWeekNumbers;
    }

    @Override
    public void setDivider(Drawable divider) {
        _listView.setDivider(divider);
    }

    @Override
    public void setDividerHeight(int height) {
        _listView.setDividerHeight(height);
    }

    public void setEditable(boolean editable) {
        _adapter.setEditable(editable);
    }

    public void setEmptyInfoText(String value) {
        ((TextView) _emptyView).setText(value);
    }

    public void setEnableFastKeybordShow(boolean enableFastKeybordShow) {
        // Only turns the option on. Passing false leaves the search view unchanged.
        if (enableFastKeybordShow) _searchView.setEnableFastKeybordShow(true);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // After a hard enabled value is set, ordinary enable requests are ignored.
        if (_hardEnabled == null) {
            _enabled = enabled;
            if (_canBeEnabled) enable(enabled);
        }
    }

    public void setFilterValue(String columnMapping, FilterOperation filterOperation, FilterValue filterValue) throws Exception {
        _filterView.setFilterValue(columnMapping, filterOperation, filterValue);
    }

    public void setGreyedOutMapping(String greyedOutMapping) {
        _greyedOutMapping = greyedOutMapping;
    }

    public void setGroupBy(String mapping) {
        _groupBy = mapping;
        if (_adapter != null) {
            _adapter.setGroupBy(mapping);
        }
    }

    @Override
    public void setHardEnabled(Boolean enabled) {
        // setEnabled runs before _hardEnabled is stored, because setEnabled ignores calls once
        // _hardEnabled is non-null. Swapping these lines would leave _enabled unchanged.
        setEnabled(enabled);
        _hardEnabled = enabled;
    }

    @Override
    public void setHardVisible(Boolean visible) {
        // setVisible is called before the hard value is stored, mirroring setHardEnabled.
        setVisible(visible);
        _hardVisible = visible;

    }

    public void setHasContextMenu(boolean hasContextMenu) {
        _hasContextMenu = hasContextMenu;
    }

    public void setHeaderStyle(BackgroundStyle headerStyle) {
        _header.setHeaderBackground(headerStyle);
    }

    public void setHeaderText(String value) {
        _header.setTextValue(value);
        if (_updateActionBarTitle) {
            updateActionBarTitle();
        }
    }

    public void setHideHeaderInPrintMode(boolean hideHeaderInPrintMode) {
        _hideHeaderInPrintMode = hideHeaderInPrintMode;
    }

    @Override
    public void setId(int id) {
        // The id is given to the inner list view only. This layout's own id is never set, because
        // super.setId is not called.
        if (_listView instanceof android.view.View) {
            ((android.view.View) _listView).setId(id);
        }
    }

    public void setImageCollectionDataSource(IDataSource imageCollectionDataSource) {
        _imageCollectionDataSource = imageCollectionDataSource;
        _adapter.setImageCollectionDataSource(_imageCollectionDataSource);
    }

    public void setImageCollectionItemHeight(int height) {
        _imageCollectionItemHeight = height;
    }

    public void setImageCollectionProvider(zallatia.controls.multirowlist.imagecollection.IImageCollectionProvider imageCollectionProvider) {
        _imageCollectionProvider = imageCollectionProvider;
    }

}
