/*
 * Presents the rows of a data source as a scrollable grid for a table view. Row -1 is the header,
 * the first column is either frozen at index -1 or scrolls at index 0, and the remaining grid
 * columns map onto the unfrozen column list. On every refresh, _displayRows is rebuilt from the
 * base adapter's _factory. Each cell then gets a view type and is created by a TableCellCreator,
 * and it is filled through this class's overrides of the DataTableAdapter fill methods. Cell
 * listeners send clicks, long clicks and editor callbacks (text, checkbox, list choice, date) to
 * the last selected cell, and the new values are written into its DataRow. Filter and sort state
 * lives in _filterMap and the _sortActive fields: it is seeded from the data source at
 * construction, changed by header clicks and the column details dialog, and pushed back to the
 * data source before each refresh.
 */
package zallatia.controls.table.adapter;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.ElementDescription;
import zallatia.common.FieldType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.SortManager;
import zallatia.common.SortSpecification;
import zallatia.common.ValueFormatter;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.ColorFormulaService;
import zallatia.controls.BackgroundFactory;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.R;
import zallatia.controls.binaryedit.IBinaryFileCollection;
import zallatia.controls.columns.ChooseFromTheListColumn;
import zallatia.controls.datetime.factory.OnDateTimeChanged;
import zallatia.controls.dialog.OnClickListener;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.multirowlist.adapter.DisplayItems;
import zallatia.controls.multirowlist.adapter.rowitemscreator.RowItemsFactory;
import zallatia.controls.multirowlist.rowcreator.RowCreator;
import zallatia.controls.planner.PlannerViewSettings;
import zallatia.controls.radiobuttons.OnCheckedChangeListener;
import zallatia.controls.settings.SectionSettings;
import zallatia.controls.table.ColumnDetailsDialog;
import zallatia.controls.table.IOnDataSetChanged;
import zallatia.controls.table.TableHeaderItem;
import zallatia.controls.table.TableViewSettings;
import zallatia.controls.table.cell.CheckBoxCell;
import zallatia.controls.table.cell.ChooseFromTheListCell;
import zallatia.controls.table.cell.DateTimeCell;
import zallatia.controls.table.cell.ImageCollectionCell;
import zallatia.controls.table.cell.OnFillTableCell;
import zallatia.controls.table.cell.TableCell;
import zallatia.controls.table.cell.TableCellCreator;
import zallatia.controls.table.cell.TableCellCreatorParameters;
import zallatia.controls.table.cell.TextCell;
import zallatia.controls.textbox.OnTextChanged;
import zallatia.data.DataRow;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.DataSource;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Grid index rules used throughout: when _firstColumnFrozen is true, grid column -1 is the first
 * column and grid column N is unfrozenColumns[N]. When it is false, grid column -1 becomes a
 * zero-width filler, column 0 is the first column, and column N maps to unfrozenColumns[N-1].
 */
public class TableViewAdapter extends DataTableAdapter implements TableAdapter {
    /**
     * Whether the selected TextCell shows its text highlighted. It is set true on the first click
     * into a cell, flipped by repeated clicks on the same cell, cleared when text is typed, and
     * pushed to every TextCell during fill.
     */
    private boolean _hightlightSelectedText;

    /**
     * Column read from each DataRow by setFirstColumnBackgroundFromFormula. When it holds a value,
     * that colour takes precedence over the row-background mapping used by
     * setupFrozenColumnBackgroundColor.
     */
    private static final String BACKGROUND_COLOR_COLUMN_MAPPING = "BackgroundColor";
    /**
     * Resource ids used as keys so that several values can be attached to one cell view;
     * setupPositionsTag stamps them onto cells and the click handlers read them back.
     */
    public static final int ColumnIndexTagKey = R.id.columnIndex;
    public static final int ColumnInfoTagKey = R.id.columnInfo;
    public static final int RowIdTagKey = R.id.rowId;
    /**
     * Holds the colour last applied to a first-column layout, so that background drawables are
     * rebuilt only when the colour differs from the cached one.
     */
    private static final int LayoutBackgroundColorTagKey = R.id.layoutBackgroundColor;

    /**
     * Flat list of what the grid shows. Grid row index equals the index in this list, and the list
     * is cleared and refilled by refreshDisplayRows.
     */
    protected final DisplayItems _displayRows = new DisplayItems();

    /**
     * Raised when the first column's frozen or expanded state actually changes. The owner reads it
     * through hasRecalculateWidth and resets it with clearRecalculateWidth.
     */
    protected boolean _recalculateWidth;
    /**
     * When true, notifyDataSetChanged does nothing at all: display rows are not rebuilt, the base
     * class is not notified, and the delayed refresh stays pending.
     */
    protected boolean _disableRefreshAdapter;

    /**
     * Returns false (not consumed) only when handleCellLongClick throws; the exception goes to the
     * shared handler instead of crashing the UI thread.
     */
    private final View.OnLongClickListener _cellLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            try {
                result = handleCellLongClick(v);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            return result;
        }
    };

    /**
     * Optional hook. It is called before a cell is filled, after the selection state of each data
     * cell is known, and for each header cell.
     */
    protected OnFillTableCell _onFillTableCell;

    /**
     * Active filters keyed by field mapping, each holding its operations and values. Headers test
     * containsKey on this map to show the filtered marker, and the map is handed as a whole to the
     * data source.
     */
    private final Map<String, Map<FilterOperation, FilterValue>> _filterMap = new LinkedHashMap<>();

    /**
     * Handler bound to the looper of the thread that constructs the adapter; used only to post and
     * cancel the delayed refresh.
     */
    private final Handler _handler = new Handler();
    /**
     * Locale-dependent parser for integer cells, so the grouping and decimal symbols follow the
     * device locale.
     */
    private final NumberFormat _numberFormater = NumberFormat.getInstance();
    /**
     * Delay in milliseconds before a scheduled refresh runs.
     */
    private static final long TimerValue = 1000;

    private final IOnDataSetChanged _onDataSetChanged;

    private final TableCellCreator _cellCreator;

    /**
     * The first column starts frozen. Changing this state shifts every grid column index by one
     * (see getColumnCount and getUnfrozenColumnInfo).
     */
    protected boolean _firstColumnFrozen = true;
    protected boolean _isExpanded = true;
    /**
     * Passed to the factory on every refreshDisplayRows, so switching it off rebuilds rows without
     * re-sorting the data source.
     */
    protected boolean _sortDataSourceOnRefresh = true;

    /**
     * If the refresh throws, any further posted copy is removed so a failing refresh is not
     * repeated; the exception is then reported.
     */
    private final Runnable _runnable = new Runnable() {
        @Override
        public void run() {
            try {
                notifyDataSetChanged();
            } catch (Exception ex) {
                _handler.removeCallbacks(_runnable);
                ExceptionHandler.handleException(ex);
            }
        }
    };

    /**
     * The view of the cell being edited. Together with getLastSelectedItemId and
     * _lastSelectedColumnIndex, it is the target of every editor callback below.
     */
    private View _lastSelectedCell;
    private Integer _lastSelectedColumnIndex;

    protected final TableViewAdapterParameter _parameters;
    /**
     * Toggles between the expanded and collapsed first column and flags a width recalculation. If
     * a width-change listener is registered, that listener owns the relayout; otherwise the
     * adapter relayouts the table itself.
     */
    final View.OnClickListener _onExpandClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _isExpanded = !_isExpanded;
            _recalculateWidth = true;

            if (_mainColumnWidthChanged != null) {
                try {
                    _mainColumnWidthChanged.valueChanged();
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                }
            } else {
                _parameters.tableView.recalculateWidthsAndHeights();

                // The first visible row and column and the raw scroll offsets are captured before
                // the recycler is rebuilt, then restored afterwards, so toggling the column does
                // not jump the view back to the origin.
                int currentFirstRowIndex = _parameters.tableView.getFirstRow();
                int currentFirstColumnIndex = _parameters.tableView.getFirstColumn();
                int rawScrollX = _parameters.tableView.getRawScrollX();
                int rawScrollY = _parameters.tableView.getRawScrollY();

                _parameters.tableView.initializeRecycler();
                _parameters.tableView.invokeRelayout();
                _parameters.tableView.requestLayout();

                notifyDataSetChanged();

                _parameters.tableView.setupRawScrollPosition(rawScrollX, currentFirstColumnIndex, rawScrollY, currentFirstRowIndex);
            }
            // Runs on both paths, so on the local-relayout path the rows are rebuilt and the base
            // class notified twice.
            notifyDataSetChanged();
        }
    };
    /**
     * When true, first-column cells of data rows get view type 1, or a level-based type for items
     * of type 1000 and above, and are created with details on. When false, they get type 2.
     */
    private boolean _detailsOn = true;

    /**
     * Editor callbacks do not receive the cell. Each handler instead resolves the target from the
     * last selected row id and _lastSelectedCell.
     */
    private final OnCheckedChangeListener _checkedChanged = new OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(View buttonView, Boolean isChecked) throws Exception {
            handleCheckedChanged(isChecked);
        }
    };

    private final OnSelectedChanged _selectionChanged = new OnSelectedChanged() {
        @Override
        public void selectedChanged() throws Exception {
            handleSelectionChanged();
        }
    };

    private final OnDateTimeChanged _dateChanged = new OnDateTimeChanged() {
        @Override
        public void changed(Calendar dateTime) {
            try {
                handleDateChanged(dateTime);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    private final OnTextChanged _textCellTextChanged = new OnTextChanged() {
        @Override
        public void changed(String text) throws Exception {
            textChanged(text);
        }
    };

    /**
     * A full refresh follows each click so that the selection and highlight are redrawn on every
     * visible cell, not only the clicked one.
     */
    private final View.OnClickListener _cellClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleCellClick(v);
                notifyDataSetChanged();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };


    /**
     * -2 means no sorted column and -1 means the first column. Any other value is the column index
     * as set by setupSortColumnIndex, a header tag or the details dialog.
     */
    private int _sortActiveColumnIndex = -2;
    /**
     * Direction of the active sort. Unknown pairs with index -2 after a sort is cleared.
     */
    private SortDirection _sortActiveDirection = SortDirection.Unknown;

    private final View.OnClickListener _headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                handleHeaderClick(v);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };


    /**
     * Created lazily on the first header long click and then reused. Its filter map is seeded from
     * _filterMap only at creation.
     */
    private ColumnDetailsDialog _columnDetailsDialog;

    /**
     * Closing the column details dialog applies its filter and sort choices through
     * handleDetailsDialogClosed.
     */
    private OnClickListener _columnDetailsClosedListener = new OnClickListener() {
        @Override
        public boolean onClick(View view) throws Exception {
            handleDetailsDialogClosed();
            return true;
        }
    };

    private final View.OnLongClickListener _headerLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            try {
                result = handleHeaderLongClick(v);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            return result;
        }
    };

    /**
     * Builds the cell creator with all the cell listeners above. It then copies the data source's
     * filter and sort state and builds the first set of display rows, so the grid has content
     * before the first layout.
     */
    public TableViewAdapter(TableViewAdapterParameter parameters) throws Exception {
        super(parameters.dataTableAdapterParameter);
        _parameters = parameters;
        _onDataSetChanged = _parameters.onDataSetChanged;
        TableCellCreatorParameters creatorParameters = new TableCellCreatorParameters(parameters.context
                , _cellClickListener
                , _headerClickListener
                , _headerLongClickListener
                , _textCellTextChanged
                , _checkedChanged
                , _selectionChanged
                , _dateChanged
                , parameters.directory
                , parameters.onlyNewPhotoCanBeTaken
                , parameters.photoLimitDate
                , _cellLongClickListener
                , parameters.maximumFileSize
                , _parameters.isEditMode
                , _parameters.columnHeaderTextSize
                , _parameters.showHistoryPhotoButton
                , _parameters.checkBoxTwoStateOnlySwitch
                , parameters.dataTableAdapterParameter.displayWeekNumbers);

        // The zoom listeners are set on the parameters before createCellCreator runs, so the
        // creator receives them along with the constructor arguments.
        creatorParameters.zoomInOnClickListener = parameters.zoomInOnClickListener;
        creatorParameters.zoomOutOnClickListener = parameters.zoomOutOnClickListener;
        // Overridable, so subclasses can supply a different cell creator.
        _cellCreator = createCellCreator(creatorParameters);

        setupFilterAndSortCriteria();

        refreshDisplayRows();
    }

    @Override
    public void cancelDelayedRefresh() {
        // Drops a refresh posted by sheduleDelayedRefresh that has not yet run; a refresh already
        // running is unaffected.
        _handler.removeCallbacks(_runnable);
    }

    /**
     * Keeps only the filter whose key equals ignoreFilterColumn. For example, with filters on A, B
     * and C and "B" passed, only B remains; with null passed, all are removed. If the dialog
     * exists, its list is cleared and its map merged back, and any entry in it overwrites the kept
     * one. The result is then sent to the data source.
     */
    public void clearFilters(String ignoreFilterColumn) throws Exception {
        Iterator<String> iterator = _filterMap.keySet().iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            if (!next.equals(ignoreFilterColumn)) {
                iterator.remove();
            }
        }
        if (_columnDetailsDialog != null) {
            _columnDetailsDialog.getFilterList().handleClearFilters();
            Map<String, Map<FilterOperation, FilterValue>> newFilterMap = _columnDetailsDialog.getFilterMap();
            _filterMap.putAll(newFilterMap);
        }

        _parameters.dataSource.filterData(_filterMap, null);
    }

    /**
     * Requires the data source to be a DataSource, because of the cast. Default filters are
     * restored only if all of their keys were active before the clear; otherwise the table ends up
     * without them.
     */
    public void clearFiltersWithoutDefault() throws Exception {
        Map<String, Map<FilterOperation, FilterValue>> defaultFilter = ((DataSource) _parameters.dataSource).getDefaultFilterMap();
        boolean hasDefault = containDefault(_filterMap, defaultFilter);

        _filterMap.clear();

        if (_columnDetailsDialog != null) {
            _columnDetailsDialog.getFilterList().handleClearFilters();
            Map<String, Map<FilterOperation, FilterValue>> newFilterMap = _columnDetailsDialog.getFilterMap();
            _filterMap.putAll(newFilterMap);
        }

        if (hasDefault) {
            _filterMap.putAll(defaultFilter);
        }

        _parameters.dataSource.filterData(_filterMap, null);
    }

    /**
     * Called by the owner once it has applied new widths after hasRecalculateWidth reported true.
     */
    public void clearRecalculateWidth() {
        _recalculateWidth = false;
    }

    @Override
    public void clearSelection() {
        // Also forgets the selected cell view, so editor callbacks stop writing until a cell is
        // clicked again.
        super.clearSelection();
        _lastSelectedCell = null;
    }

    /**
     * Linear scan that returns the index of the first item whose id matches, or null when none
     * matches.
     */
    @Override
    public Integer findDisplayItemPositionById(int itemId) {
        Integer result = null;
        Iterator<DisplayItem> iterator = _displayRows.iterator();
        int position = 0;
        while (iterator.hasNext() && result == null) {
            DisplayItem item = iterator.next();
            int itemItemId = item.getItemId();
            if (itemId == itemItemId) {
                result = position;
            }
            position++;
        }
        return result;
    }

    /**
     * Counts the grid columns to the right of column -1. For example, with 4 unfrozen columns this
     * returns 4 when frozen, and 5 when not frozen, because the first column then occupies grid
     * column 0.
     */
    @Override
    public int getColumnCount() {
        int size = _parameters.unfrozenColumns.size();
        return (_firstColumnFrozen ? 0 : 1) + size;
    }

    /**
     * Counts only display items of type 1. Section, summary and other item types are excluded even
     * though they take grid rows.
     */
    public int getDataRowCount() {
        int count = 0;
        for (DisplayItem item : _displayRows) {
            if (item.getDisplayItemType() == 1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Row -1 is the header and uses the configured header height, or the default when none is set.
     * Items of type 5 or 0, which isSectionRow treats as section rows, get the section minimum
     * height; all other rows get the standard cell height.
     */
    @Override
    public int getHeight(int row) {
        int height;

        if (row == -1) {
            Integer defaultColumnHeaderHeight = _parameters.defaultColumnHeaderHeight;
            height = defaultColumnHeaderHeight == null ? TableViewSettings.HeaderCellHeight : defaultColumnHeaderHeight;
        } else {
            DisplayItem displayItem = _displayRows.get(row);
            height = displayItem.getDisplayItemType() == 5 || displayItem.getDisplayItemType() == 0 ? SectionSettings.MinimumHeight : TableViewSettings.CellHeight;
        }
        return height;
    }

    /**
     * Maps each cell to a view type so recycled views match their layout. 3 is a filler cell, 0 a
     * header, 4 a section row in the first column, and 1 or 2 a first-column cell. Data columns
     * get columnIndex + 8, shifted down by one when the first column is not frozen. Level items
     * (type ≥ 1000) in the first column get getColumnCount() + 8 + (type - 1000).
     */
    @Override
    public int getItemViewType(int rowIndex, int columnIndex) {
        boolean firstColumn = isFirstColumn(columnIndex);
        boolean sectionRow = isSectionRow(rowIndex);
        int result;
        // && binds tighter than ||: this matches column -1 when not frozen, or any non-first
        // column of a section row. Section rows therefore show one real cell in the first column
        // and fillers elsewhere.
        if (columnIndex == -1 && !_firstColumnFrozen || (!firstColumn && sectionRow)) {
            result = 3;
        } else if (rowIndex == -1) {
            result = 0;
        } else if (sectionRow) {
            result = 4;
        } else if (firstColumn) {
            if (_detailsOn) {
                DisplayItem displayItem = _displayRows.get(rowIndex);
                int displayItemType = displayItem.getDisplayItemType();
                if (displayItemType >= 1000) {
                    // Example with 3 unfrozen columns, frozen: data columns use types 8 to 10. An
                    // item of type 1002 gets 3 + 8 + 2 = 13.
                    result = getColumnCount() + 7 + 1 + (displayItemType - 1000);
                } else {
                    result = 1;
                }
            } else {
                result = 2;
            }
        } else {
            // Example: frozen, grid column 2 gives 2 + 8 = 10. Not frozen, grid column 2 gives 2 +
            // 8 - 1 = 9, because grid column 0 is the first column there.
            result = columnIndex + 7 + 1 - (_firstColumnFrozen ? 0 : 1);
        }
        return result;
    }

    public View getLastSelectedCell() {
        return _lastSelectedCell;
    }

    public Integer getLastSelectedColumnIndex() {
        return _lastSelectedColumnIndex;
    }

    public TableViewAdapterParameter getParameters() {
        return _parameters;
    }

    /**
     * Counts only items that carry a DataRow, so the result is the position among row-bearing
     * items rather than the raw display index. For example, in [section, A, B], B yields 1. It
     * returns -1 when the row is absent.
     */
    @Override
    public int getPosition(DataRow dataRow) {
        int counter = 0;
        int result = -1;

        Iterator<DisplayItem> iterator = _displayRows.iterator();
        boolean found = false;
        while (!found && iterator.hasNext()) {
            DisplayItem item = iterator.next();
            DataRow itemRow = item.getDataRow();
            if (itemRow != null) {
                found = itemRow.equals(dataRow);
                if (!found) {
                    counter++;
                } else {
                    result = counter;
                }
            }
        }
        return result;
    }

    @Override
    public int getRowCount() {
        return _displayRows.size();
    }

    /**
     * When frozen, the main column stays outside the scrolling area, so its width is taken off the
     * scrollable content width.
     */
    public int getTableContentWidthForScroll(int tableWidth) {
        int width = tableWidth;
        if (isFirstColumnFrozen()) {
            width -= TableViewSettings.MainColumnWidth;
        }
        return width;
    }

    @Override
    public RowItemsFactory.Type getType() {
        return _factory.getType();
    }

    /**
     * New views are built by cell kind; recycled views are reused as they are. Either way, the
     * content is refreshed by fillViewsWithData. On any exception, the failure is logged and an
     * empty LinearLayout is returned so the grid still gets a view.
     */
    @Override
    public View getView(int rowIndex, int columnIndex, View convertView, ViewGroup parent) {
        LinearLayout result;
        try {
            if (convertView == null) {
                int itemViewType = getItemViewType(rowIndex, columnIndex);
                boolean firstColumn = isFirstColumn(columnIndex);
                if ((!_firstColumnFrozen && columnIndex == -1) || itemViewType == 3) {
                    result = createFakeCell();
                } else if (rowIndex == -1) {
                    result = _cellCreator.createHeader(columnIndex);
                    // Header and section views are switched to software layers.
                    result.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                } else if (itemViewType == 5 && (columnIndex == -1)) {
                    result = _cellCreator.createSummaryCell(_parameters.summaryRowTitle);
                } else {
                    boolean detailOn;
                    if (firstColumn && _detailsOn) {
                        detailOn = true;
                    } else {
                        detailOn = false;
                    }
                    DisplayItem displayItem = _displayRows.get(rowIndex);
                    int displayItemType = displayItem.getDisplayItemType();
                    // Items of type -1 are passed to the creator as 999 (-1 + 1000). The creator
                    // therefore always receives a non-negative item type here, and these cells are
                    // disabled below so they cannot be selected.
                    if (displayItem.getDisplayItemType() == -1) {
                        displayItemType += 1000;
                    }

                    // The column is shifted so the creator always sees -1 for the first column and
                    // unfrozen list indices for the rest, whatever the frozen state.
                    result = _cellCreator.createCell(columnIndex - (_firstColumnFrozen ? 0 : 1), detailOn, displayItemType, displayItem);

                    if (itemViewType == 4) {
                        result.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    }

                    if (displayItem.getDisplayItemType() == -1) {
                        result.setClickable(false);
                        result.setEnabled(false);
                    }

                }
            } else {
                result = (LinearLayout) convertView;
            }

            fillViewsWithData(rowIndex, columnIndex, result);

        } catch (Exception e) {
            ExceptionHandler.logException(e, "Nie udało się utworzyć widoku");
            result = new LinearLayout(_parameters.context);
        }
        return result;
    }

    /**
     * Must cover every id getItemViewType can return. Example with 3 columns and L levels: the
     * column types end at 10, the level types start at 11, and the count is 3 + 7 + L + 2 = 12 +
     * L.
     */
    @Override
    public int getViewTypeCount() {
        return getColumnCount() + 7 + _factory.getLevelCount() + 2;
    }

    /**
     * The filler column is 0 wide, the first column follows getFirstColumnWidth, and other columns
     * use the scaled width of their unfrozen column.
     */
    @Override
    public int getWidth(int column) {
        int result;
        if (column == -1 && !_firstColumnFrozen) {
            result = 0;
        } else if (isFirstColumn(column)) {
            result = getFirstColumnWidth(column);
        } else {
            IColumnInfo columnInfo = getUnfrozenColumnInfo(column);
            result = columnInfo.getWidthScaled();
        }
        return result;
    }

    /**
     * In edit mode, a click on the already selected row and column only toggles the text highlight
     * and re-notifies the item listener. Any other click moves the selection in the data source to
     * this row, remembers the column and, in the marked-selector mode, marks the row. When the
     * view carries no column index, it hides the keyboard, detaches the fake text box and reports
     * the row instead. Outside edit mode, it only selects the row and notifies the listener.
     */
    public void handleCellClick(View v) throws Exception {
        Integer columnIndex = (Integer) v.getTag(TableViewAdapter.ColumnIndexTagKey);
        Integer rowId = (Integer) v.getTag(TableViewAdapter.RowIdTagKey);
        DataRow dataRow = getDataRowByItemId(rowId);
        if (dataRow != null) {
            if (_parameters.isEditMode) {
                if (rowId != null) {
                    // getLastSelectedItemId returns an int, so rowId is unboxed here; it is
                    // non-null at this point because of the check above.
                    if (getLastSelectedItemId() == rowId && _lastSelectedColumnIndex != null
                            && _lastSelectedColumnIndex.equals(columnIndex)) {
                        if (columnIndex != null) {
                            if (v instanceof TextCell) {
                                _hightlightSelectedText = !_hightlightSelectedText;
                                TextCell textCell = (TextCell) v;
                                if (!textCell.isReadOnly()) {
                                    textCell.setHightlightText(_hightlightSelectedText);
                                    textCell.setSelected(true);
                                }
                            }

                            if (_parameters.itemClickListener != null) {
                                _parameters.itemClickListener.onClick(v);
                            }
                        }
                    } else {
                        _parameters.dataSource.clearSelectedItems();

                        _parameters.dataSource.addSelectedItem(dataRow);

                        _lastSelectedColumnIndex = columnIndex;
                        if (_parameters.markedSelector) {
                            setMarkedItemId(dataRow.getItemId());
                        }

                        if (columnIndex != null) {
                            if (v instanceof TextCell) {
                                _hightlightSelectedText = true;
                                TextCell textCell = (TextCell) v;
                                if (!textCell.isReadOnly()) {
                                    TextCell cell = (TextCell) v;
                                    cell.setHightlightText(true);
                                }
                            }

                            v.setSelected(true);

                            // The previously selected cell is deselected and its choice state
                            // reset, so only one cell appears selected at a time.
                            if (_lastSelectedCell != null && !_lastSelectedCell.equals(v)) {
                                _lastSelectedCell.setSelected(false);
                                ((TableCell) _lastSelectedCell).setStateAfterChoice(false);
                            }
                            _lastSelectedCell = v;
                            if (_parameters.itemClickListener != null) {
                                _parameters.itemClickListener.onClick(v);
                            }
                        } else {
                            _parameters.tableView.hideKeyboard();

                            if (_parameters.fakeTextBox != null) {
                                _parameters.fakeTextBox.setOnTextChanged(null);
                            }

                            if (_parameters.onRowSelected != null) {
                                _parameters.onRowSelected.itemClicked(rowId);
                            }
                        }
                    }
                }
            } else {
                if (rowId != null) {
                    _parameters.dataSource.clearSelectedItems();
                    _parameters.dataSource.addSelectedItem(dataRow);
                    if (_parameters.itemClickListener != null) {
                        _parameters.itemClickListener.onClick(v);
                    }
                }
            }
        } else {
            // A click on a cell without a resolvable row, such as a separator or summary, drops
            // the edit target.
            _lastSelectedCell = null;
        }

    }

    public boolean hasRecalculateWidth() {
        return _recalculateWidth;
    }

    public boolean isExpanded() {
        return _isExpanded;
    }

    public boolean isFirstColumnFrozen() {
        return _firstColumnFrozen;
    }

    /**
     * Flags a width recalculation only when the value actually changes; setting the same value
     * leaves the flag as it was.
     */
    public void setFirstColumnFrozen(boolean firstColumnFrozen) {
        _recalculateWidth = _firstColumnFrozen != firstColumnFrozen;
        _firstColumnFrozen = firstColumnFrozen;
    }

    /**
     * Rebuilds the display rows before the base class notifies, so row counts and types are
     * current when the grid queries them. A rebuild failure is reported but the notification still
     * runs. Any pending delayed refresh is cancelled because this call supersedes it.
     */
    @Override
    public void notifyDataSetChanged() {
        if (!_disableRefreshAdapter) {
            try {
                refreshDisplayRows();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
            super.notifyDataSetChanged();
            cancelDelayedRefresh();
            if (_onDataSetChanged != null) {
                _onDataSetChanged.onDataSetChanged();
            }
        }
    }

    /**
     * Clear-then-fill: the factory appends into the emptied list, so calling this twice does not
     * duplicate rows. Sections are then taken from the factory after the same pass.
     */
    public void refreshDisplayRows() throws Exception {
        _displayRows.clear();
        _factory.createView(_displayRows, _sortDataSourceOnRefresh);

        setSections(_factory.getSections());
    }

    /**
     * Reapplies the current filter map through the data source's filterDataSource call, without
     * touching the dialog or the sort state.
     */
    public void reloadFilterData() {
        _parameters.dataSource.filterDataSource(_filterMap);
    }

    /**
     * Same change-only rule as setFirstColumnFrozen for the width-recalculation flag.
     */
    public void setIsExpanded(boolean isExpanded) {
        _recalculateWidth = isExpanded != _isExpanded;
        _isExpanded = isExpanded;
    }

    public void setOnFillTableCell(OnFillTableCell onFillTableCell) {
        _onFillTableCell = onFillTableCell;
    }

    public void setSortDataSourceOnRefresh(boolean sort) {
        _sortDataSourceOnRefresh = sort;
    }

    /**
     * Only runs for DataSource instances. It copies their filters and reads the first sort
     * specification; if that direction is known, it looks up the sorted column by mapping among
     * the unfrozen columns first, then the frozen ones. If no column matches, the index stays -2
     * and no header shows a sort arrow.
     */
    public void setupFilterAndSortCriteria() {
        if (_parameters.dataSource instanceof DataSource) {
            DataSource dataSource = (DataSource) _parameters.dataSource;

            Map<String, Map<FilterOperation, FilterValue>> filterMap = dataSource.getFilterMap();

            if (filterMap != null) {
                _filterMap.putAll(filterMap);
            }

            SortManager sortManager = dataSource.getSortManager();
            if (sortManager != null) {
                SortSpecification sortSpecification = sortManager.get(0);

                _sortActiveDirection = sortSpecification.getSortDirection();
                if (_sortActiveDirection != null && !_sortActiveDirection.equals(SortDirection.Unknown)) {
                    ElementDescription elementDescription = sortSpecification.getElementDescription();
                    String columnMapping = elementDescription.getMapping();
                    _sortActiveColumnIndex = -2;
                    setupSortColumnIndex(columnMapping, _parameters.unfrozenColumns.listIterator(), false);
                    if (_sortActiveColumnIndex == -2) {
                        setupSortColumnIndex(columnMapping, _parameters.frozenColumns.listIterator(), true);
                    }
                }
            }
        }
    }

    /**
     * Debounce: each call restarts the one-second wait. For example, calls at 0 ms and 600 ms
     * produce a single refresh at about 1600 ms.
     */
    @Override
    public void sheduleDelayedRefresh() {
        _handler.removeCallbacks(_runnable);
        _handler.postDelayed(_runnable, TimerValue);
    }

    /**
     * Writes typed text into the field of the last selected cell, converted by field type. Field
     * types other than String, Int and Decimal are not written.
     */
    @Override
    public void textChanged(String text) throws Exception {
        int lastSelectedItemId = getLastSelectedItemId();

        if (lastSelectedItemId > -1 && _lastSelectedCell != null) {
            DataRow dataRow = getDataRowByItemId(lastSelectedItemId);
            if (dataRow != null) {
                _hightlightSelectedText = false;

                Object value = null;
                boolean changeValue = false;
                IColumnInfo columnInfo = ((TableCell) _lastSelectedCell).getColumnInfo();
                if (columnInfo != null) {
                    String fieldMapping = columnInfo.getFieldMapping();
                    FieldType type = columnInfo.getFieldType();
                    switch (type) {
                        case String:
                            value = text;
                            changeValue = true;
                            break;

                        // An empty Int text writes null. Otherwise, the locale-parsed number goes
                        // through its string form into BigDecimal.intValue, which drops any
                        // fraction, for example 12.7 becomes 12.
                        case Int:
                            if (!text.isEmpty()) {
                                Number number = _numberFormater.parse(text);
                                BigDecimal integer = new BigDecimal(number.toString());
                                value = integer.intValue();
                            }
                            changeValue = true;
                            break;

                        case Decimal:
                            BigDecimal decimal;
                            if (text.isEmpty()) {
                                decimal = null;
                            } else {
                                // A lone separator is treated as zero, so starting a decimal with
                                // "," or "." writes a value instead of failing to parse.
                                if (text.equals(",") || text.equals(".")) {
                                    decimal = BigDecimal.ZERO;
                                } else {
                                    // _decimalFormatter comes from the base adapter, and this cast
                                    // relies on it returning BigDecimal from parse.
                                    decimal = (BigDecimal) _decimalFormatter.parse(text);
                                }
                            }
                            if (decimal != null) {
                                value = decimal;
                            }
                            changeValue = true;

                            break;
                    }

                    if (changeValue) {
                        setRowValue(dataRow, fieldMapping, value);
                    }
                }
            }
        }
    }

    protected TableCellCreator createCellCreator(TableCellCreatorParameters creatorParameters) throws Exception {
        return new TableCellCreator(_factory
                , creatorParameters
                , _parameters.frozenColumns
                , _parameters.unfrozenColumns
                , _parameters.mainFrozenColumn);
    }

    /**
     * Empty hook that subclasses override to draw filler cells.
     */
    protected void fillFakeCell(int rowIndex, int columnIndex, LinearLayout cellView) {
    }

    /**
     * The first column describes mainFrozenColumn; other columns describe their unfrozen column.
     * Sort arrow, filter marker, description, read-only state, text and tags are all set before
     * refreshViews, so the header redraws once with every value in place.
     */
    protected void fillHeaderViewWithData(int columnIndex, LinearLayout result) throws Exception {
        boolean firstColumn = isFirstColumn(columnIndex);
        IColumnInfo column;

        if (firstColumn) {
            column = _parameters.mainFrozenColumn;
        } else {
            column = getUnfrozenColumnInfo(columnIndex);
        }

        TableHeaderItem headerItem = (TableHeaderItem) result;
        String description = null;
        ColumnAttributes columnAttributes = column.getColumnAttributes();
        if (columnAttributes != null) {
            ColumnAttribute attribute = columnAttributes.getAttribute(ColumnAttributeType.Description.getValue());
            if (attribute != null) {
                description = attribute.getValue();
            }
        }

        // When not frozen, the stored sort index is one lower than the grid column. For example,
        // sort index 2 (the third unfrozen column) lights grid column 3, and the frozen value -1
        // lights grid column 0.
        if ((!_firstColumnFrozen && _sortActiveColumnIndex + 1 == columnIndex) || (_firstColumnFrozen && _sortActiveColumnIndex == columnIndex)) {
            headerItem.setSortDirection(_sortActiveDirection);
        } else {
            headerItem.setSortDirection(null);
        }

        String fieldMapping = column.getFieldMapping();
        boolean filtered = _filterMap.containsKey(fieldMapping);
        headerItem.setFiltered(filtered);
        headerItem.setDescription(description);
        headerItem.setReadOnly(!column.isEditable());
        headerItem.setIsFirstColumn(firstColumn);
        headerItem.setIsColumnExpanded(_isExpanded);
        headerItem.setHeaderIcon(null, false);

        String headerText;
        if (firstColumn && _parameters.firstColumnHeader != null) {
            headerText = _parameters.firstColumnHeader;

        } else {
            headerText = column.getHeader();
        }
        headerItem.setHeaderText(headerText);

        // Only the first column header gets the expand/collapse toggle; it is cleared on others
        // because header views are recycled.
        if (firstColumn) {
            headerItem.setOnSwitchDetailOnOffClick(_onExpandClick);
        } else {
            headerItem.setOnSwitchDetailOnOffClick(null);
        }

        // The tagged index drops the filler offset, so for non-first columns it is the index into
        // unfrozenColumns.
        int colIndex = columnIndex - (!_firstColumnFrozen ? 1 : 0);
        headerItem.setTag(ColumnIndexTagKey, colIndex);
        headerItem.setTag(ColumnInfoTagKey, column);

        if (_onFillTableCell != null) {
            _onFillTableCell.onFillHeaderCell(colIndex, headerItem);
        }

        headerItem.refreshViews();
    }


    /**
     * Image-collection columns are always drawn here, and returning true reports the cell as
     * handled.
     */
    @Override
    protected boolean fillImageCollectionColumnData(DataRow row, View view, String columnName, int position) throws Exception {
        fillImageCollectionCell(row, view, columnName);
        return true;
    }

    /**
     * Frozen image columns keep the base rendering; unfrozen ones are drawn as image-collection
     * cells.
     */
    @Override
    protected boolean fillImageColumnData(DataRow row, View view, IColumnInfo columnInfo, String columnName) throws Exception {
        boolean result;
        if (columnInfo.isFrozen()) {
            result = super.fillImageColumnData(row, view, columnInfo, columnName);
        } else {
            result = true;
            fillImageCollectionCell(row, view, columnName);
        }
        return result;
    }

    /**
     * Empty hook for summary cells, overridden by subclasses.
     */
    protected void fillSummaryCell(int rowIndex, int columnIndex, LinearLayout summaryCell) {
    }

    /**
     * Frozen columns use the base fill. Unfrozen cells get their display text, selection and
     * row-marking state here, and every cell is tagged with its column info afterwards.
     */
    @Override
    protected boolean fillTextColumnData(DataRow row, View view, IColumnInfo columnInfo, String columnName, int position, RowPanel parentView) throws Exception {
        boolean result;
        if (columnInfo.isFrozen()) {
            result = super.fillTextColumnData(row, view, columnInfo, columnName, position, null);
        } else {
            TableCell label = (TableCell) view;
            boolean containsColumn = row.containsColumn(columnName);

            if (containsColumn) {
                CharSequence cellText;

                if (columnInfo.getColumnType() != ColumnType.ChooseFromTheList) {
                    if (columnInfo.getColumnType() == ColumnType.Date) {
                        DateTimeCell cell = (DateTimeCell) view;

                        // Date columns also pass the raw value to the DateTimeCell, in addition to
                        // setting the display text below.
                        Date dateTime = (Date) row.getValueAsObject(columnName);
                        cell.setDateTime(dateTime);
                    }

                    cellText = setupCellText(view, row, columnInfo, columnName);
                } else {
                    Object value = row.getValueAsObject(columnName);
                    if (view instanceof ChooseFromTheListCell) {
                        ChooseFromTheListCell cell = (ChooseFromTheListCell) view;
                        // For list-choice columns, the value is a list of entry ids; the cell
                        // turns it into display text.
                        @SuppressWarnings("unchecked") List<Integer> entryIdCollection = (List<Integer>) value;
                        cell.setEntryIdCollection(entryIdCollection);

                        cellText = cell.getDisplayValue();

                        ChooseFromTheListColumn chooseFromTheListColumn = (ChooseFromTheListColumn) columnInfo;
                        String sortColumnMapping = chooseFromTheListColumn.getSortColumnMapping();

                        // The change listener is detached while the display text is copied into
                        // the sort column, so this write does not raise a row-change notification.
                        // An empty or null id list writes null. Header sorting on these columns
                        // then uses this text.
                        IDataRowChanged dataRowChanged = row.getDataRowChanged();
                        row.setDataRowChanged(null);
                        row.setValue(sortColumnMapping, entryIdCollection == null || entryIdCollection.isEmpty() ? null : cellText);
                        row.setDataRowChanged(dataRowChanged);

                    } else {
                        cellText = setupCellText(view, row, columnInfo, columnName);
                    }
                }
                label.setDisplayValue(cellText);

                if (label instanceof TextCell) {
                    TextCell cell = (TextCell) label;
                    boolean isSelected = isCellSelected(row, label);
                    cell.setHightlightText(_hightlightSelectedText);
                    cell.setSelected(isSelected);
                }
            } else {
                // A row without the column shows empty text instead of keeping the recycled cell's
                // old text.
                label.setDisplayValue(null);
            }

            boolean inSelectedRow = isInSelectedRow(row);
            label.setInSelectedRow(inSelectedRow);
            result = true;
        }
        view.setTag(ColumnInfoTagKey, columnInfo);
        return result;
    }

    /**
     * Unfrozen tri-state columns pass a nullable Boolean straight to the checkbox cell; frozen
     * ones use the base fill.
     */
    @Override
    protected boolean fillTriStateButtonColumnData(DataRow row, View view, IColumnInfo columnInfo, String columnName, int position) throws LibraryException {
        boolean result;
        if (columnInfo.isFrozen()) {
            result = super.fillTriStateButtonColumnData(row, view, columnInfo, columnName, position);
        } else {
            Boolean checked = row.getValueAsBoolean(columnName);
            ((CheckBoxCell) view).setIsChecked(checked);
            boolean inSelectedRow = isInSelectedRow(row);
            ((TableCell) view).setInSelectedRow(inSelectedRow);
            result = true;
        }
        return result;
    }

    /**
     * Tries the keyed lookup first, then falls back to a linear scan. It returns null when nothing
     * matches or when the id is null and the keyed lookup finds nothing.
     */
    protected DataRow getDataRowByItemId(Integer rowId) {
        DataRow result = _displayRows.getDataRowByItemId(rowId);
        if (result == null && rowId != null) {
            Iterator<DisplayItem> iterator = _displayRows.iterator();
            while (result == null && iterator.hasNext()) {
                DisplayItem item = iterator.next();
                int displayItemItemTypeId = item.getDisplayItemType();
                if (displayItemItemTypeId != -1 && displayItemItemTypeId != -2 //nie zwracaj odwolania do separatora i podsumowania
                        && rowId.equals(item.getItemId())) {
                    result = item.getDataRow();
                }
            }
        }
        return result;
    }

    /**
     * A per-row format column takes precedence. The column's own format applies when there is no
     * mapping or the row's value is null.
     */
    @Override
    protected String getFormat(IColumnInfo columnInfo, DataRow row) {
        String result = null;
        String columnFormatMapping = columnInfo.getFormatMapping();
        if (columnFormatMapping != null) {
            result = row.getValueAsString(columnFormatMapping);
        }
        if (result == null) {
            result = columnInfo.getFormat();
        }
        return result;
    }

    /**
     * Example: not frozen, grid column 1 gives unfrozenColumns[0]; frozen, grid column 1 gives
     * unfrozenColumns[1].
     */
    protected IColumnInfo getUnfrozenColumnInfo(int columnIndex) {
        int index = columnIndex - (_firstColumnFrozen ? 0 : 1);
        return _parameters.unfrozenColumns.get(index);
    }

    /**
     * Only in edit mode does it select the row and call the long-click listener, passing a null
     * parent and zero position and id. It returns true in every mode, so the long click is always
     * consumed.
     */
    protected boolean handleCellLongClick(View v) throws Exception {
        if (_parameters.isEditMode) {
            Integer rowId = (Integer) v.getTag(RowIdTagKey);
            DataRow dataRow = getDataRowByItemId(rowId);
            if (dataRow != null) {
                _parameters.dataSource.clearSelectedItems();
                _parameters.dataSource.addSelectedItem(dataRow);
                if (_parameters.itemLongClickListener != null) {
                    _parameters.itemLongClickListener.onItemLongClick(null, v, 0, 0);
                }
            }
        }
        return true;
    }

    /**
     * Sorting cycles per column: a new column starts Ascending, the same column goes to
     * Descending, then back to unsorted (-2, Unknown). For example, three clicks on A give
     * Ascending, Descending, Unknown. Image columns and columns the user may not sort are ignored.
     */
    protected void handleHeaderClick(View v) throws Exception {
        Integer columnIndex = (Integer) v.getTag(ColumnIndexTagKey);
        IColumnInfo columnInfo = (IColumnInfo) v.getTag(ColumnInfoTagKey);

        ColumnType columnType = columnInfo.getColumnType();
        boolean isNotImage = !columnType.equals(ColumnType.Image) && !columnType.equals(ColumnType.ImageCollection);

        if (columnInfo.canUserSort() && isNotImage) {
            String sortColumnMapping;
            if (columnInfo instanceof ChooseFromTheListColumn) {
                ChooseFromTheListColumn chooseFromTheListColumn = (ChooseFromTheListColumn) columnInfo;
                // List-choice columns sort by their sort mapping, which holds the display text
                // written in fillTextColumnData.
                sortColumnMapping = chooseFromTheListColumn.getSortColumnMapping();
            } else {
                sortColumnMapping = columnInfo.getFieldMapping();
            }

            if (_sortActiveColumnIndex == columnIndex) {
                switch (_sortActiveDirection) {
                    case Ascending:
                        _sortActiveDirection = SortDirection.Descending;
                        break;
                    case Descending:
                        _sortActiveColumnIndex = -2;
                        _sortActiveDirection = SortDirection.Unknown;
                        break;
                }
            } else {
                _sortActiveColumnIndex = columnIndex;
                _sortActiveDirection = SortDirection.Ascending;
            }

            // A sort is sent even after clearing, with direction Unknown, and a full refresh
            // follows.
            sortDataSourceByColumn(sortColumnMapping, _sortActiveDirection);
            notifyDataSetChanged();
        }
    }

    /**
     * Shows the column details dialog for the long-pressed header. It creates the dialog on first
     * use, then refreshes the title, description, filter items and sort section for this column.
     * The sort direction is preselected only when this column is the active sort column.
     */
    protected boolean handleHeaderLongClick(View v) throws Exception {
        IColumnInfo columnInfo = (IColumnInfo) v.getTag(ColumnInfoTagKey);
        Integer columnIndex = (Integer) v.getTag(ColumnIndexTagKey);

        if (_columnDetailsDialog == null) {
            _columnDetailsDialog = new ColumnDetailsDialog(
                    v.getContext(),
                    getAllColumns(),
                    _parameters.dataSource
                    , _parameters.isEditMode
                    , _parameters.dataTableAdapterParameter.displayWeekNumbers);
            _columnDetailsDialog.setOnActionClickListener(_columnDetailsClosedListener);
            if (!_filterMap.isEmpty()) {
                _columnDetailsDialog.getFilterMap().putAll(_filterMap);
            }
        }

        // The dialog title uses the column header, and the details text comes from the column's
        // description attribute.
        String info = columnInfo.getHeader();
        String details = getDetailsForColumnInfo(columnInfo);
        _columnDetailsDialog.setInfoText(info);
        _columnDetailsDialog.setDetailsText(details);

        _columnDetailsDialog.updateFilterItems(columnInfo);
        _columnDetailsDialog.updateSortSection(columnInfo);

        SortDirection columnSortDirection = SortDirection.Unknown;
        if (columnIndex.equals(_sortActiveColumnIndex)) {
            columnSortDirection = _sortActiveDirection;
        }

        _columnDetailsDialog.setSelectedSortDirection(columnSortDirection);
        _columnDetailsDialog.show(columnIndex, columnInfo);
        return true;
    }

    @Override
    protected void handleImageColumnClick(View view) {
        // The row position is read from the parent view's PositionTag. Nothing happens when that
        // tag is missing or the item has no DataRow.
        View parent = (View) view.getParent();
        Integer position = (Integer) parent.getTag(PositionTag);
        if (position != null) {
            DisplayItem item = _displayRows.get(position);
            DataRow dataRow = item.getDataRow();
            if (dataRow != null) {
                _parameters.dataSource.clearSelectedItems();
                _parameters.dataSource.addSelectedItem(dataRow);
                if (_parameters.dataTableAdapterParameter.onImageColumnClicked != null) {
                    _parameters.dataTableAdapterParameter.onImageColumnClicked.onClick(view);
                }
            }
        }
    }

    @Override
    public boolean isRowEditable(int position, IColumnInfo columnInfo) throws NumberFormatException {
        // Resolves the display item at the grid position and delegates to the item-based check.
        return isRowEditable(_displayRows.get(position), columnInfo);
    }

    protected boolean isFirstColumn(int columnIndex) {
        // -1 when frozen, 0 otherwise.
        return columnIndex == (_firstColumnFrozen ? -1 : 0);
    }

    /**
     * The header row (-1) is never a section row; items of type 5 or 0 are.
     */
    protected boolean isSectionRow(int rowIndex) {
        boolean result;
        if (rowIndex > -1) {
            DisplayItem displayItem = _displayRows.get(rowIndex);
            int displayItemType = displayItem.getDisplayItemType();
            if (displayItemType == 5 || displayItemType == 0) {
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Assumes _onFillTableCell is set; the only caller checks it first. The selection flag is
     * computed before the base fill runs.
     */
    protected void setupCellBeforeFill(int position, RowCreator.ViewHolder viewHolder, DataRow dataRow) {
        int itemId = dataRow.getItemId();
        Iterator<View> iterator = viewHolder.getIterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            if (view instanceof TableCell) {
                TableCell cell = (TableCell) view;
                Integer columnIndex = (Integer) view.getTag(ColumnIndexTagKey);
                boolean isSelected = getLastSelectedItemId() == itemId && _lastSelectedColumnIndex != null
                        && _lastSelectedColumnIndex.equals(columnIndex);

                _onFillTableCell.beforeFillDataView(position, columnIndex, cell, dataRow, isSelected);
            }
        }

    }

    /**
     * Marks as selected only the cell whose row id and column index match the last selection.
     * Because views are recycled, it also re-points _lastSelectedCell to whichever view now shows
     * that cell.
     */
    protected void setupCellSelection(int position, RowCreator.ViewHolder viewHolder, DataRow dataRow) throws Exception {
        int itemId = dataRow.getItemId();
        Iterator<View> iterator = viewHolder.getIterator();
        while (iterator.hasNext()) {
            View view = iterator.next();
            if (view instanceof TableCell) {
                TableCell cell = (TableCell) view;
                Integer columnIndex = (Integer) view.getTag(TableViewAdapter.ColumnIndexTagKey);

                boolean selected;
                if (getLastSelectedItemId() == itemId && _lastSelectedColumnIndex != null
                        && _lastSelectedColumnIndex.equals(columnIndex)) {
                    selected = true;
                } else {
                    selected = false;
                }

                if (_onFillTableCell != null) {
                    _onFillTableCell.onFillTableCell(position, columnIndex, cell, dataRow, selected);
                }

                if (view instanceof TextCell) {
                    ((TextCell) view).setHightlightText(_hightlightSelectedText);
                }

                view.setSelected(selected);

                if (selected) {
                    _lastSelectedCell = view;
                }
            }
        }
    }

    /**
     * Skips the first column. For other views it copies a column-info plain tag into
     * ColumnInfoTagKey (or clears it) and stamps the grid column index and row id that the click
     * handlers read back.
     */
    protected void setupPositionsTag(int rowId, int columnIndex, RowCreator.ViewHolder viewHolder) {
        if (!isFirstColumn(columnIndex)) {
            Iterator<View> iterator = viewHolder.getIterator();
            while (iterator.hasNext()) {
                View view = iterator.next();
                Object tag = view.getTag();
                if (tag instanceof IColumnInfo) {
                    view.setTag(TableViewAdapter.ColumnInfoTagKey, tag);
                } else {
                    view.setTag(TableViewAdapter.ColumnInfoTagKey, null);
                }
                view.setTag(TableViewAdapter.ColumnIndexTagKey, columnIndex);
                view.setTag(TableViewAdapter.RowIdTagKey, rowId);
            }
        }
    }

    /**
     * True only when defaultFilter has at least one key and every key is present. For example,
     * defaults {A, B} with current {A} gives false at B; an empty default map also gives false.
     */
    private boolean containDefault(Map<String, Map<FilterOperation, FilterValue>> filterMap, Map<String, Map<FilterOperation, FilterValue>> defaultFilter) {
        boolean isDefault = false;
        for (String key : defaultFilter.keySet()) {
            if (!filterMap.containsKey(key)) {
                isDefault = false;
                break;
            } else {
                isDefault = true;
            }
        }
        return isDefault;
    }

    /**
     * Filler cells are row panels flagged as table section rows, with an optional styled
     * background.
     */
    private LinearLayout createFakeCell() {
        RowPanel result = new RowPanel(_parameters.context);
        result.setTableSectionRow(true);
        result.setIsTableView(true);

        if (_parameters.fakeCellBackgroundStyleId != null) {
            Drawable drawable = BackgroundFactory.createBackgroundDrawable(_parameters.context, BackgroundStyle.getType(_parameters.fakeCellBackgroundStyleId), 0);
            result.setBackground(drawable);
        }

        return result;
    }

    /**
     * Binds the row's file collection to the cell and applies the marked-row state.
     */
    private void fillImageCollectionCell(DataRow row, View view, String columnName) {
        IBinaryFileCollection photoCollection = (IBinaryFileCollection) row.getValueAsObject(columnName);
        ImageCollectionCell cell = (ImageCollectionCell) view;
        cell.setPhotoCollection(photoCollection);

        boolean inSelectedRow = isInSelectedRow(row);

        ((TableCell) view).setInSelectedRow(inSelectedRow);
    }

    /**
     * Dispatches by cell kind. Filler cells go to the hooks; section rows (type 4 on an item of
     * type 5) are drawn only in the first column; other data cells take the full fill path; row -1
     * fills the header.
     */
    private void fillViewsWithData(int rowIndex, int columnIndex, LinearLayout cellView) throws Exception {
        int itemViewType = getItemViewType(rowIndex, columnIndex);
        if ((columnIndex <= -1 && !_firstColumnFrozen) || itemViewType == 3) { //fake
            if (itemViewType == 5) {
                fillSummaryCell(rowIndex, columnIndex, cellView);
            } else if (itemViewType == 3) {
                fillFakeCell(rowIndex, columnIndex, cellView);
            }
        } else if (rowIndex > -1) {
            Object tag = cellView.getTag();
            // Non-header cells are expected to carry a RowCreator.ViewHolder as their plain tag.
            @SuppressWarnings("unchecked") RowCreator.ViewHolder viewHolder = (RowCreator.ViewHolder) tag;
            DisplayItem displayItem = _displayRows.get(rowIndex);

            if (4 == itemViewType && displayItem.getDisplayItemType() == 5) {
                if (isFirstColumn(columnIndex)) {
                    fillSortSectionView(rowIndex, displayItem, viewHolder, cellView);
                }
            } else if (itemViewType == 5) {
                fillSummaryCell(rowIndex, columnIndex, cellView);
            } else {
                fillViewsWithData(rowIndex, columnIndex, cellView, viewHolder);
            }
        } else {
            fillHeaderViewWithData(columnIndex, cellView);
        }
    }

    /**
     * Order matters: tags are stamped first so the hooks and fill code can read them, then the
     * pre-fill hook runs, then the base fill, then selection. The first column's background and
     * the row panel's selected state come last.
     */
    private void fillViewsWithData(int rowIndex, int columnIndex, LinearLayout result, RowCreator.ViewHolder viewHolder) throws Exception {
        DisplayItem displayItem = _displayRows.get(rowIndex);
        setupPositionsTag(displayItem.getItemId(), columnIndex, viewHolder);
        DataRow dataRow = displayItem.getDataRow();
        if (dataRow != null && _onFillTableCell != null) {
            setupCellBeforeFill(rowIndex, viewHolder, dataRow);
        }

        fillDataView(displayItem.getDisplayItemType(), rowIndex, displayItem, viewHolder, result);
        if (dataRow != null) {
            setupCellSelection(rowIndex, viewHolder, dataRow);
        }

        boolean backgroundIsSet = false;
        // The formula colour wins. The frozen-column background is applied only when no formula
        // colour exists and the item is not a section row.
        if (isFirstColumn(columnIndex)) {
            backgroundIsSet = setFirstColumnBackgroundFromFormula(result, displayItem);
        }

        if (!backgroundIsSet && isFirstColumn(columnIndex)
                &&
                displayItem.getDisplayItemType() != 0 && displayItem.getDisplayItemType() != 5) {
            setupFrozenColumnBackgroundColor(displayItem, result);
        }

        if (result instanceof RowPanel) {
            RowPanel rowPanel = (RowPanel) result;
            rowPanel.setRowSelected(isInSelectedRow(dataRow));
        }
    }

    /**
     * Builds a new list with frozen columns first, then unfrozen ones, for the details dialog.
     */
    private List<IColumnInfo> getAllColumns() {
        List<IColumnInfo> result = new ArrayList<>();
        result.addAll(_parameters.frozenColumns);
        result.addAll(_parameters.unfrozenColumns);
        return result;
    }

    private String getDetailsForColumnInfo(IColumnInfo columnInfo) {
        String result = null;
        ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();
        if (columnAttributes != null) {
            ColumnAttribute attribute = columnAttributes.getAttribute(ColumnAttributeType.Description.getValue());
            if (attribute != null && attribute.getValue() != null) {
                result = attribute.getValue();
            }
        }
        return result;
    }

    /**
     * Edit mode uses fixed expanded or collapsed widths. Otherwise the frozen column's width is
     * used, and collapsing caps it: for example, width 300 with a collapsed width of 120 gives
     * 120, while width 80 stays 80. Column -1 reads frozenColumns[0].
     */
    private int getFirstColumnWidth(int column) {
        int width;
        if (_parameters.isEditMode) {
            width = _isExpanded ? PlannerViewSettings.ExpandedMainColumnWidth : PlannerViewSettings.CollapsedMainColumnWidth;
        } else {
            IColumnInfo columnInfo = _parameters.frozenColumns.get(column < 0 ? 0 : column);

            width = _isExpanded ?
                    columnInfo.getWidthScaled()
                    : Math.min(PlannerViewSettings.CollapsedMainColumnWidth, columnInfo.getWidthScaled());
        }
        return width;
    }

    private void handleCheckedChanged(Boolean isChecked) throws Exception {
        int lastSelectedItemId = getLastSelectedItemId();
        if (lastSelectedItemId > -1 && _lastSelectedCell != null) {
            DataRow dataRow = getDataRowByItemId(lastSelectedItemId);
            if (dataRow != null) {
                IColumnInfo columnInfo = ((TableCell) _lastSelectedCell).getColumnInfo();
                if (columnInfo != null) {
                    String fieldMapping = columnInfo.getFieldMapping();
                    // Stored as 1 or 0, or null for the indeterminate state.
                    setRowValue(dataRow, fieldMapping, isChecked == null ? null : isChecked ? 1 : 0);
                }
            }
        }
    }

    /**
     * Only applies to a DateTimeCell. A null Calendar clears the field, otherwise its instant is
     * wrapped in a Date.
     */
    private void handleDateChanged(Calendar dateTime) throws Exception {
        int lastSelectedItemId = getLastSelectedItemId();
        if (lastSelectedItemId > -1 && _lastSelectedCell != null) {
            DataRow dataRow = getDataRowByItemId(lastSelectedItemId);
            if (dataRow != null && _lastSelectedCell instanceof DateTimeCell) {
                DateTimeCell currentCell = (DateTimeCell) _lastSelectedCell;
                IColumnInfo columnInfo = currentCell.getColumnInfo();
                if (columnInfo != null) {
                    Date date = dateTime == null ? null : new Date(dateTime.getTime());
                    currentCell.setStateAfterChoice(true);

                    String fieldMapping = columnInfo.getFieldMapping();

                    setRowValue(dataRow, fieldMapping, date);
                }
            }
        }
    }

    /**
     * The dialog's filter map replaces the current one as a whole, then it is sent to the data
     * source. A null sort direction leaves sorting untouched, and Unknown clears the active
     * column. The table is reset before the refresh.
     */
    private void handleDetailsDialogClosed() throws Exception {
        Integer columnIndex = _columnDetailsDialog.getCurrentColumnIndex();
        SortDirection sortDirection = _columnDetailsDialog.getSelectedSortDirection();
        IColumnInfo columnInfo = _columnDetailsDialog.getCurrentColumnInfo();

        Map<String, Map<FilterOperation, FilterValue>> newFilterMap = _columnDetailsDialog.getFilterMap();

        _filterMap.clear();
        _filterMap.putAll(newFilterMap);

        _parameters.dataSource.filterData(_filterMap, null);

        if (sortDirection != null) {
            if (sortDirection.equals(SortDirection.Unknown)) {
                _sortActiveColumnIndex = -2;
            } else {
                _sortActiveColumnIndex = columnIndex;
            }

            _sortActiveDirection = sortDirection;

            String fieldMapping;
            if (columnInfo instanceof ChooseFromTheListColumn) {
                ChooseFromTheListColumn chooseFromTheListColumn = (ChooseFromTheListColumn) columnInfo;
                fieldMapping = chooseFromTheListColumn.getSortColumnMapping();
            } else {
                fieldMapping = columnInfo.getFieldMapping();
            }

            sortDataSourceByColumn(fieldMapping, _sortActiveDirection);
        }

        _parameters.tableView.forceTableReset();
        notifyDataSetChanged();
    }

    /**
     * Rebuilds the id list from the column's currently selected choice rows and writes it to the
     * field, then refreshes so the display text and sort column are recomputed. An empty selection
     * writes an empty list.
     */
    private void handleSelectionChanged() throws Exception {
        int lastSelectedItemId = getLastSelectedItemId();
        if (lastSelectedItemId > -1 && _lastSelectedCell != null) {
            DataRow dataRow = getDataRowByItemId(lastSelectedItemId);
            if (dataRow != null && _lastSelectedCell instanceof ChooseFromTheListCell) {
                ChooseFromTheListCell currentCell = (ChooseFromTheListCell) _lastSelectedCell;
                ChooseFromTheListColumn columnInfo = (ChooseFromTheListColumn) currentCell.getColumnInfo();
                if (columnInfo != null) {
                    List<Integer> entryIdCollection = new ArrayList<>();
                    List<DataRow> selectedItems = columnInfo.getSelectedItems();
                    if (selectedItems != null) {
                        for (DataRow row : selectedItems) {
                            Integer entryId = row.getValueAsInt(columnInfo.getListChoiceIdMapping());
                            entryIdCollection.add(entryId);
                        }
                    }

                    currentCell.setEntryIdCollection(entryIdCollection);
                    currentCell.setStateAfterChoice(true);

                    String fieldMapping = columnInfo.getFieldMapping();

                    setRowValue(dataRow, fieldMapping, entryIdCollection);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A cell counts as selected when both its row id and column index tag match the last
     * selection.
     */
    private boolean isCellSelected(DataRow row, TableCell cellView) {
        int itemId = row.getItemId();
        Integer columnIndex = (Integer) cellView.getTag(ColumnIndexTagKey);

        return getLastSelectedItemId() == itemId && _lastSelectedColumnIndex != null
                && _lastSelectedColumnIndex.equals(columnIndex);
    }

    /**
     * Row marking follows _markedItemId, not the data source selection; a null row is never
     * marked.
     */
    private boolean isInSelectedRow(DataRow dataRow) {
        boolean inSelectedRow = false;
        if (dataRow != null) {
            if (_markedItemId != null && _markedItemId == dataRow.getItemId()) {
                inSelectedRow = true;
            } else {
                inSelectedRow = false;
            }
        }
        return inSelectedRow;
    }

    /**
     * Returns true whenever the row has a formula colour, even when the cached colour means no
     * redraw was needed, so the caller does not paint the default background over it. Both the
     * background and selector colours come from the same stored value.
     */
    private boolean setFirstColumnBackgroundFromFormula(LinearLayout layout, DisplayItem displayItem) {
        boolean result = false;
        DataRow item = displayItem.getDataRow();
        if (item != null) {
            Integer backgroundColor = item.getValueAsInt(BACKGROUND_COLOR_COLUMN_MAPPING);

            Integer currentColor = (Integer) layout.getTag(LayoutBackgroundColorTagKey);
            if (backgroundColor != null && !backgroundColor.equals(currentColor)) {
                Integer targetColor = ColorFormulaService.getColor(backgroundColor , ColorFormulaService.ColorType.BackgroundColor);
                Integer selectColor = ColorFormulaService.getColor(backgroundColor , ColorFormulaService.ColorType.SelectColor);

                ColorDrawable selectorDrawable = new ColorDrawable(selectColor);
                ColorDrawable backgroundDrawable = new ColorDrawable(targetColor);
                Drawable drawable = createRowBackgroundDrawable(backgroundDrawable, selectorDrawable);

                layout.setBackground(drawable);
                layout.setTag(LayoutBackgroundColorTagKey, backgroundColor);
            }

            if (backgroundColor != null) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    private void setRowValue(DataRow dataRow, String fieldMapping, Object value) throws Exception {
        dataRow.setValue(fieldMapping, value);
    }

    /**
     * For the editable numeric cell being edited, it shows the fake text box's raw text rather
     * than the stored value, so partly typed input is kept. The colour comes from a companion
     * column, for example "Qty_Color" for "Qty", or null when that column is absent. Otherwise it
     * formats the stored value and appends the column suffix.
     */
    private SpannableStringBuilder setupCellText(final View cellView, DataRow row, IColumnInfo columnInfo, String columnName) throws Exception {
        SpannableStringBuilder textBuilder = new SpannableStringBuilder();
        boolean currentlyEditedCell = false;
        int itemId = row.getItemId();
        if (cellView instanceof TextCell) {
            TextCell cell = (TextCell) cellView;
            Integer columnIndex = (Integer) cellView.getTag(TableViewAdapter.ColumnIndexTagKey);

            boolean isSelected = getLastSelectedItemId() == itemId && _lastSelectedColumnIndex != null
                    && _lastSelectedColumnIndex.equals(columnIndex);
            if (isSelected && cell.isNumeric() && !cell.isReadOnly()) {
                String text = _parameters.fakeTextBox.getTextValue();

                if (text != null) {
                    textBuilder.append(text);
                    currentlyEditedCell = true;

                    StringBuilder columnNameBuilder = new StringBuilder(columnName);
                    columnNameBuilder.append("_Color");
                    String valueColorColumnName = columnNameBuilder.toString();
                    Integer color = null;
                    if (row.containsColumn(valueColorColumnName)) {
                        color = row.getValueAsInt(valueColorColumnName);
                    }

                    cell.setBehaviorTextColor(color);
                }
            }
        }

        if (!currentlyEditedCell) {

            String format = getFormat(columnInfo, row);
            Object value = row.getValueAsObject(columnName);
            String text = ValueFormatter.getStringValue(value, format);

            createColumnText(text, columnInfo, row, true);

            // The formatted text is read from a static field that createColumnText sets, so it
            // must be read straight after that call.
            SpannableString columnText = DataTableAdapter.TextProperty._text;
            if (columnText != null) {
                textBuilder.append(columnText);
            }

            String suffix = columnInfo.getSuffix();

            if (suffix != null && !suffix.isEmpty()) {
                textBuilder.append(suffix);
            }
        }

        return textBuilder;
    }

    /**
     * The colour starts at -1 and is replaced by the row's mapped colour when it has one. It
     * becomes the marked-row colour when the row is marked and the table holds a scanned code. The
     * drawable is rebuilt only when the colour differs from the cached tag.
     */
    private void setupFrozenColumnBackgroundColor(DisplayItem displayItem, LinearLayout layout) {
        DataRow item = displayItem.getDataRow();
        if (item != null) {
            Integer targetColor = -1;
            String rowBackgroundColorMapping = _parameters.dataTableAdapterParameter.rowBackgroundColorMapping;
            if (rowBackgroundColorMapping != null) {
                Integer backGroundColorFromDataSource = item.getValueAsInt(rowBackgroundColorMapping);
                if (backGroundColorFromDataSource != null) {
                    targetColor = backGroundColorFromDataSource;
                }
            }
            if (isInSelectedRow(item) && _parameters.tableView.getScannedCode() != null) {
                targetColor = CustomColor.MARKED_ROW_BACKGROUND_COLOR;
            }

            Integer currentColor = (Integer) layout.getTag(LayoutBackgroundColorTagKey);
            if (currentColor == null || !currentColor.equals(targetColor)) {

                ColorDrawable selectorDrawable = new ColorDrawable(Color.TRANSPARENT);
                ColorDrawable backgroundDrawable = new ColorDrawable(targetColor);
                Drawable drawable = createRowBackgroundDrawable(backgroundDrawable, selectorDrawable);

                layout.setBackground(drawable);
                layout.setTag(LayoutBackgroundColorTagKey, targetColor);
            }
        }
    }

    private void setupSortColumnIndex(String columnMapping, ListIterator<IColumnInfo> iterator, boolean isFrozen) {
        while (iterator.hasNext() && _sortActiveColumnIndex == -2) {
            IColumnInfo column = iterator.next();
            if (columnMapping.equals(column.getFieldMapping())) {
                // nextIndex() - 1 is the index of the element just returned: a match on the third
                // unfrozen column gives 2. The loop stops at the first match because the index is
                // no longer -2.
                _sortActiveColumnIndex = isFrozen ? -1 : iterator.nextIndex() - 1;
            }
        }
    }

    /**
     * Each call passes a new SortManager holding only this one key and direction.
     */
    private void sortDataSourceByColumn(String mapping, SortDirection sortDirection) throws Exception {
        SortManager sortManager = new SortManager();
        ElementDescription element = new ElementDescription(mapping);
        SortSpecification specification = new SortSpecification(element, sortDirection);
        sortManager.add(specification);

        _parameters.dataSource.sort(sortManager);
    }
}
