package zallatia.controls.multirowlist;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.IActionBarUpdate;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.IControlContainer;
import zallatia.common.IMargin;
import zallatia.common.OnBackButtonPressed;
import zallatia.common.OnScanData;
import zallatia.common.OnSearchButtonPressed;
import zallatia.common.bitmap.BitmapManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlState;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;
import zallatia.common.validation.IBindingSupport;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.EmptyView;
import zallatia.controls.Header;
import zallatia.controls.IColumnsComponent;
import zallatia.controls.IListViewControl;
import zallatia.controls.IMenuSupport;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.ShadowPanel;
import zallatia.controls.columns.CheckableTextColumn;
import zallatia.controls.keyboard.KeyboardSupport;
import zallatia.controls.list.IListView;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.filter.FilterBottomBar;
import zallatia.controls.multirowlist.filter.FilterView;
import zallatia.controls.multirowlist.filter.SecretSearchView;
import zallatia.controls.ordercontrol.OrderListView;
import zallatia.controls.textbox.FakeTextBox;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.controls.wizard.OnSaveClicked;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;
import zallatia.datasource.IDataSourceComponent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MultiRowList extends LinearLayout implements IBindingSupport, IControl, IMenuSupport, IControlContainer, IColumnsComponent, IListViewControl, IMargin, IListWithQuickSearch, IActionBarUpdate, IListWithQuickFilter, IDataSourceComponent, KeyboardSupport {
    //region Constants
    private static final int EMPTY_VIEW_PADDING = DisplayMeasure.getInstance().scalePixelLength(15);
    private static final int HEADER_HEIGHT = DisplayMeasure.getInstance().scalePixelLength(25);
    /**
     * Resolved once when the class loads. A language change afterwards is not reflected in this
     * name.
     */
    private static final String SCANNER_NAME = Dictionary.getInstance().translate("0229690a-92d2-4f1f-aebf-52173e448f83", "Skanuj kod", ContextType.UserMessage);
    private static final int MARKED_ITEM_PANEL_PADDING = DisplayMeasure.getInstance().scalePixelLength(6);
    //endregion

    //region Variables
    private ShadowPanel _bottomPanel;
    private RowPanel _markedItemPanel;
    private DataTableAdapter _adapter;
    private View _emptyView;
    private PresentationType _presentation;
    private int _lastSelectedPosition;
    private LinearLayout _additionalContentView;
    private IDataSource _dataSource;
    private boolean _showBarcodeScanner;
    private boolean _useOutsideScaner;

    private OnScanData _onScanData;
    private final List<IColumnInfo> _columns;
    private final HashSet<IColumnInfo> _scannerColumns;
    //scaner item
    private MenuItem _scannerItem;
    private final List<MenuItem> _filterMenuItems;
    private final List<MenuItem> _menuItems;

    private LinearLayout _headerView;
    private LinearLayout _footerView;
    private LinearLayout _additionalBottomPanel;
    private OnBackButtonPressed _backButtonPressed;
    private OnSearchButtonPressed _searchButtonPressed;

    private FakeTextBox _fakeTextBox;
    private OnTextChanged _fakeTextBoxTextChanged;

    private List<Integer> _markedItemIdList;
    private int _markedItemSize;

    private List<String> _excludedMappings;

    private OnSaveClicked _onSaveClicked;
    private OnOpenOrderMode _onOpenOrderMode;

    private final OrderListView.DropListener _orderListDrop;
    private IControl.OnEnabledChanged _enabledChanged;
    private boolean _keyboardAlwaysVisible;
    private boolean _isAdditionalBootomPanel;
    private boolean _showListButtons;
    private boolean _showReorderButton;

    private final FrameLayout _mainLayout;
    private IListView _listView;
    private Header _header;
    private FilterBottomBar _filterBottomBar;
    private FilterView _filterView;
    private TouchSlidingDrawer _slidingDrawer;
    private LinearLayout _emptyViewLayout;
    private SecretSearchView _ssv;
    //endregion

    //region private methods
    private void initialize(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        // A weight of 1 lets the main area take all height left between the header and the bottom
        // bars.
        _mainLayout.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));

        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.List, 1);
        Integer backgroundColor = (Integer) controlStyle.getProperty(PropertyType.BackgroundColor, ControlState.Normal);
        _listView.setBackgroundColor(backgroundColor);
        // The cache hint matches the background so scrolling does not draw with a different
        // colour.
        _listView.setCacheColorHint(backgroundColor);
        _listView.setDivider(null);
        _listView.setDividerHeight(0);

        // A state set with no entries matches every state, so the list itself never draws a
        // pressed or focused highlight.
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        _listView.setSelector(selector);

        _listView.setFastScrollEnabled(true);

        _headerView = new LinearLayout(context);
        _headerView.setOrientation(LinearLayout.VERTICAL);
        _headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        _listView.addHeaderView(_headerView);

        _footerView = new LinearLayout(context);
        _footerView.setOrientation(LinearLayout.VERTICAL);
        _footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        _listView.addFooterView(_footerView);

        _additionalBottomPanel = new LinearLayout(context);
        _additionalBottomPanel.setOrientation(LinearLayout.VERTICAL);
        _additionalBottomPanel.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        _additionalBottomPanel.setVisibility(View.GONE);

        // Needs _emptyView and _emptyViewLayout to exist already. The handle padding is applied
        // only if the empty layout is visible at this point.
        initializeEmptyView();
        handleSlidingDrawerDimensionChanged();

        _scannerItem = new MenuItem(getContext());
        _scannerItem.setName(SCANNER_NAME);
        _scannerItem.setImage(BitmapManager.getInstance().getResourceDrawable(R.drawable.hard_czytnik));
        _scannerItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    handleBarcodeScannerClicked();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            }
        });

        // Filter items go to the front of the menu. This must run once, or the items are added
        // again.
        _filterMenuItems.add(_scannerItem);
        _menuItems.addAll(0, _filterMenuItems);

        _slidingDrawer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.BOTTOM));

        _slidingDrawer.setOnTouchSlidingDrawerListener(new TouchSlidingDrawer.OnTouchSlidingDrawerListener() {
            @Override
            public void onTouchSlidingDrawerOpened(TouchSlidingDrawer slidingDrawer) {
            }

            @Override
            public void onTouchSlidingDrawerBeforeOpen(TouchSlidingDrawer slidingDrawer) {
                // onOpenView is skipped when the drawer is already open.
                if (_filterView != null && !_slidingDrawer.isOpen()) {
                    _filterView.onOpenView();
                }

                // Quick search is disabled while the drawer is open and is restored in
                // onTouchSlidingDrawerClosed.
                if (_filterBottomBar != null) {
                    _filterBottomBar.setQuickSearchFilterEnabled(false);
                }

                if (_isAdditionalBootomPanel) {
                    _additionalBottomPanel.setVisibility(View.GONE);
                }
            }

            // Filters are applied on every close, before quick search is re-enabled.
            @Override
            public void onTouchSlidingDrawerClosed(TouchSlidingDrawer slidingDrawer) throws Exception {
                handleApplyFilters();

                if (_filterBottomBar != null) {
                    _filterBottomBar.setQuickSearchFilterEnabled(true);
                }

                if (_isAdditionalBootomPanel) {
                    _additionalBottomPanel.setVisibility(View.VISIBLE);
                }
            }
        });

        // Hidden input target for editing the selected cell. The decimal and natural flags are
        // only defaults. enableEditable and enableFakeTextBox overwrite them from the selected
        // row.
        _fakeTextBox = new FakeTextBox(getContext());
        _fakeTextBox.setVisibility(View.GONE);
        _fakeTextBox.setIsDecimal(true);
        _fakeTextBox.setOnlyNatural(true);

        _bottomPanel = this.createBottomPanel(context);
        _markedItemPanel = this.createMarkedItemPanel(context);
        _bottomPanel.addView(_markedItemPanel);

        this.initializeHardwareButtons();

        // FrameLayout draws later children on top, so the bottom panel covers the drawer and the
        // drawer covers the list and empty view. Keep this order.
        _mainLayout.addView((View) _listView);
        _mainLayout.addView(_emptyViewLayout);
        _mainLayout.addView(_fakeTextBox);
        _mainLayout.addView(_slidingDrawer);
        _mainLayout.addView(_bottomPanel);

        // Vertical stacking order: header, weighted main area, optional bottom panel, filter bar.
        this.addView(_header);
        this.addView(_mainLayout);
        this.addView(_additionalBottomPanel);
        this.addView(_filterBottomBar);
    }

    private void initializeAdditionalContent() {
        Context context = getContext();
        _additionalContentView = new LinearLayout(context);
        // Leave room for the header when it is shown
        int topPadding = _header != null && _header.getVisibility() == View.VISIBLE ? HEADER_HEIGHT : 0;
        _additionalContentView.setPadding(0, topPadding, 0, 0);
        FrameLayout.LayoutParams additionalContentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        additionalContentParams.gravity = Gravity.TOP;
        _mainLayout.addView(_additionalContentView, additionalContentParams);
    }

    private Label createMarkedTextView(Context context) {
        Label markedTextView = new Label(context);
        markedTextView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        markedTextView.setPadding(MARKED_ITEM_PANEL_PADDING, 0, MARKED_ITEM_PANEL_PADDING, 0);
        markedTextView.setTextSize(12);
        markedTextView.setTypeface(1);
        markedTextView.setTextColor(CustomColor.LIST_MARKED_TEXT_COLOR);
        return markedTextView;
    }

    private void handleSlidingDrawerDimensionChanged() {
        if (_emptyViewLayout.getVisibility() == View.VISIBLE) {
            // Pushes the empty text below the drawer handle. For example, with a 40 px handle and
            // a 15 px scaled padding, the top padding is 55 and the bottom padding is 15. A hidden
            // empty layout keeps its old padding.
            int handlerHeight = this.getSlidingDrawerHeight();
            _emptyView.setPadding(0, EMPTY_VIEW_PADDING + handlerHeight, 0, EMPTY_VIEW_PADDING);
        }
    }

    private void initializeEmptyView() {
        _emptyView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
    }

    private void initializeOrderController() {
        _listView.setDropListener(_orderListDrop);
    }

    /**
     * A scan listener is registered only when the scanner is shown and at least one scanner column
     * exists. Otherwise the activity is told to stop listening.
     */
    private void handleEventOnScanData() {
        if (_showBarcodeScanner && !_scannerColumns.isEmpty()) {
            _onScanData = new OnScanData() {
                @Override
                public void scanData(String scannerData) throws Exception {
                    // The flag is true only for the duration of handleBarcodeScanned, which marks
                    // a scan that came from the external device.
                    _useOutsideScaner = true;
                    handleBarcodeScanned(scannerData, null);
                    _useOutsideScaner = false;
                }
            };
            // The context must implement IActivity. Any other context fails the cast.
            IActivity activity = (IActivity) this.getContext();
            activity.setOnScanData(_onScanData);
        } else {
            IActivity activity = (IActivity) this.getContext();
            activity.setListenningForScaner(false);
        }
    }

    /**
     * Row presentation asks the data source, while other presentations count columns. If that
     * gives nothing, shown list buttons with an unassigned button still count as content.
     */
    private boolean hasElements() {
        boolean hasElements;
        if (_presentation.equals(PresentationType.Row)) {
            hasElements = _dataSource.hasElements();
        } else {
            hasElements = !_columns.isEmpty();
        }

        if (!hasElements) {
            hasElements = _showListButtons && _adapter.isAnyUnassignedListButton();
        }
        return hasElements;
    }

    /**
     * Stops at the first ImageCollection column. An empty column list gives false.
     */
    private boolean hasImageCollectionColumn() {
        boolean value = false;
        Iterator<IColumnInfo> iterator = _columns.iterator();
        while (iterator.hasNext() && !value) {
            IColumnInfo next = iterator.next();
            if (next.getColumnType() == ColumnType.ImageCollection) {
                value = true;
            } else {
                value = false;
            }
        }
        return value;
    }

    /**
     * Also creates _emptyView as a side effect. The returned layout does not contain it yet.
     */
    private LinearLayout initEmptyView(Context context) {
        LinearLayout emptyViewLayout = new LinearLayout(context);
        emptyViewLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyViewLayout.setOrientation(LinearLayout.VERTICAL);
        _emptyView = new EmptyView(context);
        return emptyViewLayout;
    }

    private void initializeHardwareButtons() {
        IActivity activity = (IActivity) getContext();
        activity.setOnBackButtonPressed(_backButtonPressed);
        activity.setOnSearchButtonPressed(_searchButtonPressed);
    }

    //region Bottom Panel (MarkedItems)
    private void hideMarkedItemPanel() {
        _markedItemPanel.setVisibility(View.GONE);
        _adapter.setSelectedItemId(-1);
        _adapter.clearSelectedItemIds();
        _adapter.setMarkedItemId(-1);
        _adapter.notifyDataSetChanged();
        _markedItemSize = 0;
        _markedItemIdList = null;
    }

    private void handleElementFindSecretAction(MotionEvent event) {
        _ssv.getMotion(event);
    }

    /**
     * Handles a row tap. itemChanged is captured before _lastSelectedPosition is updated and is
     * used afterwards, so tapping the same row again keeps the text box content unless the
     * editable column mapping changed. Exceptions are reported here and never reach the list.
     */
    private void handleItemClick(int position, long id) {
        try {
            boolean editable = false;
            String selectedText = "";
            long selId = id;
            boolean itemChanged = _lastSelectedPosition != position;
            boolean editableColumnMappingChange = _adapter.didEditableColumnMappingChanged();

            // Tylko wiersz ID może zmieniać zaznaczenia !!!
            if (_presentation != PresentationType.Column) {
                // While the filter drawer is open, a tap only closes it and is not treated as a
                // row click.
                if (_slidingDrawer != null && _slidingDrawer.isOpen()) {
                    _slidingDrawer.setOpen(false, false);
                } else {
                    // Rows with a negative id skip the selection update, but the row-clicked event
                    // below still fires for them.
                    if (selId > -1) {
                        if (position != _lastSelectedPosition) {
                            invokeSelectedChanged();
                        }
                        _lastSelectedPosition = position;

                        editable = _adapter.isRowEditable(position, null);
                        selectedText = _adapter.getSelectedText();
                        Pair<Boolean, Integer> pair = _adapter.getSelectedRowDetails();
                        // Precision falls back to 0 when the adapter has no details for the
                        // selected row.
                        Integer precision = 0;
                        if (pair != null) {
                            precision = pair.second;
                        }
                        _fakeTextBox.setDigitPrecision(precision);
                    }
                    invokeRowClicked(position);
                    this.updateSelectedObjectCollection();
                }
            }

            // In Column presentation, editable stays false and the text stays empty, so a changed
            // item disables the text box.
            if (itemChanged || editableColumnMappingChange) {
                this.enableEditable(editable, selectedText);
            }

            if (_adapter.isEditableHighlighted()) {
                _fakeTextBox.selectAll();
            } else {
                CharSequence text = _fakeTextBox.getText();
                int len = text == null ? 0 : text.length();
                _fakeTextBox.setSelection(len);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Splits a semicolon-separated list, so "a;;b;" gives a, an empty string, and b, because split
     * drops trailing empty parts. A null name replaces the list with a new empty one.
     */
    private void findExcludedMappingCollection(String columnName) {
        _excludedMappings.clear();
        if (columnName != null) {
            String separator = ";";
            String[] strTemp = columnName.split(separator);

            List<String> fieldMappings = Arrays.asList(strTemp);
            for (String fieldMapping : fieldMappings) {
                _excludedMappings.add(fieldMapping);
            }
        } else {
            _excludedMappings = new ArrayList<String>();
        }
    }

    /**
     * Detaches the text listener first so that the setText calls below are not reported back into
     * the row as user edits. Unlike enableEditable, this clears the adapter's edit text instead of
     * attaching the box.
     */
    private void enableFakeTextBox(int position, boolean editable) throws Exception {
        _fakeTextBox.setOnTextChanged(null);
        Pair<Boolean, Integer> pair = _adapter.getSelectedRowDetails();

        if (pair != null) {
            boolean columnIsDecimal = pair.first;
            Integer decimalPrecision = pair.second;
            _fakeTextBox.setDigitPrecision(decimalPrecision);
            _fakeTextBox.setIsDecimal(columnIsDecimal);
        }

        boolean controlEditable = _adapter.isControlEditable(position, null, _fakeTextBox);
        _fakeTextBox.setEnabled(editable && controlEditable);
        _fakeTextBox.invokeFocusChanged(editable && controlEditable);

        String tmpSelectedText = _adapter.getSelectedText();
        _fakeTextBox.setText(tmpSelectedText);

        _adapter.setListEditText(null);

        // The keyboard follows the row's editable flag or the always-visible setting, even when
        // the control itself is not editable.
        this.setKeyboardVisibility(editable || _keyboardAlwaysVisible);
        if (editable && controlEditable) {
            _fakeTextBox.setOnTextChanged(_fakeTextBoxTextChanged);

            int len = tmpSelectedText == null ? 0 : tmpSelectedText.length();
            // Selects the whole value so the next keystroke replaces it.
            _fakeTextBox.setSelection(0, len);
        }
    }

    private String getFieldMapping(IColumnInfo columnInfo) {
        // CheckableTextBox columns are matched by their checkbox mapping, and the cast assumes
        // such a column is a CheckableTextColumn.
        return columnInfo.getColumnType() == ColumnType.CheckableTextBox ? ((CheckableTextColumn) columnInfo).getCheckBoxColumnMapping() : columnInfo.getFieldMapping();
    }

    /**
     * Matches on the first primary key column only, compared as an int, and searches filtered rows
     * only. Returns the first match, or null when there is no source, key, items or key column.
     */
    private DataRow getRowWithKey(Integer key) {
        DataRow row = null;

        if (_dataSource != null && key != null) {
            IData items = _dataSource.getItems();
            if (items != null) {
                List<String> keyColumns = _dataSource.getPrimaryKeys();
                if (!keyColumns.isEmpty()) {
                    String keyColumnName = keyColumns.get(0);
                    DataRowCollection dataRowCollection = items.getData().getRows();
                    int keyColumnIndex = dataRowCollection.getColumnIndex(keyColumnName);

                    Iterator<DataRow> iterator = dataRowCollection.filteredIterator().iterator();
                    while (row == null && iterator.hasNext()) {
                        DataRow dataRow = iterator.next();
                        Integer itemKey = dataRow.getValueAsInt(keyColumnIndex);
                        if (itemKey != null && itemKey.equals(key)) {
                            row = dataRow;
                        }
                    }
                }
            }
        }

        return row;
    }

    /**
     * Same order as enableFakeTextBox: the listener is detached, then the text is set, then the
     * listener is reattached only when both flags allow editing. At the end the adapter is given
     * the box for in-place editing.
     */
    private void enableEditable(boolean editable, String text) throws Exception {
        _fakeTextBox.setOnTextChanged(null);
        Pair<Boolean, Integer> pair = _adapter.getSelectedRowDetails();

        if (pair != null) {
            boolean columnIsDecimal = pair.first;
            Integer decimalPrecision = pair.second;
            _fakeTextBox.setDigitPrecision(decimalPrecision);
            _fakeTextBox.setIsDecimal(columnIsDecimal);
        }

        _fakeTextBox.setText(text);
        boolean controlEditable = _adapter.isCurrentRowControlEditable(null, _fakeTextBox);

        controlEditable = editable && controlEditable;
        _fakeTextBox.invokeFocusChanged(controlEditable);

        _fakeTextBox.setEnabled(controlEditable);
        this.setKeyboardVisibility(editable || _keyboardAlwaysVisible);

        if (controlEditable) {
            _fakeTextBox.setOnTextChanged(_fakeTextBoxTextChanged);

            int len = text == null ? 0 : text.length();
            _fakeTextBox.setSelection(0, len);
        }

        _adapter.setListEditText(_fakeTextBox);
    }

    //endregion

    //region key handlers
    private void handleSaveClick() throws Exception {
        _listView.setOrderingEnabled(false);
        _dataSource.clearOrder();
        this.updateActionBarButtonsVisibility(false);
        this.hideSortFilterMenu(false);

        if (_onSaveClicked != null) {
            _onSaveClicked.saveClicked();
        }

        // Order-mode callbacks fire only when the reorder button is shown.
        if (_showReorderButton && _onOpenOrderMode != null) {
            _onOpenOrderMode.orderModeClosed();
        }
    }

    private void handleCancelClick() throws Exception {
        _listView.setOrderingEnabled(false);
        _dataSource.restoreOrder();
        this.updateActionBarButtonsVisibility(false);
        this.hideSortFilterMenu(false);
        this.refreshAdapter();

        if (_showReorderButton && _onOpenOrderMode != null) {
            _onOpenOrderMode.orderModeCanceled();
        }
    }

    /**
     * The view state changes before the listener is told. A listener exception is reported, not
     * rethrown.
     */
    private void enable(boolean enable) {
        //invoke parent method
        super.setEnabled(enable);

        //invoke registered method
        try {
            if (_enabledChanged != null)
                _enabledChanged.enabledChanged(enable);
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }

    }
    //endregion

    //endregion
}
