/*
 * Adapts a data source into a planner grid: each data row is a line, each unfrozen column covers a
 * date period, and each cell shows the icon of the event stored under the row's primary key and a
 * date. The rows list a summary row first when enabled, then the grouped rows from the factory,
 * and last a filler row that pads the table to its full height. Tapping the header or swiping
 * sideways collapses or expands the frozen main column. Row and column selection exclude each
 * other and are reported through the parameter callbacks, sometimes on a background task.
 * refreshColumnDataCollection must run before selection callbacks can receive per-column event
 * data.
 */
package zallatia.controls.planner;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.DateUtils;
import zallatia.common.IActivity;
import zallatia.common.IColumnInfo;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.planner.PlannerColumnData;
import zallatia.common.planner.PlannerEvent;
import zallatia.controls.R;
import zallatia.controls.events.OnValueChanged;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.multirowlist.rowcreator.RowCreator;
import zallatia.controls.planner.cell.FirstColumnHeaderItem;
import zallatia.controls.planner.cell.PlannerCell;
import zallatia.controls.planner.cell.PlannerCellCreator;
import zallatia.controls.planner.cell.PlannerHeaderItem;
import zallatia.controls.settings.SectionSettings;
import zallatia.controls.table.TableViewSettings;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.controls.table.cell.TableCellCreator;
import zallatia.controls.table.cell.TableCellCreatorParameters;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unused")
public class PlannerViewAdapter extends TableViewAdapter {

    /**
     * Primary-key value that marks the trailing filler row; clicks on a row carrying it are
     * ignored.
     */
    public static final int FakeRowKeyValue = -2;
    /**
     * Primary-key value that marks the synthetic summary row placed at the top.
     */
    public static final int SummaryRowKeyValue = -1;
    /**
     * Events keyed by (row primary-key value, event date); shared with the caller through the
     * parameters and read by cell filling and by refreshColumnDataCollection.
     */
    private final Map<Pair<Integer, Date>, PlannerEvent> _eventCollection;
    /**
     * Per-column event groups keyed by column start date; rebuilt by refreshColumnDataCollection
     * and looked up when a selection callback needs a column's data.
     */
    private final Map<Date, PlannerColumnData> _columnDataCollection = new HashMap<>();
    private final PlannerViewAdapterParameters _plannerParameters;
    private boolean _isReadOnly;
    /**
     * Index of the first primary-key column; resolved lazily in groupDataSource or getFakeDataRow
     * and null until then.
     */
    private Integer _rowPrimaryKeyIndex;
    /**
     * Source used for the summary row, which may differ from the table's own data source.
     */
    private IDataSource _dataSource;
    /**
     * Cached filler row, built once by getFakeDataRow.
     */
    private DataRow _fakeRow;
    private DataRow _summaryRow;
    /**
     * The one column currently flagged as selected, or null; kept in step with the column's own
     * selected flag so that at most one column is selected through this adapter.
     */
    private PlannerColumn _lastSelectedColumn;
    private String _plannerHeaderTextForNullDate;
    /**
     * Non-null while a background selection callback is pending; while it is set, further clicks
     * skip starting another one.
     */
    private AsyncTask<Void, Void, Void> _selectionChangedTask;
    // Horizontal swipe collapses (to the left) or expands (to the right) the main column.
    private final View.OnTouchListener _onTouch = new View.OnTouchListener() {
        // Raw screen position of the last ACTION_DOWN; it is not updated during moves, so each
        // delta is measured from where the finger first touched.
        private int _currentX;
        private int _currentY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    _currentX = (int) event.getRawX();
                    _currentY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    final int deltaX = Math.abs(_currentX - (int) event.getRawX());
                    final int deltaY = Math.abs(_currentY - (int) event.getRawY());
                    // The move counts as a swipe only when it is more horizontal than vertical and
                    // longer than 32 pixels; for example, moving 40 px left and 10 px down
                    // collapses the column.
                    if (deltaX > deltaY && deltaX > 32) {
                        result = true;
                        // A positive difference means the finger moved left, which collapses the
                        // column.
                        boolean collapse = (_currentX - (int) event.getRawX() > 0);
                        // The state is flipped only when it differs, so a continuing move does not
                        // refresh the list again and again.
                        if (collapse && _isExpanded) {
                            _isExpanded = false;
                            _recalculateWidth = true;
                            notifyDataSetChanged();
                        } else if (!collapse && !_isExpanded) {
                            _isExpanded = true;
                            _recalculateWidth = true;
                            notifyDataSetChanged();
                        }
                    }
                    break;
                default:
                    break;
            }
            return result;
        }
    };
    /**
     * Item id (not primary-key value) of the selected row, or -1 when no row is selected.
     */
    private int _lastSelectedRowId = -1;

    public PlannerViewAdapter(PlannerViewAdapterParameters plannerViewAdapterParameters) throws Exception {
        // Uses the data source carried inside the parameters as the summary-row source.
        this(plannerViewAdapterParameters, plannerViewAdapterParameters.dataSource);
    }

    public PlannerViewAdapter(PlannerViewAdapterParameters parameters, IDataSource dataSource) throws Exception {
        super(parameters.tableParameters);
        this._dataSource = dataSource;
        this._plannerParameters = parameters;
        this._eventCollection = parameters.eventCollection;
    }

    @Override
    public int getHeight(int row) {
        int height;

        // Row -1 is the column header, taller when month labels are shown.
        if (row == -1) {
            height = (_plannerParameters._showMonths ? PlannerViewSettings.HeaderCellHeightWithMonths
                    : PlannerViewSettings.HeaderCellHeight);
        } else {
            DisplayItem displayItem = _displayRows.get(row);

            // Display type -1 is the filler row, whose height is whatever table height the rows
            // before it leave free.
            if (displayItem.getDisplayItemType() == -1) {
                height = getFakeRowHeight(row,
                        _plannerParameters.tableParameters.tableView.getTableHeightForCalculation());
            } else if (displayItem.getDisplayItemType() == 5 || displayItem.getDisplayItemType() == 0) {
                height = SectionSettings.MinimumHeight;
            } else {
                height = TableViewSettings.CellHeight;
            }
        }

        return height;
    }

    @Override
    public int getItemViewType(int rowIndex, int columnIndex) {
        int result;
        boolean firstColumn = isFirstColumn(columnIndex);
        boolean sectionRow = isSectionRow(rowIndex);
        DisplayItem displayItem = null;
        if (rowIndex > -1) {
            displayItem = _displayRows.get(rowIndex);
        }

        // View type 3 is an empty cell: the unfrozen first column of the header row, non-first
        // cells of section rows, and every cell of the filler row.
        if ((columnIndex == -1 && !_firstColumnFrozen)
                || (!firstColumn && sectionRow)
                || (displayItem != null && displayItem.getDisplayItemType() == -1)) {
            result = 3;
        } else if (rowIndex == -1) {
            if (firstColumn) {
                result = 6;
            } else {
                result = 0;
            }
        } else if (sectionRow) {
            result = 4;
        } else if (firstColumn) {
            final int displayItemType = displayItem.getDisplayItemType();

            // Factory display types from 1000 upward map to view types from 8 upward; for example
            // type 1002 gives 1002 - 1000 + 7 + 1 = 10. This must stay within the range that
            // getViewTypeCount reports.
            if (displayItemType >= 1000) {
                result = (displayItemType - 1000 + 7 + 1);
            } else if (displayItemType == -2) {
                result = 5;
            } else {
                result = 2;
            }
        } else {
            // View type 7 is a planner date cell.
            result = 7;
        }
        return result;
    }

    @Override
    public int getRowCount() {
        return super.getRowCount();
    }

    /**
     * Converts the stored item id back into the row's current display position; returns null when
     * no row is selected.
     */
    public Integer getSelectedRowIndex() {
        Integer result = null;

        if (_lastSelectedRowId != -1) {
            result = findDisplayItemPositionById(_lastSelectedRowId);
        }
        return result;
    }

    @Override
    public int getTableContentWidthForScroll(int tableWidth) {
        // The scrollable width is the table width minus the main column's current width, so it
        // grows when the column collapses.
        return tableWidth -
                (_isExpanded ? PlannerViewSettings.ExpandedMainColumnWidth
                        : PlannerViewSettings.CollapsedMainColumnWidth);
    }

    @Override
    public int getViewTypeCount() {
        // Eight fixed view types (0 to 7) plus one for each factory level and one more, matching
        // the 1000-based mapping in getItemViewType.
        return _factory.getLevelCount() + 7 + 2;
    }

    @Override
    public int getWidth(int column) {
        int result;

        // The main column width depends only on the expansion state; date columns report their
        // scaled widths.
        if (isFirstColumn(column)) {
            if (_isExpanded) {
                result = PlannerViewSettings.ExpandedMainColumnWidth;
            } else {
                result = PlannerViewSettings.CollapsedMainColumnWidth;
            }
        } else {
            IColumnInfo columnInfo = getUnfrozenColumnInfo(column);
            result = columnInfo.getWidthScaled();
        }
        return result;
    }

    @Override
    public void handleCellClick(View v) throws Exception {
        // Clicks are handled when the table is editable, or when it is read-only but a
        // row-selected callback exists.
        if (!_isReadOnly || _plannerParameters.onRowSelected != null) {
            Integer columnIndex = (Integer) v.getTag(ColumnIndexTagKey);
            final Integer rowId = (Integer) v.getTag(RowIdTagKey);

            // A row id with no column index means the click came from the main column, not from a
            // date cell.
            if (rowId != null && columnIndex == null) {
                final DataRow dataRow = getDataRowByItemId(rowId);

                if (dataRow != null) {
                    final int itemId = dataRow.getItemId();
                    // Selecting the already selected row does nothing more, but the row-clicked
                    // callback below still fires.
                    if (itemId != _lastSelectedRowId) {
                        handleSelectedRow(itemId, dataRow);
                        // The selection callback runs on a background thread; it starts only when
                        // no earlier task is pending, so fast repeated clicks skip the callback
                        // and the row-selected notification for the later rows.
                        if (_plannerParameters.onSelectionChanged != null && _selectionChangedTask == null) {
                            // The progress indicator is shown here only when the parameters ask
                            // for it, but it is dismissed after every task.
                            if (_plannerParameters.showProgressBar) {
                                ((IActivity) (_parameters.context)).showProgress();
                            }

                            _selectionChangedTask = new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    try {
                                        _plannerParameters.onSelectionChanged.selectionChanged(dataRow, null);
                                    } catch (Exception ex) {
                                        ExceptionHandler.handleException(ex);
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void result) {
                                    try {
                                        super.onPostExecute(result);
                                        // The field is cleared first so a later click can start a
                                        // new task even if the code below throws.
                                        _selectionChangedTask = null;

                                        ((IActivity) (_parameters.context)).dismissProgress();

                                        if (_plannerParameters.onRowSelected != null) {
                                            _plannerParameters.onRowSelected.itemClicked(rowId);
                                        }
                                        notifyDataSetChanged();
                                    } catch (Exception ex) {
                                        ExceptionHandler.handleException(ex);
                                    }
                                }
                            };
                            _selectionChangedTask.execute();
                        }

                    }

                    if (_plannerParameters.onRowClicked != null) {
                        final Integer id = dataRow.getValueAsInt(this._rowPrimaryKeyIndex);
                        // The row-clicked callback is skipped for the filler row; it needs the
                        // primary-key index to be resolved.
                        if (!id.equals(FakeRowKeyValue)) {
                            _plannerParameters.onRowClicked.itemClicked(rowId);
                        }
                    }
                }
            } else {
                // Date-cell click: the row must exist and have a non-null primary key, otherwise
                // the click is ignored.
                final DataRow dataRow = getDataRowByItemId(rowId);

                if (dataRow != null) {
                    Integer id = dataRow.getValueAsInt(this._rowPrimaryKeyIndex);
                    if (id != null) {
                        // The base click handling runs with adapter refresh turned off; a single
                        // refresh is done at the end instead.
                        _disableRefreshAdapter = true;
                        super.handleCellClick(v);
                        _disableRefreshAdapter = false;
                        if (_plannerParameters.onSelectionChanged != null && rowId != null && columnIndex != null) {
                            PlannerColumn column = (PlannerColumn) getUnfrozenColumnInfo(columnIndex);
                            // The column data is looked up by the column's start date and is null
                            // if refreshColumnDataCollection has not registered that date; unlike
                            // row clicks, this callback runs on the calling thread.
                            PlannerColumnData plannerColumnData = _columnDataCollection.get(column.getStartDate());

                            _plannerParameters.onSelectionChanged.selectionChanged(dataRow, plannerColumnData);
                        }

                        if (_plannerParameters.onCellClicked != null) {
                            _plannerParameters.onCellClicked.cellClicked(rowId, columnIndex);
                        }
                        notifyDataSetChanged();
                    }
                }
            }
        }
    }

    public boolean isReadOnly() {
        return _isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this._isReadOnly = readOnly;
    }

    /**
     * Rebuilds the per-column event groups from the shared event map; column ids are given in list
     * order starting at 0, and a later column with the same start date replaces the earlier entry.
     */
    public void refreshColumnDataCollection(List<PlannerColumn> plannerColumns) {
        int id = 0;
        Iterator<PlannerColumn> iterator = plannerColumns.iterator();
        _columnDataCollection.clear();

        // In the daily view each event is matched by exact date, so a single map lookup per event
        // is enough; other views need a range test per column.
        boolean isDailyView = (_plannerParameters._properties.getPlannerPeriodViewType() == PlannerPeriodViewType.Daily.getValue());

        while (iterator.hasNext()) {
            PlannerColumn columnInfo = iterator.next();
            PlannerColumnData plannerColumnData = new PlannerColumnData(columnInfo, id++);

            _columnDataCollection.put(columnInfo.getStartDate(), plannerColumnData);

            if (!isDailyView) {
                Date dateStart = columnInfo.getStartDate();
                Date dateEnd = columnInfo.getEndDate();

                Set<Map.Entry<Pair<Integer, Date>, PlannerEvent>> entries = _eventCollection.entrySet();

                for (Map.Entry<Pair<Integer, Date>, PlannerEvent> entry : entries) {
                    Pair<Integer, Date> key = entry.getKey();
                    Integer eventRowId = key.first;
                    Date eventDate = key.second;

                    // Period views include both ends: an event dated on a column's start or end
                    // date belongs to that column, and an event inside two overlapping ranges is
                    // added to both.
                    if (eventDate.compareTo(dateStart) >= 0 && eventDate.compareTo(dateEnd) <= 0) {
                        PlannerEvent event = entry.getValue();
                        plannerColumnData.addEvent(eventRowId, event);
                    }
                }
            }
        }

        if (isDailyView) {
            Set<Map.Entry<Pair<Integer, Date>, PlannerEvent>> entries = _eventCollection.entrySet();
            for (Map.Entry<Pair<Integer, Date>, PlannerEvent> entry : entries) {
                Pair<Integer, Date> key = entry.getKey();
                Integer rowId = key.first;
                Date columnId = key.second;

                // Events whose date is not the start date of any column are dropped.
                PlannerColumnData plannerColumnData = _columnDataCollection.get(columnId);
                if (plannerColumnData != null) {
                    PlannerEvent event = entry.getValue();
                    plannerColumnData.addEvent(rowId, event);
                }
            }
        }
    }

    @Override
    public void refreshDisplayRows() throws Exception {
        // Rebuilds the display list in a fixed order: the summary row (display type -2) first,
        // then the factory's grouped rows, then the filler row (type -1) last.
        _displayRows.clear();

        if (_parameters.showSummaryRow) {
            final DataRow dataRow = getSummaryDataRow();

            // The summary row is skipped when no source, primary-key index or data is available,
            // or when the first data row is already a summary row.
            if (dataRow != null) {
                DisplayItem displayItem = new DisplayItem(-2, 1);
                displayItem.setDataRow(dataRow);
                _displayRows.add(displayItem);
            }
        }

        _factory.createView(_displayRows, _sortDataSourceOnRefresh);
        setSections(_factory.getSections());

        // The filler item is appended even when no filler row could be built; its data row is then
        // null.
        final DataRow dataRow = getFakeDataRow();

        // The fake row fills the remaining table height below the data rows.
        DisplayItem displayItem = new DisplayItem(-1, 1);
        displayItem.setDataRow(dataRow);
        _displayRows.add(displayItem);
    }

    public void setMainColumnWidthChanged(OnValueChanged mainColumnWidthChanged) {
        this._mainColumnWidthChanged = mainColumnWidthChanged;
    }

    public void setPlannerHeaderTextForNullDate(String headerText) {
        this._plannerHeaderTextForNullDate = headerText;
    }

    @Override
    protected TableCellCreator createCellCreator(TableCellCreatorParameters creatorParameters) throws Exception {
        // Date cells are built by the planner cell creator, which receives all column groups and
        // the main frozen column.
        return new PlannerCellCreator(_factory, creatorParameters, _parameters.frozenColumns,
                _parameters.unfrozenColumns, _parameters.mainFrozenColumn);
    }

    @Override
    protected void fillDataView(int displayItemTypeId, int position, DisplayItem displayItem, RowCreator.ViewHolder viewHolder, LinearLayout panel)
            throws Exception {
        // A cell is clickable only when the table is editable and the item is not the filler row
        // (type -1) or a type -2 item at position 0, that is, the summary row at the top.
        final boolean enabled = (!_isReadOnly && (displayItemTypeId != -1 && (position != 0 || displayItemTypeId != FakeRowKeyValue)));

        panel.setEnabled(enabled);
        panel.setClickable(enabled);

        PlannerCell plannerCell = null;
        Iterator<View> iterator = viewHolder.getIterator();
        // Only the first view of the holder is checked; if it is a planner cell the whole item is
        // drawn as a date cell, otherwise the base row filling is used.
        if (iterator.hasNext()) {
            View view = iterator.next();
            if (view instanceof PlannerCell) {
                plannerCell = (PlannerCell) view;
            }
        }

        if (plannerCell != null) {
            plannerCell.setEnabled(enabled);
            plannerCell.setClickable(enabled);
            PlannerColumn column = (PlannerColumn) plannerCell.getTag(ColumnInfoTagKey);
            Integer columnIndex = (Integer) plannerCell.getTag(ColumnIndexTagKey);

            fillPlannerCell(position, columnIndex, column, displayItem, plannerCell);
        } else {
            super.fillDataView(displayItemTypeId, position, displayItem, viewHolder, panel);

            if (panel instanceof RowPanel) {
                // Display type 0 rows keep the base styling and skip the selection, background and
                // swipe setup below.
                if (displayItemTypeId == 0) {
                    return;
                }

                // In read-only mode the panel is made clickable again when a row-selected callback
                // exists, so rows can still be picked.
                if (_isReadOnly && _plannerParameters.onRowSelected != null) {
                    panel.setClickable(true);
                    panel.setEnabled(true);
                }

                boolean rowSelected = false;
                final Integer columnIndex = (Integer) panel.getTag(ColumnIndexTagKey);
                final Integer rowId = (Integer) panel.getTag(RowIdTagKey);

                // Only main-column panels, which have a row id and no column index, can show the
                // row as selected.
                if (rowId != null && columnIndex == null) {
                    final DataRow dataRow = getDataRowByItemId(rowId);

                    if (dataRow != null) {
                        rowSelected = dataRow.getItemId() == _lastSelectedRowId;
                    }
                }

                Integer rowStyleId = null;
                RowPanel rowPanel = (RowPanel) panel;
                rowPanel.setRowSelected(rowSelected);

                if (_parameters.dataTableAdapterParameter.rowStyleMapping != null) {
                    final DataRow displayRow = displayItem.getDataRow();

                    if (displayRow != null) {
                        rowStyleId = displayRow.getValueAsInt(_parameters.dataTableAdapterParameter.rowStyleMapping);
                    }
                }
                final int backgroundColor = (rowSelected ? PlannerViewSettings.SelectedRowBackground : Color.WHITE);
                // The selector drawable is loaded once from resources and reused for every row.
                if (_selectorBlueListDrawable == null) {
                    Resources res = _parameters.context.getResources();
                    _selectorBlueListDrawable = res.getDrawable(R.drawable.list_selector_background);
                }

                rowPanel.setBackground(backgroundColor, _selectorBlueListDrawable, rowStyleId);
                rowPanel.setRowStyleId(rowStyleId);

                // A section-row panel lights up when its column is the selected one; it looks up
                // the column by the panel's column-index tag.
                if (rowPanel.isTableSectionRow()) {
                    PlannerColumn column = (PlannerColumn) getUnfrozenColumnInfo(columnIndex);
                    rowPanel.setInSelectedColumn(column.isSelected());
                }

                rowPanel.setOnTouchListener(_onTouch);
            }
        }
    }

    @Override
    protected void fillFakeCell(int rowIndex, int columnIndex, LinearLayout cellView) {
        // Only real cells (row and column 0 or above) that are row panels are updated; header and
        // row-header positions are left untouched.
        if (rowIndex > -1 && columnIndex > -1 && cellView instanceof RowPanel) {
            RowPanel rowPanel = (RowPanel) cellView;

            if (rowPanel.isTableSectionRow()) {
                PlannerColumn column = (PlannerColumn) getUnfrozenColumnInfo(columnIndex);
                rowPanel.setInSelectedColumn(column.isSelected());
            }
        }
    }

    /**
     * Fills the main column header from the main frozen column; zoom buttons reflect whether
     * zooming out (false) or in (true) is currently allowed.
     */
    protected void fillFirstColumnHeaderViewWithData(int columnIndex, LinearLayout result) throws Exception {
        int colIndex;
        IColumnInfo column = _parameters.mainFrozenColumn;
        final FirstColumnHeaderItem firstColumnHeaderItem = (FirstColumnHeaderItem) result;

        firstColumnHeaderItem.setFiltered(false);
        firstColumnHeaderItem.setReadOnly(!column.isEditable());

        if (column instanceof PlannerColumn) {
            PlannerColumn plannerColumn = (PlannerColumn) column;
            firstColumnHeaderItem.setPlannerColumn(plannerColumn);
            firstColumnHeaderItem.setToday(plannerColumn.isCurrentDate());
            firstColumnHeaderItem.setSelected(plannerColumn.isSelected());
            firstColumnHeaderItem.setStyle(plannerColumn.getStyle());
        }

        firstColumnHeaderItem.setIsColumnExpanded(_isExpanded);
        firstColumnHeaderItem.setOnTouchListener(_onTouch);
        firstColumnHeaderItem.setZoomButtonsVisible(_plannerParameters.isZoomButtonsVisible);
        firstColumnHeaderItem.setZoomOutEnabled(_plannerParameters.zoomEnabled.isZoomEnabled(false));
        firstColumnHeaderItem.setZoomInEnabled(_plannerParameters.zoomEnabled.isZoomEnabled(true));

        // When the first column is not frozen it occupies index 0, so indexes shift down by one:
        // for example column 0 is tagged as -1.
        colIndex = columnIndex - ((!_firstColumnFrozen) ? 1 : 0);

        firstColumnHeaderItem.setTag(ColumnIndexTagKey, colIndex);
        firstColumnHeaderItem.setTag(ColumnInfoTagKey, column);

        if (_onFillTableCell != null) {
            _onFillTableCell.onFillHeaderCell(colIndex, firstColumnHeaderItem);
        }
    }

    @Override
    protected void fillHeaderViewWithData(int columnIndex, LinearLayout result) throws Exception {
        int colIndex;
        final boolean firstColumn = isFirstColumn(columnIndex);

        if (firstColumn) {
            fillFirstColumnHeaderViewWithData(columnIndex, result);
        } else {
            final IColumnInfo column = getUnfrozenColumnInfo(columnIndex);
            final PlannerHeaderItem headerItem = (PlannerHeaderItem) result;

            headerItem.setFiltered(false);
            headerItem.setReadOnly(!column.isEditable());
            headerItem.setTopHeaderText(column.getHeader());

            if (column instanceof PlannerColumn) {
                final PlannerColumn plannerColumn = (PlannerColumn) column;

                headerItem.setPlannerColumn(plannerColumn);
                headerItem.setToday(plannerColumn.isCurrentDate());

                // The header layout depends on the period type: daily headers show the column's
                // info text and style, weekly headers use style 3 or 4, and monthly headers use
                // style 5.
                final PlannerPeriodViewType plannerPeriodViewType = PlannerPeriodViewType.getType(
                        this._plannerParameters._properties.getPlannerPeriodViewType());

                switch (plannerPeriodViewType) {
                    case Daily:
                        final String infoText = plannerColumn.getInfoText();

                        headerItem.setBottomHeaderText(infoText);
                        headerItem.setStyle(plannerColumn.getStyle());
                        break;

                    case Weekly:
                        headerItem.setStyle(_plannerParameters.tableParameters.dataTableAdapterParameter.displayWeekNumbers ? 4 : 3);

                        // With week numbers shown, the column header moves to the bottom line and
                        // the top line becomes the short week label followed by the week of year
                        // of the column's start date, computed by a calendar in the default time
                        // zone and locale.
                        if (_plannerParameters.tableParameters.dataTableAdapterParameter.displayWeekNumbers) {
                            headerItem.setBottomHeaderText(column.getHeader());
                            StringBuilder headerTextBuilder = new StringBuilder(DateUtils.WEEK_SHORT_NAME_TRANSLATE);

                            GregorianCalendar calendar = new GregorianCalendar();
                            calendar.setTimeInMillis(plannerColumn.getStartDate().getMillis());
                            headerTextBuilder.append(calendar.get(Calendar.WEEK_OF_YEAR));

                            headerItem.setTopHeaderText(headerTextBuilder.toString());
                        }
                        break;
                    case Monthly:
                        headerItem.setStyle(5);
                        break;
                }

                headerItem.setSelected(plannerColumn.isSelected());
            }

            headerItem.setShowMonths(_plannerParameters._showMonths);
            headerItem.setOnTouchListener(_onTouch);
            // Same shift as for the main column header: with an unfrozen first column, header
            // index 5 is tagged as 4.
            colIndex = columnIndex - ((_firstColumnFrozen) ? 0 : 1);
            headerItem.setTag(ColumnIndexTagKey, colIndex);
            headerItem.setTag(ColumnInfoTagKey, column);

            if (_onFillTableCell != null) {
                _onFillTableCell.onFillHeaderCell(colIndex, headerItem);
            }
        }
    }

    @Override
    protected void groupDataSource() throws Exception {
        // Resolves the primary-key column index from the first declared primary key before
        // grouping, so later id lookups can use it.
        final List<String> primaryKeys = _parameters.dataSource.getPrimaryKeys();

        if (!primaryKeys.isEmpty()) {
            final String rowPrimaryKeyMapping = primaryKeys.get(0);

            _rowPrimaryKeyIndex = _parameters.dataSource.getDataRowCollection().getColumnIndex(rowPrimaryKeyMapping);
        }

        _displayItems.clear();
        // In editable mode the factory is asked to sort (true); in read-only mode it is not.
        _factory.createView(_displayItems, !_isReadOnly);
        setSections(_factory.getSections());
    }

    @Override
    protected boolean handleCellLongClick(View v) throws Exception {
        boolean result;

        // Read-only tables never consume a long click.
        if (_isReadOnly) {
            result = false;
        } else {
            result = true;
            Integer columnIndex = (Integer) v.getTag(ColumnIndexTagKey);
            final Integer rowId = (Integer) v.getTag(RowIdTagKey);

            if (rowId != null) {
                DataRow dataRow = getDataRowByItemId(rowId);

                if (dataRow != null) {
                    final Integer id = dataRow.getValueAsInt(_rowPrimaryKeyIndex);

                    // A long click on the filler row is declined, so the system can treat it as an
                    // ordinary touch.
                    if (id.equals(FakeRowKeyValue)) {
                        result = false;
                    } else {
                        // A long click on the main column selects the row if needed and then
                        // reports it; a long click on a date cell is handled by the base class.
                        if (columnIndex == null) {
                            int itemId = dataRow.getItemId();

                            if (itemId != _lastSelectedRowId) {
                                handleSelectedRow(itemId, dataRow);
                            }

                            if (_plannerParameters.onLongRowClicked != null) {
                                _plannerParameters.onLongRowClicked.itemClicked(rowId);
                            }
                        } else {
                            result = super.handleCellLongClick(v);
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    protected void handleHeaderClick(View v) throws Exception {
        final Integer columnIndex = (Integer) v.getTag(ColumnIndexTagKey);
        final IColumnInfo columnInfo = (IColumnInfo) v.getTag(ColumnInfoTagKey);
        // The header tap on the main column toggles its width in every mode; date-column headers
        // react only when the table is editable.
        final boolean firstColumn = isFirstColumn(columnIndex);

        if (firstColumn) {
            _isExpanded = !_isExpanded;
            _recalculateWidth = true;
            notifyDataSetChanged();
            if (_mainColumnWidthChanged != null) {
                _mainColumnWidthChanged.valueChanged();
            }
        } else if (!_isReadOnly) {
            final PlannerColumn column = (PlannerColumn) columnInfo;

            // Tapping the selected column again changes nothing; otherwise the new column is
            // flagged, the old one cleared, and any row selection dropped so that only one kind of
            // selection is active.
            if (_lastSelectedColumn == null || !_lastSelectedColumn.equals(column)) {
                column.setSelected(true);

                if (_lastSelectedColumn != null) {
                    _lastSelectedColumn.setSelected(false);
                }

                _lastSelectedColumn = column;

                if (_lastSelectedRowId != -1) {
                    _lastSelectedRowId = -1;
                }

                if (_plannerParameters.onSelectionChanged != null) {
                    // While an earlier selection task is pending, the tap only changes the
                    // selection flags; the callbacks and refresh happen when the pending task
                    // finishes.
                    if (_selectionChangedTask == null) {
                        ((IActivity) (_parameters.context)).showProgress();

                        // The column data is read on the main thread before the task starts and
                        // may be null if no group exists for the column's start date.
                        final PlannerColumnData plannerColumnData = _columnDataCollection.get(column.getStartDate());
                        _selectionChangedTask = new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... params) {
                                try {
                                    _plannerParameters.onSelectionChanged.selectionChanged(null, plannerColumnData);
                                } catch (Exception ex) {
                                    ExceptionHandler.handleException(ex);
                                }
                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void result) {
                                try {
                                    super.onPostExecute(result);
                                    // Cleared first so another header tap can start a new task
                                    // even if later steps throw.
                                    _selectionChangedTask = null;

                                    ((IActivity) (_parameters.context)).dismissProgress();
                                    if (_plannerParameters.onColumnSelected != null) {
                                        _plannerParameters.onColumnSelected.itemClicked(columnIndex);
                                    }

                                    notifyDataSetChanged();
                                } catch (Exception ex) {
                                    ExceptionHandler.handleException(ex);
                                }
                            }
                        };
                        _selectionChangedTask.execute();
                    }
                } else {
                    if (_plannerParameters.onColumnSelected != null) {
                        _plannerParameters.onColumnSelected.itemClicked(columnIndex);
                    }

                    notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean handleHeaderLongClick(View v) throws Exception {
        boolean result = false;

        if (!_isReadOnly) {
            final Integer columnIndex = (Integer) v.getTag(ColumnIndexTagKey);
            final boolean firstColumn = isFirstColumn(columnIndex);

            if (!firstColumn) {
                final PlannerColumn column = (PlannerColumn) getUnfrozenColumnInfo(columnIndex);

                if (_lastSelectedColumn == null || !_lastSelectedColumn.equals(column)) {
                    column.setSelected(true);

                    if (_lastSelectedColumn != null) {
                        _lastSelectedColumn.setSelected(false);
                    }

                    _lastSelectedColumn = column;

                    if (_lastSelectedRowId != -1) {
                        _lastSelectedRowId = -1;
                    }

                    if (_plannerParameters.onSelectionChanged != null) {
                        final PlannerColumnData plannerColumnData = _columnDataCollection.get(column.getStartDate());
                        _plannerParameters.onSelectionChanged.selectionChanged(null, plannerColumnData);
                    }
                }

                if (_plannerParameters.onColumnSelected != null) {
                    _plannerParameters.onColumnSelected.itemClicked(columnIndex);
                }

                if (_plannerParameters.onLongColumnClicked != null) {
                    _plannerParameters.onLongColumnClicked.itemClicked(columnIndex);
                }

                notifyDataSetChanged();
            }
            result = true;
        }

        return result;
    }

    @Override
    protected void handleImageColumnClick(View view) {
        // The row position is read from the parent view's position tag, because the image sits
        // inside the row view.
        final View parent = (View) view.getParent();
        final Integer position = (Integer) parent.getTag(PositionTag);

        if (position != null) {
            final DisplayItem item = _displayRows.get(position);
            final DataRow dataRow = item.getDataRow();

            if (dataRow != null) {
                final Integer id = dataRow.getValueAsInt(_rowPrimaryKeyIndex);

                // For any row but the filler row, the data source's selection is replaced by this
                // row before the image-click callback runs.
                if (!id.equals(FakeRowKeyValue)) {
                    _parameters.dataSource.clearSelectedItems();
                    _parameters.dataSource.addSelectedItem(dataRow);

                    if (_parameters.dataTableAdapterParameter.onImageColumnClicked != null) {
                        _parameters.dataTableAdapterParameter.onImageColumnClicked.onClick(view);
                    }
                }
            }
        }
    }

    protected void handleZoomInClick(View v) {
    }

    protected void handleZoomOutClick(View v) {
    }

    @Override
    protected void setupCellSelection(int position, RowCreator.ViewHolder viewHolder, DataRow dataRow) throws Exception {
    }

    @Override
    protected void setupPositionsTag(int rowId, int columnIndex, RowCreator.ViewHolder viewHolder) {
        // Every view of a date cell is tagged with its column info, column index and row id; the
        // click handlers and fillDataView read these tags back. Main column views are not tagged
        // here.
        if (!isFirstColumn(columnIndex)) {
            Iterator<View> iterator = viewHolder.getIterator();
            while (iterator.hasNext()) {
                View view = iterator.next();
                final IColumnInfo column = getUnfrozenColumnInfo(columnIndex);

                view.setTag(ColumnInfoTagKey, column);
                view.setTag(ColumnIndexTagKey, columnIndex);
                view.setTag(RowIdTagKey, rowId);
            }
        }
    }

    /**
     * Draws one date cell: finds the event for this row and column, shows its icon, and marks the
     * cell when its column or row is selected.
     */
    private void fillPlannerCell(int rowIndex, int columnIndex, PlannerColumn column, DisplayItem displayItem, PlannerCell plannerCell) throws Exception {
        final Date date = column.getStartDate();
        final Date dateEnd = column.getEndDate();
        Bitmap image = null;
        final DataRow dataRow = displayItem.getDataRow();
        // A cell with no data row uses the filler key -2, so only events stored under that key can
        // appear in it.
        final Integer rowId = (dataRow != null ? dataRow.getValueAsInt(_rowPrimaryKeyIndex) : FakeRowKeyValue);
        final Pair<Integer, Date> eventKey = Pair.create(rowId, date);
        PlannerEvent plannerEvent = null;

        if (_plannerParameters._properties.getPlannerPeriodViewType() == PlannerPeriodViewType.Daily.getValue()) {
            // Daily columns match an event by exact (row key, start date) pair.
            plannerEvent = _eventCollection.get(eventKey);
        } else {
            Iterator<Map.Entry<Pair<Integer, Date>, PlannerEvent>> it = _eventCollection.entrySet().iterator();

            // Period columns take the first event of this row whose date falls within the column's
            // range, both ends included, in the map's iteration order; other events in the same
            // range are not shown.
            while (plannerEvent == null && it.hasNext()) {
                final Map.Entry<Pair<Integer, Date>, PlannerEvent> element = it.next();
                final Pair<Integer, Date> key = element.getKey();
                final Integer eventRowId = key.first;
                final Date eventDate = key.second;

                if ((rowId.compareTo(eventRowId) == 0) && (eventDate.compareTo(date) >= 0) && (eventDate.compareTo(dateEnd) <= 0)) {
                    plannerEvent = element.getValue();
                }
            }
        }

        if (plannerEvent != null) {
            Integer iconId = plannerEvent.getIconId();

            if (iconId != null) {
                // The icon is fetched by id from the binary data provider; with no event or no
                // icon id the cell's image is cleared to null.
                image = _parameters.dataTableAdapterParameter.binaryDataProvider.getBitmap(iconId);
            }
        }

        plannerCell.setBitmap(image);
        plannerCell.setReadOnly(false);
        plannerCell.setInSelectedColumn(column.isSelected());

        final boolean inSelectedRow = isInSelectedRow(dataRow);
        plannerCell.setInSelectedRow(inSelectedRow);
        plannerCell.setStyleId(column.getStyle());
        plannerCell.setHeaderTextForNullDate(this._plannerHeaderTextForNullDate);

        if (_onFillTableCell != null) {
            // The fill callback gets the whole event map and the row key, so it can draw further
            // detail beyond the single event found here.
            _onFillTableCell.onFillTableCell(rowIndex, columnIndex, plannerCell, dataRow, plannerEvent, column, _eventCollection, rowId);
        }

        plannerCell.invalidate();
    }

    /**
     * Builds the filler row once and caches it; it resolves the primary-key index itself when
     * grouping has not yet done so.
     */
    private DataRow getFakeDataRow() {
        if (_fakeRow == null) {
            IDataSource dataSource = _parameters.dataSource;

            if (_rowPrimaryKeyIndex == null && dataSource != null) {
                final List<String> primaryKeys = dataSource.getPrimaryKeys();

                if (!primaryKeys.isEmpty()) {
                    final String rowPrimaryKeyMapping = primaryKeys.get(0);
                    final DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

                    if (rowPrimaryKeyMapping != null && dataRowCollection != null) {
                        _rowPrimaryKeyIndex = dataRowCollection.getColumnIndex(rowPrimaryKeyMapping);
                    }
                }
            }

            if (dataSource != null && _rowPrimaryKeyIndex != null) {
                final IData data = dataSource.getItems();

                if (data != null) {
                    DataTable dataTable = data.getData();
                    if (dataTable != null) {
                        final DataRowCollection dataRowCollection = dataTable.getRows();

                        if (dataRowCollection != null) {
                            int rowsSize = dataRowCollection.size();
                            // The filler row is built only when the table has rows and the last
                            // row is not already a filler row; otherwise null is returned and a
                            // later call tries again.
                            if (rowsSize > 0) {
                                final DataRow dataRow = dataRowCollection.get(rowsSize - 1);
                                final Integer id = dataRow.getValueAsInt(_rowPrimaryKeyIndex);

                                if (!id.equals(FakeRowKeyValue)) {
                                    DataColumnCollection columns = dataTable.getColumns();
                                    int size = columns.size();
                                    // Every value of the filler row is null except its primary
                                    // key; -3 is passed as the row's item id argument.
                                    Integer[] fakeContent = new Integer[size];
                                    fakeContent[_rowPrimaryKeyIndex] = FakeRowKeyValue;
                                    _fakeRow = new DataRow(dataTable, fakeContent, -3);
                                }
                            }
                        }
                    }
                }
            }
        }

        return _fakeRow;
    }

    /**
     * Sums the header (row -1) and each row before maxRowId, stopping early once maxHeight is
     * reached, and returns the space left. For example, a 50 px header and four 40 px rows in a
     * 400 px table leave 400 - 210 = 190 px; if the sum reaches 400 the result is 0.
     */
    private int getFakeRowHeight(int maxRowId, int maxHeight) {
        int currentRowId = -1;
        int currentHeight = 0;

        while (currentRowId < maxRowId && currentHeight < maxHeight) {
            currentHeight += getHeight(currentRowId++);
        }

        if (currentHeight >= maxHeight) {
            return 0;
        }

        return (maxHeight - currentHeight);
    }

    private DataRow getSummaryDataRow() {
        // Needs the primary-key index, so it returns null until groupDataSource or getFakeDataRow
        // has resolved it; once built, the row is cached.
        if (_summaryRow == null && _dataSource != null && _rowPrimaryKeyIndex != null) {
            final IData data = _dataSource.getItems();

            if (data != null) {
                DataTable dataTable = data.getData();
                if (dataTable != null) {
                    final DataRowCollection dataRowCollection = dataTable.getRows();

                    if (dataRowCollection != null) {
                        int rowsSize = dataRowCollection.size();
                        if (rowsSize > 0) {
                            final DataRow dataRow = dataRowCollection.get(0);
                            final Integer id = dataRow.getValueAsInt(_rowPrimaryKeyIndex);

                            // Built only when the first data row is not already a summary row; the
                            // row has all values null except its key -1, with -2 passed as its
                            // item id argument.
                            if (!id.equals(SummaryRowKeyValue)) {
                                DataColumnCollection columns = dataTable.getColumns();
                                int size = columns.size();
                                Integer[] fakeContent = new Integer[size];
                                fakeContent[_rowPrimaryKeyIndex] = SummaryRowKeyValue;
                                _summaryRow = new DataRow(dataTable, fakeContent, -2);
                            }
                        }
                    }
                }
            }
        }

        return _summaryRow;
    }

    private void handleSelectedRow(int itemId, DataRow dataRow) {
        // In editable mode the row becomes the selected row and any selected column is cleared, so
        // row and column selection never coexist.
        if (!_isReadOnly) {
            this._lastSelectedRowId = itemId;

            if (_lastSelectedColumn != null) {
                _lastSelectedColumn.setSelected(false);
                _lastSelectedColumn = null;
            }

            _parameters.dataSource.clearSelectedItems();
            _parameters.dataSource.addSelectedItem(dataRow);
            notifyDataSetChanged();
        } else if (_plannerParameters.onRowSelected != null) {
            _parameters.dataSource.clearSelectedItems();
            _parameters.dataSource.addSelectedItem(dataRow);

            notifyDataSetChanged();
        }

    }

    private boolean isInSelectedRow(DataRow dataRow) {
        boolean inSelectedRow = false;

        if (dataRow != null) {
            // Compares item ids, not primary-key values; a cell without a data row is never in the
            // selected row.
            inSelectedRow = (this._lastSelectedRowId == dataRow.getItemId());
        }
        return inSelectedRow;
    }
}
