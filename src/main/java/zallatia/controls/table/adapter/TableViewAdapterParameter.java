/*
 * Gathers the settings a table adapter needs into one object: the constructor copies its arguments
 * into public fields and builds a nested AdapterParameters for the row-based list code. Some
 * arguments, namely the two binary services, the background colour mapping, the row style mapping
 * member and displayWeekNumbers, are not kept as fields and reach only that nested object. Most
 * fields are final; the zoom listeners and the four fields below them can be reassigned after
 * construction.
 */
package zallatia.controls.table.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import zallatia.common.Date;
import zallatia.common.FilterOperation;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.multirowlist.PresentationType;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.IAdapterParameters;
import zallatia.controls.table.IOnDataSetChanged;
import zallatia.controls.table.TableView;
import zallatia.controls.table.cell.TableCellCreator;
import zallatia.controls.textbox.NumericTextBox;
import zallatia.datasource.IDataSource;

import java.io.File;
import java.util.List;

public class TableViewAdapterParameter implements IAdapterParameters {

	//#region Data Attributes (1)

	public final AdapterParameters dataTableAdapterParameter;

	//#endregion Data Attributes 

	//#region Fields (29)

	public final Context context;
	public final TableView tableView;
	public final NumericTextBox fakeTextBox;
	/**
	 * Taken as given; nothing here checks it against the sizes of the two column lists.
	 */
	public final int columnCount;
	public final IDataSource dataSource;
	/**
	 * Both column lists are stored by reference, so later changes to the caller's lists show
	 * through here.
	 */
	public final List<IColumnInfo> frozenColumns;
	public final List<IColumnInfo> unfrozenColumns;
	public final IColumnInfo mainFrozenColumn;
	public final File directory;
	public final boolean onlyNewPhotoCanBeTaken;
	public final zallatia.common.Date photoLimitDate;
	public final View.OnClickListener itemClickListener;
	public final IOnDataSetChanged onDataSetChanged;
	public final AdapterView.OnItemLongClickListener itemLongClickListener;
	public final Integer maximumFileSize;
	public final boolean isEditMode;
	public final TableCellCreator cellCreator;
	public final OnItemClicked onRowSelected;
	public final String firstColumnHeader;
	public final boolean markedSelector;
	public final Float columnHeaderTextSize;
	public final Integer defaultColumnHeaderHeight;
	public final boolean showHistoryPhotoButton;
	/**
	 * The zoom listeners are not set by the constructor and stay null until a caller assigns them.
	 */
	public View.OnClickListener zoomOutOnClickListener;
	public View.OnClickListener zoomInOnClickListener;

	/**
	 * These four are not final, so their constructor values can be replaced later.
	 */
	public boolean showSummaryRow;
	public String summaryRowTitle;
	public Integer fakeCellBackgroundStyleId;
	public boolean checkBoxTwoStateOnlySwitch;

	//#endregion Fields 

	//#region Constructors (1)

	public TableViewAdapterParameter(Context context, TableView tableView, NumericTextBox fakeTextBox, IDataSource dataSource, int columnCount,
					List<IColumnInfo> frozenColumns, List<IColumnInfo> unfrozenColumns, IColumnInfo mainFrozenColumn, IBinaryService binaryDataService,
					IBinaryService businessObjectBinaryDataService, File directory, boolean onlyNewPhotoCanBeTaken, Date photoLimitDate,
					View.OnClickListener itemClickListener, String listRowBackgroundColorMapping, IOnDataSetChanged onDataSetChanged,
					AdapterView.OnItemLongClickListener itemLongClickListener, Integer maximumFileSize, boolean isEditMode, TableCellCreator cellCreator,
					String tableRowStyleMappingDataMember, boolean showSummaryRow, String summaryRowTitle, OnItemClicked onRowSelected,
					String firstColumnHeader, boolean markedSelector, Integer fakeCellBackgroundStyleId, Float columnHeaderTextSize,
					Integer defaultColumnHeaderHeight, boolean showHistoryPhotoButton, boolean checkBoxTwoStateOnlySwitch, boolean displayWeekNumbers) {

		this.context = context;
		this.tableView = tableView;
		this.fakeTextBox = fakeTextBox;
		this.columnCount = columnCount;
		this.dataSource = dataSource;
		this.frozenColumns = frozenColumns;

		this.unfrozenColumns = unfrozenColumns;
		this.mainFrozenColumn = mainFrozenColumn;
		this.directory = directory;
		this.onlyNewPhotoCanBeTaken = onlyNewPhotoCanBeTaken;

		this.photoLimitDate = photoLimitDate;
		this.itemClickListener = itemClickListener;
		this.onDataSetChanged = onDataSetChanged;
		this.maximumFileSize = maximumFileSize;

		this.itemLongClickListener = itemLongClickListener;
		this.isEditMode = isEditMode;
		this.cellCreator = cellCreator;

		this.showSummaryRow = showSummaryRow;
		this.summaryRowTitle = summaryRowTitle;
		this.onRowSelected = onRowSelected;
		this.firstColumnHeader = firstColumnHeader;
		this.markedSelector = markedSelector;
		this.fakeCellBackgroundStyleId = fakeCellBackgroundStyleId;

		this.columnHeaderTextSize = columnHeaderTextSize;
		this.defaultColumnHeaderHeight = defaultColumnHeaderHeight;
		this.showHistoryPhotoButton = showHistoryPhotoButton;
		this.checkBoxTwoStateOnlySwitch = checkBoxTwoStateOnlySwitch;

		// The arguments are positional; the literal nulls, falses and zeros fill positions this
		// table does not supply, and the trailing true and 0 are fixed as well, so any change to
		// the AdapterParameters signature means checking this whole list position by position.
		dataTableAdapterParameter = new AdapterParameters(context, frozenColumns, null, null, null, null,
						null, null, false, false, PresentationType.Row, dataSource, binaryDataService,
						businessObjectBinaryDataService, null, null, null, null, null, null, listRowBackgroundColorMapping, null,
						null, null, null, null, false, 0, null, false, null, null, false, null, SortDirection.Ascending, false, null,
						null, null, null, null, false, null, tableRowStyleMappingDataMember, false, null, null,
						null, null, null, null, null, displayWeekNumbers, true, 0, null, FilterOperation.Contains);
	}

	//#endregion Constructors 
}
