/*
 * Builds the Android views of a table: cells for the frozen main column, single cells for the
 * unfrozen columns, header items and summary rows. The constructor gets one IRowCreator from the
 * RowItemsFactory, and every frozen-column cell reuses it. Before each frozen cell is built, the
 * row creator's column set is reset to either all frozen columns or a smaller list, depending on
 * the details flag. Unfrozen cells come from createTableCell, which picks a TableCell subclass by
 * column type. The private createCell then adds gravity, the edit-mode blocked background and the
 * data-item listeners, and the cell is wrapped in a RowPanel. Subclasses can override
 * createHeaderItem and createTableCell to supply other header or cell views.
 */
package zallatia.controls.table.cell;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.IColumnInfo;
import zallatia.common.TimeDateFormat;
import zallatia.common.exception.LibraryException;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.Label;
import zallatia.controls.R;
import zallatia.controls.multirowlist.RowPanel;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.controls.multirowlist.adapter.rowitemscreator.RowItemsFactory;
import zallatia.controls.multirowlist.rowcreator.IRowCreator;
import zallatia.controls.multirowlist.rowcreator.RowCreator;
import zallatia.controls.table.TableHeaderItem;
import zallatia.controls.table.TableViewSettings;

import java.util.ArrayList;
import java.util.List;

public class TableCellCreator {

    // Default values
    public static final int DefaultFrozenColumnColor = Color.WHITE;

    /**
     * Left and right padding passed to setPadding, so it is in pixels; createSummaryCell uses it.
     */
    private static final int Padding = 8;

    // Protected fields
    protected final TableCellCreatorParameters _parameters;

    /**
     * Always the first entry of the reduced frozen list, and its field mapping keeps it from being
     * added twice; it and its mapping must be non-null whenever a cell is built with details off.
     */
    private final IColumnInfo _mainFrozenColumn;

    /**
     * Indexed directly by createCell's columnIndex, so any index other than -1 must lie within
     * this list.
     */
    private final List<IColumnInfo> _unfrozenColumnCollection;

    /**
     * Used whole when details are on; when they are off, findColumnWihoutDetails filters it.
     */
    private final List<IColumnInfo> _frozenColumnCollection;

    /**
     * One row creator shared by every frozen cell; refreshColumns changes its state, so each
     * frozen cell resets the columns before building.
     */
    private final IRowCreator _rowCreator;

    // Constructor

    public TableCellCreator(
            RowItemsFactory rowItemsFactory,
            TableCellCreatorParameters parameters,
            List<IColumnInfo> frozenColumnCollection,
            List<IColumnInfo> unfrozenColumnCollection,
            IColumnInfo mainFrozenColumn)
                    throws Exception {

        // The row creator gets the technical, data, data-action and long-click handlers held in
        // the parameters; parameters is dereferenced here before it is stored, so it cannot be
        // null.
        _rowCreator = rowItemsFactory.createRowCreator(
                parameters.technicalItemClick,
                parameters.dataItemClick,
                parameters.dataItemActionClick,
                parameters.dataItemLongClick,
                true);

        _parameters = parameters;

        _unfrozenColumnCollection = unfrozenColumnCollection;
        _frozenColumnCollection = frozenColumnCollection;

        _mainFrozenColumn = mainFrozenColumn;
    }

    // Public Methods

    public LinearLayout createCell(int columnIndex,
                                   boolean detailsOn,
                                   int itemType,
                                   DisplayItem displayItem) throws LibraryException {

        RowPanel rowPanel;
        LinearLayout cell;

        // -1 selects the frozen main column; any other value is a position in the unfrozen column
        // list.
        if (columnIndex == -1) {

            // Frozen (main) column: built by the row creator from the frozen columns
            if (detailsOn) {
                // Columns are set on every call, because an earlier call may have left the shared
                // row creator with the other column set.
                _rowCreator.refreshColumns(_frozenColumnCollection);
            } else {
                List<IColumnInfo> noDetailsColumnCollection = findColumnWihoutDetails();
                _rowCreator.refreshColumns(noDetailsColumnCollection);
            }

            // The grouping level comes from the display item, so the same row creator builds cells
            // for every grouping level.
            cell = _rowCreator.createColumnControl(itemType, displayItem.getGroupingLevel());
            // Every frozen cell has the fixed MainColumnWidth and fills the row height.
            cell.setLayoutParams(new AbsListView.LayoutParams(
                    TableViewSettings.MainColumnWidth,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Item type 0 keeps whatever background the row creator set; every other type is
            // painted DefaultFrozenColumnColor.
            if (itemType != 0) {
                cell.setBackgroundColor(DefaultFrozenColumnColor);
            }

            cell.setGravity(Gravity.CENTER_VERTICAL);

        } else {

            // RowPanel is assignable to LinearLayout, so one object serves as both the returned
            // cell and the panel that holds the table cell.
            cell = rowPanel = new RowPanel(_parameters.context);

            //
            // Create cell for Row Panel
            //
            IColumnInfo column = _unfrozenColumnCollection.get(columnIndex);
            // The scaled width sizes the panel's layout params at the end of this branch.
            int width = column.getWidthScaled();

            // Calls the private overload that takes an IColumnInfo, not this method recursively.
            TableCell tableCell = createCell(column);

            // Disable cell if it is a summary item
            tableCell.setEnabled(displayItem.getDisplayItemType() != -1 &&
                    displayItem.getDisplayItemType() != -2);

            // Row panel have only one child.
            rowPanel.addView(tableCell, new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // A ViewHolder holding the single table cell is stored as the panel's tag, so the cell
            // can be reached from the panel through getTag.
            RowCreator.ViewHolder cellViewHolder = new RowCreator.ViewHolder();
            cellViewHolder.addView(tableCell);

            rowPanel.setTag(cellViewHolder);
            rowPanel.setIsTableView(true);
            // The width comes from the column, and the height fills the row.
            rowPanel.setLayoutParams(new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        return cell;
    }

    /**
     * Builds a header item and adds only the optional settings that are present in the parameters.
     */
    public BaseTableHeaderItem createHeader(int columnIndex) {

        BaseTableHeaderItem headerItem = createHeaderItem(columnIndex);

        View.OnClickListener nextHeaderClick = _parameters.headerClick;

        // A null listener leaves the item as createHeaderItem returned it; setClickable is set
        // only when some listener is attached.
        if (nextHeaderClick != null) {
            headerItem.setClickable(true);
            headerItem.setOnClickListener(nextHeaderClick);
        }

        View.OnLongClickListener nextHeaderLongClick = _parameters.headerLongClick;

        if (nextHeaderLongClick != null) {
            headerItem.setClickable(true);
            headerItem.setOnLongClickListener(nextHeaderLongClick);
        }

        // A null size keeps the header item's own default text size.
        Float columnHeaderTextSize = _parameters.columnHeaderTextSize;
        if (columnHeaderTextSize != null) {
            headerItem.setHeaderTextSize(columnHeaderTextSize);
        }

        return headerItem;
    }

    /**
     * Builds a white, padded summary row with a divider that holds one bold Label showing
     * titleText.
     */
    public RowPanel createSummaryCell(String titleText) {

        RowPanel summaryRow = new RowPanel(_parameters.context);

        summaryRow.setBackgroundColor(Color.WHITE);
        summaryRow.setPadding(Padding, 0, Padding, 0);
        summaryRow.setShowDivider(true);
        summaryRow.setIsTableView(true);

        Label summaryTitle = new Label(_parameters.context);

        summaryTitle.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        summaryTitle.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        summaryTitle.setTextSize(14.7f);
        summaryTitle.setTypeface(Typeface.BOLD);
        summaryTitle.setText(titleText);

        // RowPanel has only one child
        summaryRow.addView(summaryTitle);

        return summaryRow;
    }

    // Protected Methods

    protected BaseTableHeaderItem createHeaderItem(int columnIndex) {
        // The default ignores columnIndex and gives every column the same header type; overrides
        // can vary it by column.
        return new TableHeaderItem(_parameters.context);
    }

    /**
     * Chooses the cell class from the column type; getColumnType is switched on as an enum, so a
     * null type throws NullPointerException.
     */
    protected TableCell createTableCell(IColumnInfo columnInfo) throws LibraryException {

        TableCell tableCell;

        switch (columnInfo.getColumnType()) {

            // Check box, checkable text box and tri-state button columns all share CheckBoxCell.
            case CheckBox:
            case CheckableTextBox:
            case TriStateButton:
                tableCell = createCheckBoxCell(columnInfo);
                break;

            case ChooseFromTheList:
                // A list column gets a picker cell only in table edit mode; otherwise it is shown
                // as plain text.
                if (_parameters.isTableEditMode) {
                    tableCell = createChooseFromTheListCell(columnInfo);
                } else {
                    tableCell = createTextCell(columnInfo);
                }
                break;

            case Text:
            case Email:
            case WebAddress:
            case Number:
            case Identifier:
                tableCell = createTextCell(columnInfo);
                break;

            case Date:
                tableCell = createDateTimeCell(columnInfo);
                break;

            case Image:
            case ImageCollection:
                tableCell = createImageCollectionCell(columnInfo);
                break;

            // Types not listed fall back to the base TableCell.
            default:
                tableCell = new TableCell(_parameters.context, columnInfo, _parameters.isTableEditMode);
        }

        return tableCell;
    }

    // Private Methods

    private TableCell createCell(IColumnInfo columnInfo) throws LibraryException {

        // The cell comes from the overridable factory, so cells from subclasses still get the
        // gravity, blocked background and listeners below.
        TableCell cell = createTableCell(columnInfo);

        cell.setGravity(Gravity.CENTER);

        // In edit mode, cells of non-editable columns are shown as blocked.
        if (_parameters.isTableEditMode && !columnInfo.isEditable()) {
            // Only edit mode marks a non-editable column; outside edit mode every cell keeps its
            // own background.
            cell.setBackgroundResource(R.drawable.bg_pattern_block);
        }

        // Set custom click listener
        cell.setOnClickListener(_parameters.dataItemClick);
        // For a TextCell the click listener set above does not replace the view's own handler:
        // TextCell overrides setOnClickListener to store the handler and calls it from its
        // internal click handling.
        cell.setOnLongClickListener(_parameters.dataItemLongClick);

        return cell;
    }

    // Create CheckBox cell.
    private TableCell createCheckBoxCell(IColumnInfo columnInfo) {

        // Every check box cell is wired to the shared checked-change listener.
        CheckBoxCell cell = new CheckBoxCell(_parameters.context, columnInfo, _parameters.isTableEditMode);
        cell.setOnCheckedChangeListener(_parameters.checkedChangeListener);
        // The cell is three-state unless checkBoxTwoStateOnlySwitch is set.
        cell.setIsThreeState(!_parameters.checkBoxTwoStateOnlySwitch);

        return cell;
    }

    private TableCell createChooseFromTheListCell(IColumnInfo columnInfo) {

        ChooseFromTheListCell cell = new ChooseFromTheListCell(_parameters.context, columnInfo, _parameters.isTableEditMode);
        // Selection changes in the picker go to the shared selectionChanged handler.
        cell.setSelectedChanged(_parameters.selectionChanged);

        return cell;
    }

    // Creates the date-time cell.
    private TableCell createDateTimeCell(IColumnInfo columnInfo) throws LibraryException {

        ColumnAttributes attributes = columnInfo.getColumnAttributes();
        // Date is the format unless the column has a TimeDateFormat attribute.
        TimeDateFormat type = TimeDateFormat.Date;

        if (attributes != null) {

            ColumnAttribute columnAttribute = attributes.getAttribute(ColumnAttributeType.TimeDateFormat.getValue());

            if (columnAttribute != null) {
                // The attribute text must be an integer; Integer.parseInt throws
                // NumberFormatException otherwise, and that exception passes out of createCell.
                int value = Integer.parseInt(columnAttribute.getValue());
                type = TimeDateFormat.getType(value);
            }
        }

        // Week-number display and edit mode come from the parameters; the format comes from the
        // column attribute.
        DateTimeCell dateTimeCell = new DateTimeCell(_parameters.context, columnInfo, type,
                _parameters.isTableEditMode, _parameters.displayWeekNumbers);

        dateTimeCell.setOnDateTimeChanged(_parameters.dateChanged);

        return dateTimeCell;
    }

    // Creates the image-collection cell.
    private TableCell createImageCollectionCell(IColumnInfo columnInfo) {
        // Image and image-collection columns both get this cell, with the photo directory and
        // photo flags from the parameters.
        ImageCollectionCell cell = new ImageCollectionCell(
                _parameters.context,
                columnInfo,
                _parameters.directory,
                _parameters.onlyNewPhotoCanBeTaken,
                _parameters.isTableEditMode,
                _parameters.showHistoryPhotoButton);
        return cell;
    }

    // Creates the text cell.
    private TableCell createTextCell(IColumnInfo columnInfo) {

        TextCell cell = new TextCell(_parameters.context, columnInfo, _parameters.isTableEditMode);
        // Every text cell reports edits to the one shared textCellTextChanged handler.
        cell.setOnTextChanged(_parameters.textCellTextChanged);

        return cell;
    }

    // Gets the column without details.
    private List<IColumnInfo> findColumnWihoutDetails() {

        // The main column goes first. Frozen columns are then added only if their field mapping
        // differs from the main column's and their column id is negative. Example: main column
        // mapping "Name", frozen list [Name id 3, Qty id -1, Price id 5] gives [main, Qty].
        List<IColumnInfo> noDetailsColumnCollection = new ArrayList<>();
        noDetailsColumnCollection.add(_mainFrozenColumn);

        // Calling equals on this value means a null mapping on the main column throws
        // NullPointerException; a null mapping on another column only counts as different.
        String mappingLabel = _mainFrozenColumn.getFieldMapping();

        for (IColumnInfo column : _frozenColumnCollection) {

            boolean containColumn = !mappingLabel.equals(column.getFieldMapping());
            boolean containDetail = column.getColumnId() < 0;

            if (containColumn && containDetail) {
                noDetailsColumnCollection.add(column);
            }
        }

        return noDetailsColumnCollection;
    }
}
