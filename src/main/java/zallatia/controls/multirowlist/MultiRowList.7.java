package zallatia.controls.multirowlist;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.SortCriteria;
import zallatia.common.SortDirection;
import zallatia.common.component.OnServerRuleCheck;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.layout.OffsetValue;
import zallatia.common.layout.Unit;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Header;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.ShadowPanel;
import zallatia.controls.events.OnAfterDataSourceLoaded;
import zallatia.controls.events.OnApplyFilter;
import zallatia.controls.events.OnFiltered;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.events.OnRefresh;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.events.OnSorted;
import zallatia.controls.events.SingleEventListener;
import zallatia.controls.keyboard.Keyboard;
import zallatia.controls.keyboard.KeyboardStyle;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.list.IListView;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.OnFilterChanged;
import zallatia.controls.multirowlist.filter.QuickSearchView;
import zallatia.controls.multirowlist.swipemenu.OnMenuStateChangeListener;
import zallatia.controls.multirowlist.swipemenu.OnSwipeListener;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;
import java.util.ArrayList;
import java.util.List;

/**
 * List control that keeps sort, filter, quick search, keyboard and selection state, and passes it
 * to its adapter and list view.
 */
public class MultiRowList extends LinearLayout implements IBindingSupport, IControl, IMenuSupport, IControlContainer,
        IColumnsComponent, IListViewControl, IMargin, IListWithQuickSearch, IActionBarUpdate, IListWithQuickFilter,
        IDataSourceComponent, KeyboardSupport {

    private final AdapterView.OnItemClickListener _itemClick;
    private final List<IColumnInfo> _columns;
    private final List<View> _footerList;
    private final List<View> _headerList;
    protected SortDirection _sortDirection;
    private DataTableAdapter _adapter;
    private boolean _actionButtonSeparatorWasVisible;
    private ShadowPanel _bottomPanel;
    private boolean _canNotifyOnSorted;
    private OnCreateCustomAdapter _createCustomAdapter;
    private IDataSource _dataSource;
    private boolean _disableFastClicking;
    private LinearLayout _emptyViewLayout;
    private OnEnabledChanged _enabledChanged;
    private LinearLayout _footerView;
    private LinearLayout _headerView;
    private OnItemClicked _itemActionButtonClicked;
    private OnItemClicked _itemClicked;
    private OnItemClicked _itemLongClicked;
    private Keyboard _keyboard;
    private boolean _keyboardAlwaysVisible;
    private int _lastSelectedPosition;
    private IListView _listView;
    private int _listStyle;
    private Header _header;
    private OffsetValue _margin;
    private Unit _minHeight;
    private Unit _minWidth;
    private Integer _minItemCountForQuickSearchDisplay;
    private PresentationType _presentation;
    private List<Object> _selectedObjectList;
    private QuickSearchView _searchView;
    protected String _sortFieldMapping;
    private boolean _multiChoiceCheckBoxEnabled;
    private boolean _showActionButtonSeparator;
    private boolean _showSelector;
    private boolean _showFastScroller;
    private boolean _showListButtonsOnTheSectionTop;

    private Float _weight;

    private FilterView _filterView;

    private boolean _inDialog;

    private boolean _isAutoHidden;

    private boolean _searchPanelAlwaysVisible;

    private boolean _showBarcodeScanner;

    private boolean _updateActionBarTitle;

    private View.OnClickListener _onImageClicked;
    private View.OnClickListener _onImageColumnClicked;
    private OnMenuStateChangeListener _onMenuStateChangeListener;
    private OnServerRuleCheck _serverRuleCheck;
    private OnSwipeListener _onSwipeListener;
    private OnSaveClicked _onSaveClicked;
    private OnOpenOrderMode _onOpenOrderMode;

    private OnSelectedChanged _selectedChanged;
    private OnSorted _sorted;
    private OnFiltered _filtered;
    private OnAfterDataSourceLoaded _afterDataSourceLoaded;
    private OnVisibleChanged _visibleChanged;
    private OnFilterChanged _onFilterChanged;
    private OnScannedCode _scannedCode;
    private OnScannedCodeFound _scannedCodeFound;
    private OnScannedCodeNotFound _scannedCodeNotFound;
    private OnFoundedItem _foundedItem;
    private OnRefresh _refresh;
    private OnApplyFilter _applyFilter;
    private Integer _slaveActionButtonBinaryDataId;
    private Integer _sectionActionButtonBinaryDataId;
    private boolean _sectionActionButtonEnabled;
    private OnItemClicked _sectionActionButtonClicked;
    private boolean _selectFirstItemIfOnlyOne;
    private Integer _nameColumnWidthInColumnPresentation;
    private String _technicalRowMapping;
    private String _overGroupBy;
    private String _rowStyleMapping;
    private boolean _searchAsBarcodeScan;
    private boolean _showReorderButton;
    private String _isEditFromRestrictionEditableMapping;

    private String _isRowEditableMapping;

    @Override
    public void setInDialog(boolean inDialog) {
        _inDialog = inDialog;
    }

    public void setIsAutoHidden(boolean autoHidden) {
        _isAutoHidden = autoHidden;
    }

    public void setIsEditFromRestrictionEditableMapping(String value)
    {
        _isEditFromRestrictionEditableMapping = value;
    }

    public void setIsGrouping(boolean isGrouping) {
        // Unlike most setters, this one needs the adapter to exist already.
        _adapter.setIsGrouping(isGrouping);
    }

    public void setIsRowEditableMapping(String value)
    {
        _isRowEditableMapping = value;
    }

    public void setItemClickTimeout(int timeout) {
        // The timeout applies only to a SingleEventListener; any other listener ignores it.
        if(_itemClick instanceof SingleEventListener) {
            ((SingleEventListener) _itemClick).setTimeout(timeout);
        }
    }

    public void setKeyboardAlwaysVisible(boolean keyboardAlwaysVisible)
    {
        _keyboardAlwaysVisible = keyboardAlwaysVisible;
    }

    @Override
    public void setKeyboardVisibility(boolean visible)
    {
        // Only keyboards styled ALWAYS_VISIBLE or HIDDEN that sit in the bottom panel are toggled
        // here; others are left alone.
        if(_keyboard != null && (_keyboard.getKeyboardStyle().equals(KeyboardStyle.ALWAYS_VISIBLE) || _keyboard.getKeyboardStyle().equals(KeyboardStyle.HIDDEN))) {
            View keyboardParent = (View) _keyboard.getParent();

            if(keyboardParent != null && keyboardParent == _bottomPanel) {
                _keyboard.setVisible(visible);
                // The search view's own keyboard is shown only while the built-in one is hidden.
                _searchView.showKeyboard(!visible);
                // Padding follows the keyboard's actual state after the change, not the requested
                // one.
                setupListViewBottomPadding(_keyboard.isVisible());
            }
        }
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        // Margins are applied only when the resulting params support them. setMargin alone takes
        // effect on the next call here.
        ViewGroup.LayoutParams params1 = this.setupLayoutParams(params);
        if(this._margin != null && params1 instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params1;
            marginParams.setMargins(this._margin.getLeft(), this._margin.getTop(), this._margin.getRight(), this._margin.getBottom());
        }

        super.setLayoutParams(params1);
    }

    public void setListStyle(Integer listStyle) { _listStyle = listStyle; }

    @Override
    public void setMargin(OffsetValue margin) {
        _margin = margin;
    }

    @Override
    public void setMinHeight(Unit minHeight) {
        this._minHeight = minHeight;
        // The value is in dip and is scaled to pixels. A null unit throws.
        this.setMinimumHeight(DisplayMeasure.getInstance().scaleDipLength(this._minHeight.getLength()));
    }

    @Override
    public void setMinItemCount(Integer minItemCount) {
        _minItemCountForQuickSearchDisplay = minItemCount;
    }

    @Override
    public void setMinWidth(Unit minWidth) {
        this._minWidth = minWidth;
        // The value is in dip and is scaled to pixels. A null unit throws.
        this.setMinimumWidth(DisplayMeasure.getInstance().scaleDipLength(this._minWidth.getLength()));
    }

    /**
     * Enabling check boxes clears fast-click disabling. Disabling them does not restore it.
     */
    public void setMultiChoiceCheckBoxEnabled(boolean isEnable) {
        _multiChoiceCheckBoxEnabled = isEnable;
        if(isEnable) {
            _disableFastClicking = false;
        }

        // The value is also stored so it is available when an adapter appears later.
        if(null != _adapter) {
            _adapter.setMultiChoiceCheckBoxEnabled(isEnable);
        }
    }

    public void setNameColumnWidthInColumnPresentation(Integer width) {
        this._nameColumnWidthInColumnPresentation = width;
    }

    public void setOnAfterDataSourceLoaded(OnAfterDataSourceLoaded afterDataSourceLoaded) {
        _afterDataSourceLoaded = afterDataSourceLoaded;
    }

    public void setOnApplyFilter(OnApplyFilter applyFilter) {
        _applyFilter = applyFilter;
    }

    public void setOnCheckBoxValueChanged(OnEditableColumnValueChanged onCheckBoxValueChanged) {
        // Needs the adapter to exist already.
        _adapter.setOnCheckBoxValueChanged(onCheckBoxValueChanged);
    }

    public void setOnCreateCustomAdapter(OnCreateCustomAdapter createCustomAdapter) {
        _createCustomAdapter = createCustomAdapter;
    }

    @Override
    public void setOnEnabledChanged(OnEnabledChanged enabledChanged) {
        this._enabledChanged = enabledChanged;
    }

    @Override
    public void setOnFilterChanged(OnFilterChanged onFilterChanged) {
        _onFilterChanged = onFilterChanged;
    }

    public void setOnFiltered(OnFiltered filtered) {
        _filtered = filtered;
    }

    public void setOnFoundedItem(OnFoundedItem foundedItem) {
        _foundedItem = foundedItem;
    }

    public void setOnImageClicked(View.OnClickListener onImageClicked) {
        _onImageClicked = onImageClicked;
    }

    public void setOnImageColumnClicked(View.OnClickListener onImageColummClicked) {
        this._onImageColumnClicked = onImageColummClicked;

        if(_adapter != null) {
            _adapter.setOnImageColumnClicked(onImageColummClicked);
        }
    }

    public void setOnItemActionButtonClicked(OnItemClicked itemClicked) {
        _itemActionButtonClicked = itemClicked;
    }

    public void setOnItemClicked(OnItemClicked itemClicked) {
        _itemClicked = itemClicked;
    }

    public void setOnLongItemClicked(OnItemClicked itemClicked) {
        _itemLongClicked = itemClicked;
    }

    public void setOnMenuStateChangeListener(OnMenuStateChangeListener mOnMenuStateChangeListener) {
        this._onMenuStateChangeListener = mOnMenuStateChangeListener;
    }

    public void setOnOpenOrderMode(OnOpenOrderMode onOpenOrderMode)
    {
        _onOpenOrderMode = onOpenOrderMode;
    }

    public void setOnRefresh(OnRefresh refresh) {
        _refresh = refresh;
    }

    public void setOnSaveClicked(OnSaveClicked onSaveClicked)
    {
        _onSaveClicked = onSaveClicked;
    }

    public void setOnScannedCode(OnScannedCode scannedCode) {
        _scannedCode = scannedCode;
    }

    public void setOnSectionActionButtonClicked(OnItemClicked itemClicked) {
        _sectionActionButtonClicked = itemClicked;
    }

    public void setOnSelectedChanged(OnSelectedChanged selectedChanged) {
        _selectedChanged = selectedChanged;
    }

    @Override
    public void setOnServerRuleCheck(OnServerRuleCheck serverRuleCheck) {
        this._serverRuleCheck = serverRuleCheck;
    }

    public void setOnSorted(OnSorted sorted) {
        _sorted = sorted;
    }

    public void setOnSwipeListener(OnSwipeListener mOnSwipeListener) {
        this._onSwipeListener = mOnSwipeListener;
    }

    public void setOnTriStateButtonValueChanged(OnEditableColumnValueChanged onTriStateButtonValueChanged) {
        // Needs the adapter to exist already.
        _adapter.setOnTriStateButtonValueChanged(onTriStateButtonValueChanged);
    }

    @Override
    public void setOnVisibleChanged(OnVisibleChanged visibleChanged) {
        _visibleChanged = visibleChanged;
    }

    public void setOverGroupBy(String mapping) {
        _overGroupBy = mapping;

        if(_adapter != null) {
            _adapter.setOverGroupBy(mapping);
        }
    }

    public void setPresentation(PresentationType presentation) {
        _presentation = presentation;
        // The row selector is hidden in Column presentation and shown for any other.
        _showSelector = _presentation != PresentationType.Column;
    }

    public void setRowStyleMapping(String rowStyleMapping) {
        _rowStyleMapping = rowStyleMapping;
    }

    public void setScannedCodeFound(OnScannedCodeFound scannedCodeFound) {
        _scannedCodeFound = scannedCodeFound;
    }

    public void setScannedCodeNotFound(OnScannedCodeNotFound scannedCodeNotFound) {
        _scannedCodeNotFound = scannedCodeNotFound;
    }

    public void setSearchAsBarcodeScan(boolean searchAsBarcodeScan) {
        _searchAsBarcodeScan = searchAsBarcodeScan;
        // The action button separator follows the barcode search mode.
        this.setShowActionButtonSeparator(_searchAsBarcodeScan);
    }

    public void setSearchPanelAlwaysVisible(boolean value){
        _searchPanelAlwaysVisible = value;
    }

    public void setSectionActionButtonBinaryDataId(int actionButtonBinaryDataId) {
        _sectionActionButtonBinaryDataId = actionButtonBinaryDataId;
    }

    /**
     * Disabled passes -1 to the adapter. Enabled passes the stored id, which is null if
     * setSectionActionButtonBinaryDataId was never called. With no adapter, only the flag is
     * stored.
     */
    public void setSectionActionButtonEnabled(boolean isEnable) {
        _sectionActionButtonEnabled = isEnable;

        if(null != _adapter) {
            Integer actionButtonBinaryDataId = -1;

            if(_sectionActionButtonEnabled){
                actionButtonBinaryDataId = _sectionActionButtonBinaryDataId;
            }

            _adapter.setSectionActionButtonBinaryDataId(actionButtonBinaryDataId);
        }
    }

    public void setSelectFirstItemIfOnlyOne(boolean value)
    {
        _selectFirstItemIfOnlyOne = value;
    }

    /**
     * The local selection is cleared before copying, so a null list throws with the selection
     * already emptied. The data source must be set.
     */
    public void setSelectedObjectList(List<Object> list) throws Exception {
        _selectedObjectList.clear();
        _selectedObjectList.addAll(list);
        _dataSource.setSelectedSingleKeyValues(list);
    }

    public void setSelectedObjectList(ArrayList<Object> list) throws Exception {
        // The cast picks the List overload; without it this method would call itself without end.
        this.setSelectedObjectList((List)list);
    }

    public void setSelection(int position) {
        _listView.setSelection(position);
    }

    public void setShowActionButtonSeparator(boolean showActionButtonSeparator) {
        _showActionButtonSeparator = showActionButtonSeparator;
        // Also records this as the last visible state of the separator.
        _actionButtonSeparatorWasVisible = showActionButtonSeparator;

        if(_adapter != null) {
            _adapter.setShowActionButtonSeparator(showActionButtonSeparator);
        }
    }

    public void setShowBarcodeScanner(boolean showBarcodeScanner) {
        _showBarcodeScanner = showBarcodeScanner;
        // The scanner menu item is updated before scan-data handling is set up for the new value.
        updateScannerMenuItem();
        handleEventOnScanData();
    }

    /**
     * Turns off the list's built-in fast scroll before showing its own scroller, so the two are
     * not active together.
     */
    public void setShowFastScroller(boolean showFastScroller) {
        _showFastScroller = showFastScroller;

        if(_showFastScroller && _listView.isFastScrollEnabled()){
            _listView.setFastScrollEnabled(false);
        }

        _listView.showFastScroller(showFastScroller);

        if(_adapter != null) {
            _adapter.setFastScrollerIsShown(showFastScroller);
        }
    }

    public void setShowListButtonsOnTheSectionTop(boolean showListButtonsOnTheSectionTop) {
        _showListButtonsOnTheSectionTop = showListButtonsOnTheSectionTop;
    }

    public void setShowReorderButton(boolean showReorderButton) {
        _showReorderButton = showReorderButton;
    }

    public void setSkipSetCheckboxFormRestriction(boolean skip)
    {
        if(_adapter != null) {
            _adapter.setSkipSetCheckboxFormRestriction(skip);
        }
    }

    public void setSlaveActionButtonBinaryDataId(Integer slaveActionButtonBinaryDataId) {
        _slaveActionButtonBinaryDataId = slaveActionButtonBinaryDataId;
    }

    /**
     * The flag is cleared so the sort run here does not fire the sorted callback; only later sorts
     * notify.
     */
    public void setSortCriteria(SortCriteria sortCriteria) throws Exception {
        _canNotifyOnSorted = false;

        boolean isGrouping;

        // A null criteria resets to no mapping, ascending and no grouping. sortDataSource then
        // does nothing, so the flag stays false.
        if(sortCriteria != null) {
            _sortFieldMapping = sortCriteria.getMapping();
            SortDirection sortDir = sortCriteria.getSortDirection();
            _sortDirection = sortDir;
            isGrouping = sortCriteria.getIsGrouping();
        }
        else {
            _sortFieldMapping = null;
            _sortDirection = SortDirection.Ascending;
            isGrouping = false;
        }

        // The filter view gets the new sort state before sorting and refreshes after it, so it
        // shows what the data now holds.
        if(_filterView != null) {
            _filterView.setSortMapping(_sortFieldMapping);
            _filterView.setSortDirection(_sortDirection);
            _filterView.setGrouping(isGrouping);
        }

        sort();

        if(_filterView != null) {
            _filterView.refreshSort();
        }
    }

    public void setTechnicalRowMapping(String value)
    {
        _technicalRowMapping = value;
    }

    @Override
    public void setTitle(String title) {
        setHeaderText(title);
    }

    /**
     * Passes the current params through setLayoutParams again so the change can take effect.
     * Before the view has params, the weight is only stored.
     */
    public void setWeight(float weight) {
        _weight = weight;

        ViewGroup.LayoutParams params = getLayoutParams();

        if(params != null) {
            setLayoutParams(params);
        }
    }

    /**
     * Adds the keyboard height to this view's bottom padding, e.g. padding 8 plus height 200 gives
     * 208. When visible is true, _keyboard must be set.
     */
    public void setupListViewBottomPadding(boolean visible) {
        int bottomPadding = getPaddingBottom();
        if(visible) {
            bottomPadding += _keyboard.getKeyboardHeightConst();
        }
        _listView.setBottomPadding(bottomPadding);
    }

    public void showHeader(boolean value) {
        _header.setVisibility(value ? View.VISIBLE : View.GONE);
    }

    /**
     * Makes the list visible and re-adds the header and footer views whenever their child counts
     * differ from the list's counts.
     */
    public void showList() {
        // re-attach header and footer views when their count differs from the list's
        boolean processHeader = false;

        if(_headerView.getChildCount() != this.getHeaderViewCount()) {
            processHeader = true;
        }

        boolean processFooter = false;
        if(_footerView.getChildCount() != this.getFooterViewCount()) {
            processFooter = true;
        }

        // The empty view is cleared only when the list was hidden or headers or footers need
        // adding. The redraw below runs every time.
        if (_listView.getVisibility() != View.VISIBLE || processHeader || processFooter){
            _emptyViewLayout.removeAllViews();

            if(processHeader) {
                for (View item : _headerList) {
                    _headerView.addView(item);
                }
            }

            if(processFooter) {
                for (View item : _footerList) {
                    _footerView.addView(item);
                }
            }

            _listView.setVisibility(View.VISIBLE);
            _emptyViewLayout.setVisibility(View.GONE);

        }

        if(getVisibility() != VISIBLE){
            setVisibility(VISIBLE);
        }

        _listView.invalidateViews();
    }

    public void sort() throws Exception {
        // Uses the stored mapping and direction, so it does nothing until a mapping is set.
        sortDataSource(_sortFieldMapping, _sortDirection);
    }

    /**
     * A null mapping does nothing: no sort, no callback, and the flag and last selected position
     * stay as they are.
     */
    public void sortDataSource(String fieldMapping, SortDirection direction) throws Exception {
        if(fieldMapping != null) {
            this.sort(fieldMapping, direction);
            if(_canNotifyOnSorted && _sorted != null) {
                _sorted.sorted();
            }

            // Set after the check, so the first sort after setSortCriteria stays silent and later
            // ones notify.
            _canNotifyOnSorted = true;
            // Row positions change after a sort, so the remembered selection is dropped.
            _lastSelectedPosition = -1;
        }
    }

    @Override
    public void updateActionBarInfo() {
        // Errors are passed to the exception handler so they do not escape the action bar update.
        try {
            if(this._updateActionBarTitle) {
                this.updateActionBarTitle();
            }

            updateHeaderDetails();
        } catch (Exception exc) {
            ExceptionHandler.handleException(exc);
        }
    }

    @Override
    public void updateAvailableFilters() {
        if(_filterView != null) {
            _filterView.updateFilterItems(_columns);
        }
    }
}
