/*
 * Shows calendar events as one vertically scrolling MultiRowList whose sections are grouped by the
 * TaskDate field, as an IDisplayView. Construction stores the binary services and the
 * CalendarData, builds the list and registers four column layouts under grouping levels 0 to 3.
 * The list's column-layout mapping is set to the "ColumnLevel" field. setDataSource hands the
 * source to the list, refreshes the adapter and then scrolls to the section of CalendarData's
 * selected date. Adapters come from handleCreateAdapter through the custom-adapter callback. A row
 * click with a registered selection listener first stores the first selected row in CalendarData
 * and then notifies that listener.
 */
package zallatia.controls.calendar.views.displayviews.list;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnsData;
import zallatia.common.CustomColor;
import zallatia.common.Date;
import zallatia.common.ICalendarEventsManager;
import zallatia.common.IColumnInfo;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.listeners.OnCopyMoveEvent;
import zallatia.controls.calendar.listeners.OnDaySelected;
import zallatia.controls.calendar.listeners.OnDeleteAllActivities;
import zallatia.controls.calendar.listeners.OnEditModeChanged;
import zallatia.controls.calendar.listeners.OnModifyItem;
import zallatia.controls.calendar.listeners.OnNewEvent;
import zallatia.controls.calendar.listeners.OnSelectedEvent;
import zallatia.controls.calendar.views.displayviews.IDisplayView;
import zallatia.controls.columns.ImageColumn;
import zallatia.controls.columns.TextColumn;
import zallatia.controls.events.OnItemClicked;
import zallatia.controls.list.ListType;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.OnCreateCustomAdapter;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.DataTableAdapter;
import zallatia.controls.multirowlist.adapter.IAdapterParameters;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.util.List;

/**
 * Wraps a single child, the MultiRowList, and fills its parent in both directions.
 */
public class ListView extends LinearLayout implements IDisplayView{
	/**
	 * Both constructors call super first and then initialize. The field initializers for
	 * _createCustomAdapter and _itemClicked run between those two steps, so both callbacks exist
	 * before initializeList registers them with the list.
	 */
	public ListView(Context context, AttributeSet attrs, IBinaryService binaryProvider,
			IBinaryService businessBinaryProvider, CalendarData calendarData) {
		super(context, attrs);
		
		initialize(context, binaryProvider, businessBinaryProvider, calendarData);		
	}
	public ListView(Context context, IBinaryService binaryProvider,
			IBinaryService businessBinaryProvider, CalendarData calendarData) {
		super(context);
		
		initialize(context, binaryProvider, businessBinaryProvider, calendarData);		
	}
	
	@Override
	public void clear() {
	}
	
	@Override
	public void clearSelection() {
	}
	
	/**
	 * Returns a new two-element array with both entries null on every call.
	 */
	@Override
	public Date[] getCurrentViewDateRange() {
		Date[] result = { null, null };	
		return result;
	}
	
	@Override
	public Date getScrolledTime() {
		return null;
	}
	
	/**
	 * The scroll target comes from CalendarData's selected date. Scrolling is skipped until a data
	 * source is set. Any exception raised while scrolling goes to ExceptionHandler instead of
	 * reaching the caller.
	 */
	@Override
	public void setScrolledTime(Date scrolledTime) {
		try {
			scrollToContextDate();
		}
		catch (Exception exception) {
			ExceptionHandler.handleException(exception);
		}
	}
	
	@Override
	public String getTitleName() {
		// The title is resolved once, when the class is initialized, through the Dictionary
		// singleton.
		return ListViewTitleText;
	}
		
	@Override
	public boolean invokeEditModeFinish(boolean forceValidation) throws Exception {
		return false;
	}
	
	@Override
	public boolean isDataSourceSet() {
		// Becomes true after setDataSource is called with a non-null source.
		return _dataSource != null;
	}
	
	public void openOrCloseSearchPanel() throws Exception { 
		// Delegates straight to the list; this view keeps no search state of its own.
		_listView.openOrCloseSearchPanel();
	}
	
	@Override
	public void refresh() throws Exception {
		// Re-binds the list through its adapter. setDataSource also calls this after swapping the
		// source.
		_listView.refreshAdapter();
	}
	
	@Override
	public void setCalendarEventManager(ICalendarEventsManager calendarEventsManager) {
		
	}
		
	/**
	 * The order matters here. The field is stored first because scrollToContextDate only scrolls
	 * when _dataSource is non-null. The list gets the source before refresh so the adapter
	 * rebuilds from the new rows. The scroll comes last so the date sections already exist. With a
	 * null source, the list still receives null but the scroll is skipped.
	 */
	@Override
	public void setDataSource(IDataSource dataSource) throws Exception {
		_dataSource = dataSource;
		_listView.setDataSource(_dataSource);
		refresh();
		scrollToContextDate();
	}
	
	@Override
	public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent) {
		
	}
	
	@Override
	public void setOnModifyItem(OnModifyItem onModifyItem) {
		
	}
	
	@Override
	public void setOnDaySelected(OnDaySelected onDaySelected) {	
	
	}
	
	@Override
	public void setOnDeleteActivitiesForDay(OnDeleteAllActivities onDeleteAllActivities) {
		
	}
	
	@Override
	public void setOnEditModeChanged(
			OnEditModeChanged onEditModeChanged) {
		
	}
	
	@Override
	public void setOnNewEvent(OnNewEvent onNewEvent) {
		
	}
	
	@Override
	public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent) {	
		// Read only by _itemClicked. Passing null stops click notifications and also the copy of
		// the selected row into CalendarData.
		_onSelectedEvent = onSelectedEvent;
	}
	
	/**
	 * Reached through _createCustomAdapter whenever the list needs an adapter. Because it is
	 * protected, a subclass can override it to supply a different DataTableAdapter.
	 */
	protected DataTableAdapter handleCreateAdapter(AdapterParameters adapterParameters) throws Exception {		
		DataTableAdapter dataTableAdapter = new CalendarAdapter(adapterParameters);
		return dataTableAdapter;
	}

	/**
	 * Address colour, also used by createHeaderAttribute for the italic header and description
	 * text.
	 */
	private static final int AddressTextColor = CustomColor.LIST_VIEW_ADDRESS_TEXT_COLOR;
	
	/**
	 * Width given to the icon column built by createIconColumn.
	 */
	private static final int IconWidth = 25;
	private static final int HourTextColor = CustomColor.LIST_VIEW_HOUR_TEXT_COLOR;
	private static final String ListViewTitleText = Dictionary.getInstance().translate("a831aafd-825c-41f4-afee-46da1265224d", "Plan dnia", ContextType.UserMessage);	
	private static final int PriorityWidth = 15;
	/**
	 * Attached to every end-date column as its SeparatorText attribute.
	 */
	private static final String SeparatorText = "-";
	private static final int StatusTextColor = CustomColor.LIST_VIEW_STATUS_TEXT_COLOR;
	
	/**
	 * Both binary services are kept so initializeList can pass them to the MultiRowList
	 * constructor.
	 */
	private IBinaryService _binaryProvider;
	private IBinaryService _businessBinaryProvider;
	/**
	 * Receives the clicked row in onSelectedEvent and supplies the date used by
	 * scrollToContextDate.
	 */
	private CalendarData _calendarData; 
	private IDataSource _dataSource;
	private MultiRowList _listView;
	private OnSelectedEvent _onSelectedEvent;
	
	/**
	 * Bridges the list's adapter request to handleCreateAdapter. The cast assumes the list passes
	 * an AdapterParameters instance; any other IAdapterParameters implementation raises
	 * ClassCastException here.
	 */
	private OnCreateCustomAdapter _createCustomAdapter = new OnCreateCustomAdapter() {
		@Override
		public DataTableAdapter create(IAdapterParameters adapterParameters) throws Exception {
			DataTableAdapter dataTableAdapter = handleCreateAdapter((AdapterParameters)adapterParameters);
			return dataTableAdapter;
		}
	};
	
	/**
	 * The clicked position is not used; the row is read from the list's selection instead.
	 * CalendarData is updated before the listener fires, so the listener can already read the new
	 * row. Without a listener, a click changes nothing in this view.
	 */
	private OnItemClicked _itemClicked = new OnItemClicked() {
		@Override
		public void itemClicked(int position) throws Exception {
			if (_onSelectedEvent != null){
				onSelectedEvent();
				_onSelectedEvent.selectedEvent();
			}
		}
	};
	
	/**
	 * Layout for grouping level 1. The bold 10-size Header line sits at level 1. The begin date,
	 * absence type and end date sit at level 2, with both dates in "DS" format under Header. The
	 * status sits at level 3. The description, in italic header style, is also at level 3 with a
	 * separator. Every column here gets grouping level 1, so the list shows this set only for rows
	 * with that level.
	 */
	private void createAbsenceLayout(ColumnsData columns) {
		int level = 1;
		IColumnInfo priorityColumnInfo = createPriorityIconColumn();
		priorityColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(priorityColumnInfo);
		
		IColumnInfo importantColumnInfo = createIconColumn();
		importantColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(importantColumnInfo);
			
		ColumnAttributes mainColumnAttributes = createMainColumnAttributes();
		
		IColumnInfo headerColumnInfo = createHeaderColumn(1, null);
		headerColumnInfo.setGroupingLevel(level);
		headerColumnInfo.setColumnAttributes(mainColumnAttributes);
		columns.addDataGridColumnInfo(headerColumnInfo);
		
		IColumnInfo beginDateColumnInfo = createBeginDateColumn("Header", "DS", false);
		beginDateColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(beginDateColumnInfo);
		
		IColumnInfo absenceTypeColumnInfo = createAbsenceTypeColumn();
		absenceTypeColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(absenceTypeColumnInfo);
		
		// A width of -1 equals LayoutParams.MATCH_PARENT. The other layouts pass WRAP_CONTENT
		// here.
		IColumnInfo endDateColumnInfo = createEndDateColumn(2, "Header", "DS", -1, false, false);
		endDateColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(endDateColumnInfo);
	
		IColumnInfo statusColumnInfo = createStatusNameColumn("Header");	
		statusColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(statusColumnInfo);
		
		ColumnAttributes headerAttributes = createHeaderAttribute();
		
		IColumnInfo descriptionColumnInfo = createDescriptionColumn(3, true);
		descriptionColumnInfo.setGroupingLevel(level);
		descriptionColumnInfo.setColumnAttributes(headerAttributes);

		columns.addDataGridColumnInfo(descriptionColumnInfo);
	}
	
	/**
	 * Uses column id 9, which createDateColumn also uses. The two columns are never added to the
	 * same grouping level. The field mapping is used exactly as written.
	 */
	private IColumnInfo createAbsenceTypeColumn() {
		TextColumn columnInfo = new TextColumn();
				
		columnInfo.setColumnId(9);
		columnInfo.setWidth(LayoutParams.WRAP_CONTENT);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(2);
		columnInfo.setParentMapping("Header");
		columnInfo.setFieldMapping("__15_100030");
		
		return columnInfo;
	}
	
	/**
	 * Level-2 line under Context, drawn at size 8 in the address colour. It is used only by the
	 * normal and all-day layouts.
	 */
	private IColumnInfo createAddressColumn() {
		TextColumn columnInfo = new TextColumn();
		ColumnAttributes columnAttributes = new ColumnAttributes();
		
		ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(8f));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(AddressTextColor));
		columnAttributes.add(columnAttribute);
		
		columnInfo.setColumnId(6);
		columnInfo.setWidth(LayoutParams.WRAP_CONTENT);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(2);
		columnInfo.setParentMapping("Context");
		columnInfo.setFieldMapping("Address");
		columnInfo.setColumnAttributes(columnAttributes);
				
		return columnInfo;
	}
	
	/**
	 * Gives the begin-date column size 8, bold, the hour colour and END gravity. Example: the
	 * normal layout passes ("Context", "TS", true) and gets five attributes, including
	 * ColumnFormatMapping to the "ColumnFormat" field. The absence layout passes ("Header", "DS",
	 * false) and gets four. A null flag would throw NullPointerException on unboxing.
	 */
	private IColumnInfo createBeginDateColumn(String parentMapping, String format, Boolean addColumnFormatAttribute) {
		TextColumn columnInfo = new TextColumn();
		ColumnAttributes columnAttributes = new ColumnAttributes();
		
		ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(8f));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextStyle.getValue(), Integer.toString(Typeface.BOLD));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(HourTextColor));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.HorizontalGravity.getValue(), Integer.toString(Gravity.END));
		columnAttributes.add(columnAttribute);
		
		if (addColumnFormatAttribute) {
			columnAttribute = new ColumnAttribute(ColumnAttributeType.ColumnFormatMapping.getValue(), "ColumnFormat");
			columnAttributes.add(columnAttribute);
		}
		
		columnInfo.setColumnId(4);
		columnInfo.setWidth(LayoutParams.WRAP_CONTENT);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(1);
		columnInfo.setParentMapping(parentMapping);
		columnInfo.setFieldMapping("StartDate");
		columnInfo.setFormat(format);
		columnInfo.setColumnAttributes(columnAttributes);	
			
		return columnInfo;
	}
	
	/**
	 * Uses the same styling as the begin date but is fixed to DateCreated under Header in "DS"
	 * format with column id 11. Only the note layout uses it.
	 */
	private IColumnInfo createCreateDateColumn() {
		TextColumn columnInfo = new TextColumn();
		ColumnAttributes columnAttributes = new ColumnAttributes();
		
		ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(8f));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextStyle.getValue(), Integer.toString(Typeface.BOLD));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(HourTextColor));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.HorizontalGravity.getValue(), Integer.toString(Gravity.END));
		columnAttributes.add(columnAttribute);
		
		columnInfo.setColumnId(11);
		columnInfo.setWidth(LayoutParams.WRAP_CONTENT);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(1);
		columnInfo.setFieldMapping("DateCreated");
		columnInfo.setParentMapping("Header");
		columnInfo.setFormat("DS");
		columnInfo.setColumnAttributes(columnAttributes);	
			
		return columnInfo;
	}
	
	/**
	 * Maps to TaskDate, the same field the list groups by. It is flagged with ColumnIsInIndex = 1
	 * and used by the normal and all-day layouts.
	 */
	private IColumnInfo createDateColumn() {
		TextColumn columnInfo = new TextColumn();
		ColumnAttributes columnAttributes = new ColumnAttributes();
		
		ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeType.ColumnIsInIndex.getValue(), Integer.toString(1));
		columnAttributes.add(columnAttribute);
		
		columnInfo.setColumnId(9);
		columnInfo.setWidth(LayoutParams.WRAP_CONTENT);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(1);
		columnInfo.setFieldMapping("TaskDate");
		columnInfo.setFormat("DS");
		columnInfo.setColumnAttributes(columnAttributes);
			
		return columnInfo;
	}
	
	/**
	 * Example: the absence layout calls it with (3, true), placing the description on level 3 with
	 * a separator. The note layout calls it with (2, false), placing it on level 2 without one.
	 * Callers add their own attributes afterwards.
	 */
	private IColumnInfo createDescriptionColumn(Integer level, boolean showSeparator) {
		TextColumn columnInfo = new TextColumn();
				
		columnInfo.setColumnId(10);
		columnInfo.setWidth(LayoutParams.WRAP_CONTENT);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(level);
		columnInfo.setParentMapping("Header");
		columnInfo.setFieldMapping("Description");
		columnInfo.setShowSeparator(showSeparator);
		
		return columnInfo;
	}
	
	/**
	 * The "-" separator text is always attached, while showSeparator is set separately from the
	 * argument. Example: the normal layout passes (1, "Context", "TS", WRAP_CONTENT, true, true),
	 * which puts the end date on level 1 beside the begin date with a ColumnFormat mapping. The
	 * all-day layout passes (2, "StartDate", "DS", WRAP_CONTENT, true, false).
	 */
	private IColumnInfo createEndDateColumn(Integer level, String parentMapping, String format, int width, Boolean showSeparator, Boolean addColumnFormatAttribute) {
		TextColumn columnInfo = new TextColumn();
		ColumnAttributes columnAttributes = new ColumnAttributes();
		
		ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(8f));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextStyle.getValue(), Integer.toString(Typeface.BOLD));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(HourTextColor));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.SeparatorText.getValue(), SeparatorText);
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.HorizontalGravity.getValue(), Integer.toString(Gravity.END));
		columnAttributes.add(columnAttribute);
		
		if (addColumnFormatAttribute) {
			columnAttribute = new ColumnAttribute(ColumnAttributeType.ColumnFormatMapping.getValue(), "ColumnFormat");
			columnAttributes.add(columnAttribute);
		}
		
		columnInfo.setColumnId(5);
		columnInfo.setWidth(width);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(level);
		columnInfo.setParentMapping(parentMapping);
		columnInfo.setFieldMapping("EndDate");
		columnInfo.setFormat(format);
		columnInfo.setShowSeparator(showSeparator);
		columnInfo.setColumnAttributes(columnAttributes);	
			
		return columnInfo;
	}
	
	/**
	 * Italic, size 8, in the address colour. Each call builds a new instance, so no two columns
	 * share one attributes object.
	 */
	private ColumnAttributes createHeaderAttribute() {
		ColumnAttributes headerAttributes = new ColumnAttributes();
		ColumnAttribute headerColumAtribute = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(8f));
		headerAttributes.add(headerColumAtribute);
		headerColumAtribute = new ColumnAttribute(ColumnAttributeType.TextStyle.getValue(), Integer.toString(Typeface.ITALIC));
		headerAttributes.add(headerColumAtribute);
		headerColumAtribute = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(AddressTextColor));
		headerAttributes.add(headerColumAtribute);
		return headerAttributes;
	}
	
	/**
	 * Full width, and always shows a separator. The absence and note layouts use level 1 with no
	 * parent. The normal and all-day layouts use level 2 under Context.
	 */
	private IColumnInfo createHeaderColumn(int level, String parentMapping) {
		TextColumn columnInfo = new TextColumn();
		columnInfo.setColumnId(8);
		columnInfo.setWidth(LayoutParams.MATCH_PARENT);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(level);
		columnInfo.setParentMapping(parentMapping);
		columnInfo.setFieldMapping("Header");
		columnInfo.setShowSeparator(true);
		
		return columnInfo;
	}
	
	/**
	 * Image column bound to CalendarBigIconId on level 1, centred vertically.
	 */
	private IColumnInfo createIconColumn() {
		ImageColumn importantColumnInfo = new ImageColumn();
		
		ColumnAttributes columnAttributes = new ColumnAttributes();
		ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeType.VerticalGravity.getValue(), Integer.toString(Gravity.CENTER_VERTICAL));
		columnAttributes.add(columnAttribute);
		

		importantColumnInfo.setColumnId(2);
		importantColumnInfo.setWidth(IconWidth);
		importantColumnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		importantColumnInfo.setLevel(1);
		importantColumnInfo.setFieldMapping("CalendarBigIconId");
		importantColumnInfo.setColumnAttributes(columnAttributes);
		
		return importantColumnInfo;
	}
	
	/**
	 * Size 10 bold, for the first line of each layout: party name or header.
	 */
	private ColumnAttributes createMainColumnAttributes() {
		ColumnAttributes mainColumnAttributes = new ColumnAttributes();
		ColumnAttribute mainColumnAttribute = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(10f));
		mainColumnAttributes.add(mainColumnAttribute);
		mainColumnAttribute = new ColumnAttribute(ColumnAttributeType.TextStyle.getValue(), Integer.toString(Typeface.BOLD));
		mainColumnAttributes.add(mainColumnAttribute);
		return mainColumnAttributes;
	}
	
	/**
	 * Layout for grouping level 3. It matches createNormalLayout except for the dates. The begin
	 * date has no parent and uses "DS" format. The end date moves to level 2 under StartDate.
	 * Neither date gets the ColumnFormat mapping.
	 */
	private void createNormalAllDayLayout(ColumnsData columns) {
		int level = 3;
	
		IColumnInfo priorityColumnInfo = createPriorityIconColumn();
		priorityColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(priorityColumnInfo);
		
		IColumnInfo importantColumnInfo = createIconColumn();
		importantColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(importantColumnInfo);
		
		ColumnAttributes mainColumnAttributes = createMainColumnAttributes();
		
		IColumnInfo partyNameColumnInfo = createPartyNameColumn(1, null);
		partyNameColumnInfo.setGroupingLevel(level);
		partyNameColumnInfo.setColumnAttributes(mainColumnAttributes);
		columns.addDataGridColumnInfo(partyNameColumnInfo);
		
		IColumnInfo beginDateColumnInfo = createBeginDateColumn(null, "DS", false);
		beginDateColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(beginDateColumnInfo);
		
		IColumnInfo endDateColumnInfo = createEndDateColumn(2, "StartDate", "DS", LayoutParams.WRAP_CONTENT, true, false);
		endDateColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(endDateColumnInfo);
		
		IColumnInfo addressColumnInfo = createAddressColumn();
		addressColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(addressColumnInfo);
		
		IColumnInfo statusColumnInfo = createStatusNameColumn("Context");
		statusColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(statusColumnInfo);
		ColumnAttributes headerAttributes = createHeaderAttribute();
		
		IColumnInfo headerColumnInfo = createHeaderColumn(2, "Context");
		headerColumnInfo.setColumnAttributes(headerAttributes);
		headerColumnInfo.setGroupingLevel(level);
		
		columns.addDataGridColumnInfo(headerColumnInfo);
		
		IColumnInfo dateColumnInfo = createDateColumn();
		dateColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(dateColumnInfo);
	}
	
	/**
	 * Layout for grouping level 0. The bold party name opens level 1, followed by the "TS" begin
	 * and end times with ColumnFormat mapping. Address and header follow on level 2 under Context,
	 * then the status on level 3. The TaskDate column is last.
	 */
	private void createNormalLayout(ColumnsData columns) {
		int level = 0;
		IColumnInfo priorityColumnInfo = createPriorityIconColumn();
		priorityColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(priorityColumnInfo);
		
		IColumnInfo importantColumnInfo = createIconColumn();
		importantColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(importantColumnInfo);
		
		ColumnAttributes mainColumnAttributes = createMainColumnAttributes();
		
		IColumnInfo partyNameColumnInfo = createPartyNameColumn(1, null);
		partyNameColumnInfo.setGroupingLevel(level);
		partyNameColumnInfo.setColumnAttributes(mainColumnAttributes);
		columns.addDataGridColumnInfo(partyNameColumnInfo);
		
		IColumnInfo beginDateColumnInfo = createBeginDateColumn("Context", "TS", true);
		beginDateColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(beginDateColumnInfo);
		
		IColumnInfo endDateColumnInfo = createEndDateColumn(1, "Context", "TS", LayoutParams.WRAP_CONTENT, true, true);
		endDateColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(endDateColumnInfo);
		
		IColumnInfo addressColumnInfo = createAddressColumn();
		addressColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(addressColumnInfo);
		
		IColumnInfo statusColumnInfo = createStatusNameColumn("Context");
		statusColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(statusColumnInfo);
		ColumnAttributes headerAttributes = createHeaderAttribute();
		
		IColumnInfo headerColumnInfo = createHeaderColumn(2, "Context");
		headerColumnInfo.setColumnAttributes(headerAttributes);
		headerColumnInfo.setGroupingLevel(level);
		
		columns.addDataGridColumnInfo(headerColumnInfo);
		
		IColumnInfo dateColumnInfo = createDateColumn();
		dateColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(dateColumnInfo);
	}
	
	/**
	 * Layout for grouping level 2. It has no begin or end date; instead it shows DateCreated.
	 */
	private void createNoteLayout(ColumnsData columns) {		
		int level = 2;
		
		IColumnInfo priorityColumnInfo = createPriorityIconColumn();
		priorityColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(priorityColumnInfo);
		
		IColumnInfo importantColumnInfo = createIconColumn();
		importantColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(importantColumnInfo);
					
		//kolumna z Header
		ColumnAttributes mainColumnAttributes = createMainColumnAttributes();
		IColumnInfo headerColumnInfo = createHeaderColumn(1, null);
		headerColumnInfo.setGroupingLevel(level);
		headerColumnInfo.setColumnAttributes(mainColumnAttributes);
		columns.addDataGridColumnInfo(headerColumnInfo);		
	
		
		//kolumna z DateCreated
		IColumnInfo startDateColumnInfo = createCreateDateColumn();
		startDateColumnInfo.setGroupingLevel(level);
		columns.addDataGridColumnInfo(startDateColumnInfo);
		
		
		//kolumna z Description
		ColumnAttributes headerAttributes = createHeaderAttribute();
		IColumnInfo descriptionColumnInfo = createDescriptionColumn(2, false);
		descriptionColumnInfo.setGroupingLevel(level);
		descriptionColumnInfo.setColumnAttributes(headerAttributes);
		 
		
		columns.addDataGridColumnInfo(descriptionColumnInfo);
		
		
		//kolumna z PartyName
		ColumnAttributes partyNameAttributes = createNotePartyNameAttribute();
		// Level 3 under Header, unlike the other layouts, which put the party name first with no
		// parent.
		IColumnInfo partyNameColumnInfo2 = createPartyNameColumn(3, "Header");
		partyNameColumnInfo2.setGroupingLevel(level);
		partyNameColumnInfo2.setColumnAttributes(partyNameAttributes);
		columns.addDataGridColumnInfo(partyNameColumnInfo2);
	}
	
	/**
	 * Bold text in the hour colour. No text size is set, unlike the other attribute sets.
	 */
	private ColumnAttributes createNotePartyNameAttribute() {
		ColumnAttributes partyNameAttributes = new ColumnAttributes();
		ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeType.TextStyle.getValue(), Integer.toString(Typeface.BOLD));
		partyNameAttributes.add(columnAttribute);
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(HourTextColor));
		partyNameAttributes.add(columnAttribute);
		return partyNameAttributes;
	}
	
	/**
	 * Despite the method name, this column shows the Context field. Context also serves as the
	 * parent mapping of several columns in the normal and all-day layouts.
	 */
	private IColumnInfo createPartyNameColumn(Integer level, String parentMapping) {
		TextColumn columnInfo = new TextColumn();
		columnInfo.setColumnId(3);
		columnInfo.setWidth(LayoutParams.MATCH_PARENT);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(level);
		columnInfo.setFieldMapping("Context");
		columnInfo.setParentMapping(parentMapping);
		
		return columnInfo;
	}
	
	/**
	 * Bound to PriorityImageId on level 1, aligned to START, with PriorityWidth as its width.
	 */
	private IColumnInfo createPriorityIconColumn() {
		ImageColumn priorityColumnInfo = new ImageColumn();
		
		ColumnAttributes columnAttributes = new ColumnAttributes();
		ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeType.HorizontalGravity.getValue(), Integer.toString(Gravity.START));
		columnAttributes.add(columnAttribute);

		priorityColumnInfo.setColumnId(1);
		priorityColumnInfo.setWidth(PriorityWidth);
		priorityColumnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		priorityColumnInfo.setLevel(1);
		priorityColumnInfo.setFieldMapping("PriorityImageId");	
		priorityColumnInfo.setColumnAttributes(columnAttributes);
		
		return priorityColumnInfo;
	}
	
	/**
	 * Always placed on level 3. The parent is Header in the absence layout and Context in the
	 * normal and all-day layouts.
	 */
	private IColumnInfo createStatusNameColumn(String parentMapping) {
		TextColumn columnInfo = new TextColumn();
		ColumnAttributes columnAttributes = new ColumnAttributes();
		
		ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(8f));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(StatusTextColor));
		columnAttributes.add(columnAttribute);
		
		columnAttribute = new ColumnAttribute(ColumnAttributeType.TextStyle.getValue(), Integer.toString(Typeface.BOLD));
		columnAttributes.add(columnAttribute);
		
		columnInfo.setColumnId(7);
		columnInfo.setWidth(LayoutParams.WRAP_CONTENT);
		columnInfo.setHeight(LayoutParams.WRAP_CONTENT);
		columnInfo.setLevel(3);
		columnInfo.setParentMapping(parentMapping);
		columnInfo.setFieldMapping("NameStatus");		
		columnInfo.setColumnAttributes(columnAttributes);
			
		return columnInfo;
	}

	/**
	 * The binary services must be stored before initializeList, because the MultiRowList
	 * constructor reads them from the fields. The list is added as a child only once its columns
	 * are registered.
	 */
	private void initialize(Context context, IBinaryService binaryProvider, IBinaryService businessBinaryProvider, CalendarData calendarData) {		
		_calendarData = calendarData;
		_binaryProvider = binaryProvider;
		_businessBinaryProvider = businessBinaryProvider;
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setOrientation(LinearLayout.VERTICAL);
		
		initializeList(context);
		addView(_listView);
	}
	
	/**
	 * All four layouts go into one ColumnsData and are told apart only by their grouping levels, 0
	 * to 3. Adding a layout means choosing an unused level.
	 */
	private void initializeColumns() {
		ColumnsData columns = new ColumnsData();
		
		createNormalLayout(columns);
		createAbsenceLayout(columns);
		createNoteLayout(columns);
		createNormalAllDayLayout(columns);
		
		_listView.addColumnCollection(columns);
	}
	
	/**
	 * Grouping by TaskDate creates the sections that scrollToContextDate targets by value. Row
	 * background colour is read from the "FakeColumn" field. initializeColumns must run after
	 * _listView is assigned, because it calls addColumnCollection on it.
	 */
	private void initializeList(Context context) {
		_listView = new MultiRowList(context, _binaryProvider, _businessBinaryProvider, ListType.Normal);
		_listView.setBackgroundColor(CustomColor.DefaultDialogBackground);
		_listView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		_listView.hideSortFilterMenu(true);
		_listView.showHeader(false);
		
		_listView.setGroupBy("TaskDate");
		_listView.setOnItemClicked(_itemClicked);
		
		_listView.setOnCreateCustomAdapter(_createCustomAdapter);
		_listView.setColumnLayoutColumnMapping("ColumnLevel");
		_listView.setRowBackgroundColorMapping("FakeColumn");
		
		_listView.setCloseSearchButtonAlwaysVisible(true);
		_listView.setClearFilterButtonVisible(false);
		
		initializeColumns();
	}
	
	/**
	 * Takes only the first selected row. With an empty selection it stores null, which clears
	 * CalendarData's selected row.
	 */
	private void onSelectedEvent() {
		List<DataRow> selectedItems = _listView.getSelectedItems();
		DataRow dataRow = null;
		if (!selectedItems.isEmpty())
			dataRow = selectedItems.get(0);
		
		_calendarData.setSelectedRow(dataRow);
	}
	
	/**
	 * Formats the selected date and keeps characters 0 through 9 as the section key. That text
	 * must equal the TaskDate section values exactly, or nothing matches. A formatted string
	 * shorter than 10 characters throws StringIndexOutOfBoundsException, which setScrolledTime
	 * catches but setDataSource passes on.
	 */
	private void scrollToContextDate() {
		if (_dataSource != null) {
			Date contextDate = _calendarData.getSelectedDate();
			String timeDate = SqlDateFormatter.format(contextDate).substring(0, 10);
			_listView.scrollToSectionValue(timeDate);
		}		
	}
}
