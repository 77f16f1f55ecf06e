package zallatia.controls.multirowlist;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import zallatia.common.ColumnType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IColoringThresholdLoader;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnActivityStateChanged;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.SortDirection;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.layout.Unit;
import zallatia.common.service.binary.IBinaryService;
import zallatia.common.validation.IBindingSupport;
import zallatia.common.validation.PropertyChangeHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.ShadowPanel;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardStyle;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.list.IListView;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.multirowlist.swipemenu.ContextActionPresentationType;
import zallatia.controls.textbox.FakeTextBox;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MultiRowList extends LinearLayout implements IBindingSupport,
        IControl, IMenuSupport, IControlContainer, IColumnsComponent, IListViewControl,
        IMargin, IListWithQuickSearch, IActionBarUpdate, IListWithQuickFilter,
        IDataSourceComponent, KeyboardSupport {

    //region Class' properties

    private final UUID _guid;
    private final List<MenuItem> _menuItems;

    private IDataSource _dataSource;
    private Unit _minWidth;
    private Unit _minHeight;
    private View.OnClickListener _markedItemCancelButtonClicked;
    private Object _value;
    private final List<IColumnInfo> _columns;
    private LinearLayout _headerView;
    private LinearLayout _footerView;
    private Keyboard _keyboard;
    private PresentationType _presentation;
    protected String _sortFieldMapping;
    protected SortDirection _sortDirection;
    private String _lastActionBarTitle;
    private boolean _updateActionBarTitle;
    public Integer _actionButtonWidth;
    private OnValueChanged _sectionsChanged;
    private boolean _hasContextMenu;
    private String _contextMenuMapping;
    private String _greyedOutMapping;
    private boolean _showListButtons;
    private String _actionButtonActivityMapping;
    private String _isEditFromRestrictionEditableMapping;
    private String _actionButtonIconMapping;
    private boolean _isPrintMode;
    private boolean _hideHeaderInPrintMode;
    private String _groupingLevelMapping;
    private String _groupingParentMapping;
    private String _mainColumnMapping;
    private Boolean _showListRecordsCount;
    private boolean _showListButtonsOnTheSectionTop;
    private boolean _multiChoiceCheckBoxEnabled;
    private ColumnType _defaultSortColumnType;
    private List<Integer> _markedItemIdList;
    private boolean _showSelector;
    private final PropertyChangeHandler _propertyChangeHandler;
    private RowPanel _markedItemPanel;
    private String _defaultGroupingMapping;
    /**
     * Number of matches from the last handleSecretSearch; _markedItemIndex is the current position
     * among them, starting at 0.
     */
    private int _markedItemSize;
    private int _markedItemIndex;
    private LinearLayout _additionalContentView;
    private ShadowPanel _bottomPanel;
    private boolean _centerVerticalContent;
    private String _overGroupBy;
    private TouchSlidingDrawer _slidingDrawer;
    private boolean _showActionButtonSeparator;
    private boolean _backlightSelector;
    private boolean _hideLastRowDivider;
    private int _lastSelectedPosition;
    private List<String> _excludedMappings;
    private boolean _displayWeekNumbers;
    private Integer _nameColumnWidthInColumnPresentation;

    private final AdapterView.OnItemClickListener _itemClick;
    private AdapterView.OnItemLongClickListener _itemLongClick;
    private final View.OnClickListener _itemActionButtonClick;
    private final View.OnClickListener _itemSectionActionButtonClick;

    private View.OnClickListener _onImageClicked;
    private View.OnClickListener _onImageColumnClicked;

    private final IBinaryService _binaryDataProvider;
    private final IBinaryService _businessBinaryDataProvider;
    private final HashSet<IColumnInfo> _scannerColumns;
    private final List<String> _filterColumns;

    final int _componentPresentationTypeId;

    private final List<View> _footerList;
    private final List<View> _headerList;

    private IListView _listView;
    private Integer _binarySourceTypeId;
    private QuickSearchView _searchView;
    private IDataSource _imageCollectionDataSource;
    private IColoringThresholdLoader _coloringThresholdLoader;
    private ContextMenu _contextMenuForSwipeMenu;
    private DataTableAdapter _adapter;
    private FilterView _filterView;
    private FakeTextBox _fakeTextBox;
    private List<Object> _selectedObjectList;

    private String _actionButtonInvisibilityMapping;
    private String _rowStyleMapping;
    private String _rightSideRowDrawableMapping;
    private String _rowBackgroundColorMapping;
    private String _isRowEditableMapping;
    private String _technicalRowMapping;
    private String _columnLayoutColumnMapping;
    private Integer _imageCollectionItemHeight;
    private OnCreateCustomAdapter _createCustomAdapter;
    private OnBackButtonPressed _onBackButtonPressed;
    private ContextActionPresentationType _contextActionPresentationType;

    private boolean _showBarcodeScanner;
    private boolean _showFastScroller;
    private boolean _canNotifyOnFiltered;

    private Integer _actionButtonBinaryDataId;
    private boolean _actionButtonEnabled;
    private Integer _slaveActionButtonBinaryDataId;
    private Integer _sectionActionButtonBinaryDataId;
    private boolean _sectionActionButtonEnabled;
    private String _groupBy;
    private Boolean _isDefaultGrouping;
    private int _listStyle;
    private OnServerRuleCheck _serverRuleCheck;

    private IControl.OnWindowVisibilityChanged _windowVisibilityChanged;

    @Override
    public String getControlIdentifier() {
        // An empty identifier is returned, and setting one is ignored, until the list view exists.
        return _listView != null ? _listView.getControlIdentifier() : "";
    }

    @Override
    public void setControlIdentifier(String value) {
        if (_listView != null) {
            _listView.setControlIdentifier(value);
        }
    }

    @Override
    public IControl getControlParent() {
        // Null when the parent view is not an IControl.
        IControl result = null;
        ViewParent parent = getParent();

        if (parent instanceof IControl) {
            result = (IControl) parent;
        }

        return result;
    }

    @Override
    public Unit getControlWidth() {
        // Measured width is 0 before the first layout pass.
        return new Unit(DisplayMeasure.getInstance().scaleDipLength(getMeasuredWidth()));
    }

    @Override
    public DataTableAdapter getCustomAdapter() {
        return _adapter;
    }

    @Override
    public IDataSource getDataSource() {
        return _dataSource;
    }

    /**
     * Rebuilds the adapter from the current field values, so every mapping, flag and listener
     * setter must run before this call to take effect. value must not be null, and _listView must
     * already exist because its order list controller is passed in.
     */
    @Override
    public void setDataSource(IDataSource value) throws Exception {
        _dataSource = value;
        _dataSource.setGroupingLevelMapping(this._groupingLevelMapping);
        _dataSource.setFilterColumns(_filterColumns);

        // -1 is handed to the adapter when the action button is disabled, so a configured binary
        // data id is ignored unless _actionButtonEnabled is true.
        Integer buttonId = -1;
        if (this._actionButtonEnabled)
            buttonId = _actionButtonBinaryDataId;

        Integer sectionButtonId = -1;
        if (this._sectionActionButtonEnabled)
            sectionButtonId = this._sectionActionButtonBinaryDataId;

        AdapterParameters adapterParameters = new AdapterParameters(this.getContext(), this._columns,
                buttonId, this._slaveActionButtonBinaryDataId,
                this._imageCollectionItemHeight, this._groupBy, this._technicalRowMapping,
                this._isRowEditableMapping, this._multiChoiceCheckBoxEnabled, this._showSelector,
                this._presentation, this._dataSource,
                this._binaryDataProvider, this._businessBinaryDataProvider, this._itemClick, this._itemLongClick,
                this._itemActionButtonClick, this._onImageClicked, this._onImageColumnClicked,
                this._binarySourceTypeId, this._rowBackgroundColorMapping,
                this._actionButtonInvisibilityMapping, this._nameColumnWidthInColumnPresentation, this._groupingLevelMapping, this._groupingParentMapping,
                this._columnLayoutColumnMapping, this._showActionButtonSeparator, this._listStyle, this._markedItemCancelButtonClicked, this._showListButtons,
                this._mainColumnMapping, this._sectionsChanged, this._centerVerticalContent, this._greyedOutMapping, this._sortDirection,
                this._hasContextMenu, this._contextMenuMapping, this._actionButtonActivityMapping, this._actionButtonIconMapping, this._actionButtonWidth,
                this._isEditFromRestrictionEditableMapping, this._isPrintMode, this._rightSideRowDrawableMapping, this._rowStyleMapping, this._showListButtonsOnTheSectionTop,
                this._listView.getOrderListController(), this._overGroupBy, sectionButtonId, this._itemSectionActionButtonClick,
                this._coloringThresholdLoader, this._contextMenuForSwipeMenu, this._contextActionPresentationType, this._displayWeekNumbers, true, _componentPresentationTypeId, this._serverRuleCheck,
                FilterOperation.Contains);

        // A never-set default grouping counts as no grouping.
        adapterParameters.isGrouping = _isDefaultGrouping == null ? false : _isDefaultGrouping;
        adapterParameters.hideHeaderInPrintMode = _hideHeaderInPrintMode;
        // Grouping by the default mapping is used only when that column is also part of the data
        // source's default sort. Otherwise groupColumnMapping stays null and _sortFieldMapping
        // keeps its previous value.
        boolean isDefaultSortWithGrouping = this._dataSource.isColumnInDefaultSort(_defaultGroupingMapping);

        adapterParameters.groupColumnMapping = isDefaultSortWithGrouping ? _defaultGroupingMapping : null;
        if (isDefaultSortWithGrouping) {
            this._sortFieldMapping = _defaultGroupingMapping;
            adapterParameters.sortColumnType = _defaultSortColumnType;
        }

        // A custom adapter does not get the backlight selector flag; only the built-in
        // DataTableAdapter has it set here.
        if (this._createCustomAdapter != null) {
            this._adapter = this._createCustomAdapter.create(adapterParameters);
        } else {
            this._adapter = new DataTableAdapter(adapterParameters);
            this._adapter.setBacklightSelector(this._backlightSelector);
        }

        // Only a true value is pushed to the adapter, so clearing the flag later does not turn the
        // fast scroller off on an adapter that already has it.
        if (this._showFastScroller == true) {
            this._adapter.setFastScrollerIsShown(true);
        }

        if (this._hideLastRowDivider == true) {
            this._adapter.hideLastRowDivider(this._hideLastRowDivider);
        }

        this._listView.setAdapter(this._adapter);

        // The filter panel is created only once, on the first data source. Later data sources
        // reuse it, along with its filters and sort.
        if (this._filterView == null)
            createFilterPanel();

        this._adapter.setImageCollectionDataSource(this._imageCollectionDataSource);

        // The scanner button needs both the option and at least one scanner column.
        boolean showBarcodeScannerButton = (!_scannerColumns.isEmpty() && _showBarcodeScanner);
        _searchView.showScannerButton(showBarcodeScannerButton);
    }

    /**
     * Requires the adapter, so this fails before setDataSource has run; getItemCount has the same
     * requirement.
     */
    public int getDisplayItemCount() {
        return this._adapter.getCount();
    }

    @Override
    public View getEditView() {
        return _fakeTextBox;
    }

    public List<String> getExcludedMappings() {
        return _excludedMappings;
    }

    public void setExcludedMappings(String value) {
        this.findExcludedMappingCollection(value);
    }

    public FakeTextBox getFakeTextBox() {
        return _fakeTextBox;
    }

    @Override
    public Map<String, Map<FilterOperation, FilterValue>> getFilterMap() {
        // Filter and sort accessors delegate to _filterView, which is null until the filter panel
        // has been created.
        return _filterView.getFilterMap();
    }

    @Override
    public void setFilterMap(
            Map<String, Map<FilterOperation, FilterValue>> filterMap) throws Exception {

        // The flag is cleared before the filters are cleared and re-applied, and it is not set
        // back here. The whole map is applied as one change followed by a single refresh.
        _canNotifyOnFiltered = false;

        clearFilters();

        // A null map just leaves all filters cleared.
        if (filterMap != null) {
            for (Map.Entry<String, Map<FilterOperation, FilterValue>> filters : filterMap.entrySet()) {

                Map<FilterOperation, FilterValue> operationValueMap = filters.getValue();

                for (Map.Entry<FilterOperation, FilterValue> it : operationValueMap.entrySet()) {
                    setFilterValue(filters.getKey(), it.getKey(), it.getValue());
                }
            }
        }

        updateFilterInfo();

        refreshAdapter();
    }

    public FilterView getFilterView() {
        return _filterView;
    }

    public LinearLayout getFooterView() {
        return this._footerView;
    }

    public int getFooterViewCount() {
        return this._footerList.size();
    }

    public String getGroupingLevelMapping() {
        return _groupingLevelMapping;
    }

    public void setGroupingLevelMapping(String value) {
        _groupingLevelMapping = value;
    }

    public String getGroupingParentMapping() {
        return _groupingParentMapping;
    }

    public void setGroupingParentMapping(String value) {
        _groupingParentMapping = value;
    }

    public LinearLayout getHeaderView() {
        return this._headerView;
    }

    public int getHeaderViewCount() {
        return this._headerList.size();
    }

    public boolean getIsPrintMode() {
        return _isPrintMode;
    }

    public void setIsPrintMode(boolean value) {
        _isPrintMode = value;
    }

    public int getItemCount() {
        return this._adapter.getItemCount();
    }

    public Keyboard getKeyboard() {
        return _keyboard;
    }

    /**
     * A null value detaches the current keyboard from this list and the text box but keeps the
     * reference, so getKeyboard still returns it.
     */
    public void setKeyboard(Keyboard value) {
        if (value != null) {
            _keyboard = value;

            _keyboard.setKeyboardSupport(this);
            _fakeTextBox.setUsingCustomKeyboard(true);

            KeyboardStyle keyboardStyle = _keyboard.getKeyboardStyle();
            // The parent check prevents adding the same keyboard view twice, since Android rejects
            // adding a view that already has a parent.
            if (keyboardStyle.equals(KeyboardStyle.ALWAYS_VISIBLE)
                    && _keyboard.getParent() == null) {
                LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                _keyboard.setLayoutParams(layoutParams);
                _bottomPanel.addView(_keyboard);
                this.setKeyboardVisibility(true);

                // Keeps the drawer drawn above the keyboard just added to the bottom panel.
                if (_slidingDrawer != null) {
                    _slidingDrawer.bringToFront();
                }
            }
        } else if (_keyboard != null) {
            _keyboard.setKeyboardSupport(null);
            _fakeTextBox.setUsingCustomKeyboard(false);
        }
    }

    public int getLastSelectedPosition() {
        return _lastSelectedPosition;
    }

    public void setLastSelectedPosition(int value) {
        _lastSelectedPosition = value;
    }

    @Override
    public List<MenuItem> getMenuItems() {
        return _menuItems;
    }

    @Override
    public Unit getMinHeightAsUnit() {
        return _minHeight;
    }

    @Override
    public Unit getMinWidthAsUnit() {
        return _minWidth;
    }

    @Override
    public java.util.UUID getObjectId() {
        return _guid;
    }

    @Override
    public OnActivityStateChanged getOnActivityStateChanged() {
        // Always null; this list does not react to activity state changes.
        return null;
    }

    public OnBackButtonPressed getOnBackButtonPressed() {
        return _onBackButtonPressed;
    }

    public IControl.OnWindowVisibilityChanged getOnWindowVisibilityChanged() {
        return _windowVisibilityChanged;
    }

    public void setOnWindowVisibilityChanged(
            IControl.OnWindowVisibilityChanged value) {
        _windowVisibilityChanged = value;
    }

    /**
     * Joins the first primary key column over the filtered rows only, skipping nulls. For keys 3,
     * null and 12 the result is "3,12".
     */
    public String getPrimaryKeyElementList() {
        StringBuilder result = new StringBuilder();
        if (this._dataSource != null) {
            IData values = this._dataSource.getItems();
            if (values != null) {
                List<String> primaryKeys = this._dataSource.getPrimaryKeys();
                // Only the first key of a composite primary key is used.
                if (!primaryKeys.isEmpty()) {
                    String primaryKey = primaryKeys.get(0);
                    DataRowCollection items = values.getData().getRows();
                    int columnIndex = items.getColumnIndex(primaryKey);
                    for (DataRow row : items.filteredIterator()) {
                        Object rowElement = row.getValueAsObject(columnIndex);
                        if (rowElement != null) {
                            if (result.length() > 0)
                                result.append(",");
                            result.append(rowElement);
                        }
                    }
                }
            }
        }

        // Returns null rather than an empty string when there are no keys.
        return result.length() == 0 ? null : result.toString();
    }

    @Override
    public PropertyChangeHandler getPropertyHandler() {
        return this._propertyChangeHandler;
    }

    public String getRightSideRowDrawableMapping() {
        return _rightSideRowDrawableMapping;
    }

    public void setRightSideRowDrawableMapping(String value) {
        _rightSideRowDrawableMapping = value;
    }

    public String getRowBackgroundColorMapping() {
        return _rowBackgroundColorMapping;
    }

    public void setRowBackgroundColorMapping(String value) {
        _rowBackgroundColorMapping = value;
    }

    /**
     * Counts every row, including rows hidden by the current filter, unlike
     * getPrimaryKeyElementList.
     */
    public Integer getRowsAmount() {
        Integer result = 0;

        if (this._dataSource != null && this._dataSource.getItems() != null) {
            IData data = this._dataSource.getItems();
            DataRowCollection rows = data.getData().getRows();

            if (rows != null)
                result = rows.size();
        }

        return result;
    }

    public void setRowsAmount(Integer value) { }

    public HashSet<IColumnInfo> getScannerColumns() {
        return this._scannerColumns;
    }

    @Override
    public List<DataRow> getSelectedItems() {
        return this._dataSource.getSelectedItems();
    }

    public List<Object> getSelectedObjectList() {
        return _selectedObjectList;
    }

    /**
     * Replaces the previous selection; objectList must not be null. Each list is passed to the
     * data source separately, in map value order.
     */
    public void setSelectedObjectList(HashMap<Integer, List<Object>> objectList) throws Exception {
        this._selectedObjectList.clear();

        Collection<List<Object>> lists = objectList.values();

        for (List<Object> list : lists) {
            this._selectedObjectList.addAll(list);
            this._dataSource.setSelectedSingleKeyValues(list);
        }
    }

    /**
     * Null until setShowListRecordsCount is called, so callers must handle a missing value.
     */
    public Boolean getShowListRecordsCount() {
        return _showListRecordsCount;
    }

    public void setShowListRecordsCount(boolean showListRecordsCount) {
        this._showListRecordsCount = showListRecordsCount;
    }

    /**
     * Returns 0 unless the first child of the additional content view is visible. In that case the
     * whole container's measured height is returned, which is 0 before layout.
     */
    public int getSlidingDrawerHeight() {
        int slidingDrawerHeight = 0;

        if (_additionalContentView != null) {
            View child = _additionalContentView.getChildAt(0);

            if (_additionalContentView.getChildCount() > 0 && child != null) {
                if (child.getVisibility() == View.VISIBLE) {
                    int height = _additionalContentView.getMeasuredHeight();
                    slidingDrawerHeight = slidingDrawerHeight + height;
                }
            }
        }

        return slidingDrawerHeight;
    }

    @Override
    public SortDirection getSortDirection() {
        return _filterView.getSortDirection();
    }

    @Override
    public void setSortDirection(SortDirection value) {
        _filterView.setSortDirection(value);
    }

    @Override
    public String getSortMapping() {
        return _filterView.getSortMapping();
    }

    @Override
    public void setSortMapping(String value) {
        _filterView.setSortMapping(value);
    }

    public boolean getUpdateWindowTitle() {
        return this._updateActionBarTitle;
    }

    @Override
    public void setUpdateWindowTitle(boolean value) {
        _updateActionBarTitle = value;
        // Switching the title update off restores the last stored action bar title instead of
        // leaving the list's title showing.
        if (_updateActionBarTitle)
            this.updateActionBarTitle();
        else
            this.updateActionBarTitle(_lastActionBarTitle);
    }

    @Override
    public Object getValue() {
        return _value;
    }

    @Override
    public void setValue(Object value) {
        _value = value;
    }

    //endregion

    public void handleSecretSearch(List<Integer> recordKeyIdList) {
        // recordKeyIdList must not be null. With an empty list nothing is selected and the marked
        // item panel keeps its current visibility.
        _markedItemSize = recordKeyIdList.size();
        _markedItemIdList = recordKeyIdList;


        if (_markedItemSize > 0) {
            _markedItemIndex = 0;
            this.selectMarkedItem();

            // The panel for stepping through matches appears only when there is more than one
            // match. Its divider is shown only while the custom keyboard is visible.
            if (_markedItemSize > 1) {
                _markedItemPanel.setVisibility(View.VISIBLE);
                boolean keyboardIsVisible = _keyboard != null && _keyboard.getVisibility() == View.VISIBLE;
                _markedItemPanel.setShowDivider(keyboardIsVisible);
            }
        }
    }

    public boolean hasFilterValueForColumn(String columnMapping) {
        return _filterView.hasFilterValueForColumn(columnMapping);
    }

    public void hideActionButtonLayout(boolean value) {
        if (this._adapter != null) {
            this._adapter.hideActionButtonLayout(value);
        }
    }

    public void hideLastRowDivider(boolean value) {
        this._hideLastRowDivider = value;
    }

}
