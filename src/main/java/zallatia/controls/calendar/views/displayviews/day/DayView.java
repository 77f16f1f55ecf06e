/*
 * Builds a one-day calendar screen: a DayHeader above a scrollable Day canvas that draws timed
 * events. setDataSource stores the source, hooks its load callback and calls refresh, so each
 * later load also rebuilds the view. refresh saves the last selected event, empties the canvas,
 * and calls refreshData, then selects that event again. refreshData keeps the rows whose date span
 * covers the current day and sorts them between canvas and header. It also totals the
 * business-hours time of timed events, clipped to the day, and marks holidays. The listener
 * setters and the edit-mode calls pass straight through to the Day.
 */
package zallatia.controls.calendar.views.displayviews.day;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.ICalendarEventsManager;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.common.service.binary.IBinaryService;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.HolidayDaysSearcher;
import zallatia.controls.calendar.items.EventItem;
import zallatia.controls.calendar.listeners.OnCopyMoveEvent;
import zallatia.controls.calendar.listeners.OnDaySelected;
import zallatia.controls.calendar.listeners.OnDeleteAllActivities;
import zallatia.controls.calendar.listeners.OnEditModeChanged;
import zallatia.controls.calendar.listeners.OnEventDurationChange;
import zallatia.controls.calendar.listeners.OnModifyItem;
import zallatia.controls.calendar.listeners.OnNewEvent;
import zallatia.controls.calendar.listeners.OnSelectedEvent;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.displayviews.BaseScrollView;
import zallatia.controls.calendar.views.displayviews.IDisplayView;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IData;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class DayView extends LinearLayout implements IDisplayView {

	/**
	 * Bounds of the displayed day, 00:00 to 23:59; the begin values also set the midnight used for
	 * the holiday lookup.
	 */
	private static final int DayHourEnd = 23;
	private static final int DayMinuteEnd = 59;
	private static final int DayHourBegin = 0;
	private static final int DayMinuteBegin = 0;

	/**
	 * Translated text that an InBusinessHours cell must equal for the event to count toward total
	 * time; it is read once, when the class loads.
	 */
	private static final String YesTranslate = Dictionary.getInstance().translate("8bf7e4b4-206b-4dc2-a24b-28d220cbb248", "Tak", ContextType.UserMessage);

	private IBinaryService _binaryProvider;
	private ScrollView _dayScrollView;
	private CalendarPaints _calendarPaints;
	private CalendarData _calendarData;
	private IDataSource _dataSource;
	private DayHeader _dayHeader;
	private Day _dayView;

	// indeksy kolumn
	private int _startDateColumnIndex;
	/**
	 * Filled by createIndexes from the first non-null row collection and then reused for every
	 * later refresh.
	 */
	private int _endDateColumnIndex;
	private int _isAllDayEventColumnIndex;
	private int _activityStereotypeIdColumnIndex;
	private int _inBusinessHoursColumnIndex;
	
	/**
	 * Once true, the indexes are never read again, so later data must keep the same column order.
	 */
	private boolean _isIndexesCreated;

	/**
	 * Handed to the Day so a duration change made while editing adjusts the header total by the
	 * difference, without a full reload.
	 */
	private OnEventDurationChange _eventDurationChanged = new OnEventDurationChange() {

		@Override
		public void eventDurationChanged(String eventType, long durationChange) {

			_dayHeader.updateTotalTime(eventType, durationChange);
		}
	};



	/*
	 * KONSTRUKTORY
	 */
	public DayView(Context context, IBinaryService binaryProvider, CalendarPaints calendarPaints, CalendarData calendarData) {

		super(context);

		initialize(context, binaryProvider, calendarPaints, calendarData);
	}

	/*
	 * PRIVATE
	 */
	private void createIndexes(DataRowCollection columns) {

		// Only the first non-null collection sets the indexes; a null collection leaves them unset
		// and the flag false.
		if(!_isIndexesCreated && columns != null) {

			_startDateColumnIndex = columns.getColumnIndex("StartDate");
			_endDateColumnIndex = columns.getColumnIndex("EndDate");
			_isAllDayEventColumnIndex = columns.getColumnIndex("IsAllDayEvent");
			_activityStereotypeIdColumnIndex = columns.getColumnIndex("ActivityStereotypeId");
			_inBusinessHoursColumnIndex = columns.getColumnIndex("InBusinessHours");

			_isIndexesCreated = true;
		}
	}

	/**
	 * The header is added before the scroll view, so in the vertical layout it stays fixed above
	 * the scrolling day.
	 */
	private void initialize(Context context, IBinaryService binaryProvider, CalendarPaints calendarPaints, CalendarData calendarData) {

		_binaryProvider = binaryProvider;
		_calendarPaints = calendarPaints;
		_calendarData = calendarData;

		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		setOrientation(LinearLayout.VERTICAL);

		_dayHeader = new DayHeader(context, _calendarPaints, _calendarData);

		//tworzenie widoku dnia
		_dayView = new Day(context, _calendarPaints, _calendarData, _binaryProvider, _eventDurationChanged);

		// dodawanie ScrollView
		_dayScrollView = new BaseScrollView(context, _dayView);
		_dayScrollView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		// The Day is the scroll view's single child; it is also passed to the BaseScrollView
		// constructor.
		_dayScrollView.addView(_dayView);

		addView(_dayHeader);
		addView(_dayScrollView);
	}

	/**
	 * Bitmaps and the repaint run even without a data source, so clearing the source's data still
	 * blanks the canvas.
	 */
	private void refreshData() throws LibraryException {

		_dayView.clearBitmaps();

		if(_dataSource != null) {

			// Updated before the rows are read, so the current time agrees with the items that are
			// added next.
			_dayView.updateCurrentTime();

			IData iData = _dataSource.getItems();

			if(iData != null) {

				Resources resources = getResources();
				Context context = getContext();
				GregorianCalendar currentDate = _calendarData.getCurrentDate();
				Date calendarDate = new Date(currentDate.getTime());
				Date calendarDay = DateCalculator.getDateWithoutTime(calendarDate);
				// Only the date part is kept, matching the ten-character cut made on each row, so
				// days compare as strings; this orders correctly only when both use the same
				// fixed-width, year-first layout.
				String calendarDateAsString = SqlDateFormatter.format(calendarDate).substring(0, 10);


				DataRowCollection dataRows = iData.getData().getRows();

				createIndexes(dataRows);

				int eventCount = 0;
				long totalTime = 0;
				List<DataRow> allDayDataRows = new ArrayList<DataRow>();
				
				String rowStartDate;
				String rowEndDate;
				Integer rowIsAllDayEvent;
				boolean rowIsAbsenceEvent;
				String rowInBusinessHours;
				Date rowPlannedStartDate;
				Date rowPlannedEndDate;

				for(DataRow dataRow : dataRows) {

					rowStartDate = dataRow.getValueAsString(_startDateColumnIndex).substring(0, 10);
					rowEndDate = dataRow.getValueAsString(_endDateColumnIndex).substring(0, 10);
					// An empty IsAllDayEvent cell counts as 0, which makes it a timed event.
					rowIsAllDayEvent = dataRow.getValueAsInt(_isAllDayEventColumnIndex) == null ? 0 : dataRow.getValueAsInt(_isAllDayEventColumnIndex);
					rowIsAbsenceEvent = dataRow.getValueAsInt(_activityStereotypeIdColumnIndex).equals(CalendarData.AbsenceStereotype);

					// Inclusive on both ends, so an event that starts before today and ends after
					// it appears on every day in between.
					if(rowStartDate.compareTo(calendarDateAsString) <= 0 && rowEndDate.compareTo(calendarDateAsString) >= 0) {
						
						// Absences go both to the header's all-day list and onto the canvas, while
						// plain all-day events go only to the header; neither kind adds to
						// eventCount or totalTime.
						if(rowIsAllDayEvent == 1 || rowIsAbsenceEvent) {

							allDayDataRows.add(dataRow);

							if(rowIsAbsenceEvent) {

								DayEvent dayEvent = new DayEvent(context, resources, dataRow, _binaryProvider, _calendarPaints);
								_dayView.addDisplayItem(dayEvent);
							}
						}
						else {

							DayEvent dayEvent = new DayEvent(context, resources, dataRow, _binaryProvider, _calendarPaints);
							_dayView.addDisplayItem(dayEvent);

							rowInBusinessHours = dataRow.getValueAsString(_inBusinessHoursColumnIndex);

							// A row with no InBusinessHours value counts as in business hours.
							boolean inBusinessHours = true;

							if(rowInBusinessHours != null) {

								inBusinessHours = rowInBusinessHours.equals(YesTranslate);
							}

							rowPlannedStartDate = dayEvent.getDatePlannedStart();
							rowPlannedEndDate = dayEvent.getDatePlannedEnd();

							if(inBusinessHours && rowPlannedStartDate != null && rowPlannedEndDate != null) {

								// Midnight of each planned bound, so it can be compared with
								// calendarDay by day alone.
								Date examinedPlannedStartDate = DateCalculator.getDateWithoutTime(rowPlannedStartDate);
								Date examinedPlannedEndDate = DateCalculator.getDateWithoutTime(rowPlannedEndDate);
								Date timeSpanStart = null;
								Date timeSpanEnd = null;

								// A start on an earlier day is moved to today's midnight; a start
								// on a later day leaves timeSpanStart null.
								if(calendarDay.compareTo(examinedPlannedStartDate) == 0) {

									timeSpanStart = rowPlannedStartDate;
								}
								else if(calendarDay.compareTo(examinedPlannedStartDate) > 0) {

									timeSpanStart = calendarDay;
								}

								// An end on a later day is moved to the start of the next day; an
								// end on an earlier day leaves timeSpanEnd null.
								if(calendarDay.compareTo(examinedPlannedEndDate) == 0) {

									timeSpanEnd = rowPlannedEndDate;
								}
								else if(calendarDay.compareTo(examinedPlannedEndDate) < 0) {

									timeSpanEnd = DateCalculator.getNextDayStart(calendarDay);
								}

								// Example: planned 22:00 the previous day to 02:00 today gives
								// midnight to 02:00, adding 7,200,000 ms. If the planned dates
								// fall outside today, one bound stays null and nothing is added.
								if(timeSpanStart != null && timeSpanEnd != null) {

									totalTime = totalTime + (timeSpanEnd.getTime() - timeSpanStart.getTime());
								}
							}

							// Every timed event is counted, including ones outside business hours
							// or without planned dates.
							eventCount = eventCount + 1;
						}	
					}
				}

				_dayHeader.setEventCount(eventCount);
				_dayHeader.setTotalTime(totalTime);
				_dayHeader.setAllDayEvents(allDayDataRows);
			}

			// The holiday list is matched against the current date set to midnight, so the time of
			// day does not affect the lookup.
			if(_calendarData.getHolidayDays() != null) {

				GregorianCalendar calendar = new GregorianCalendar();
				calendar.setTime(_calendarData.getCurrentDate().getTime());
				calendar.set(GregorianCalendar.HOUR_OF_DAY, DayHourBegin);
				calendar.set(GregorianCalendar.MINUTE, DayMinuteBegin);
				calendar.set(GregorianCalendar.SECOND, 0);
				calendar.set(GregorianCalendar.MILLISECOND, 0);
				
				boolean isHoliday = HolidayDaysSearcher.getInstance().existsInHolidayDays(_calendarData.getHolidayDays(), new Date(calendar.getTime()));
				
				// The flag is passed to the Day only when it is true.
				if(isHoliday) {
					
					_dayView.setIsHoliday(isHoliday);
				}
			}
		}

		// Both calls are needed: the added items may change the header's and the day's size as
		// well as their drawing.
		_dayHeader.invalidate();
		_dayHeader.requestLayout();

		_dayView.invalidate();
		_dayView.requestLayout();
	}

	private void scrollToDate(Date scrolledTime) {

		if (scrolledTime != null) {
			// The Day turns the time into a pixel offset, the inverse of getDateByScrollY.
			int y = _dayView.getScrollYByDate(scrolledTime);
			_dayScrollView.scrollTo(0, y);
		}
	}

	/*
	 * METODY PUBLICZNE
	 */
	public void clear() {
		_dayView.clearBitmaps();
	}

	public void clearSelection() {

		_dayView.clearSelection();
	}

	@Override
	public Date[] getCurrentViewDateRange() {

		GregorianCalendar calendar;
		
		calendar = _calendarData.getCurrentDate();

		// Calendar.MONTH counts from zero, so one is added before the value is passed to Date.
		int year = calendar.get(java.util.Calendar.YEAR);
		int month = calendar.get(java.util.Calendar.MONTH) + 1;
		int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);

		Date from = new Date(year, month, day, DayHourBegin, DayMinuteBegin);
		Date to = new Date(year, month, day, DayHourEnd, DayMinuteEnd);

		Date[] dateRange = new Date[]{from, to};

		return dateRange;
	}

	@Override
	public Date getScrolledTime() {
		// Turns the current scroll offset back into a time, so another view can open at the same
		// hour through setScrolledTime.
		float yPos = _dayScrollView.getScrollY();
		Date yPosDate = _dayView.getDateByScrollY(yPos); 

		return yPosDate;
	}

	@Override
	public void setScrolledTime(Date scrolledTime) {
		scrollToDate(scrolledTime);
	}

	@Override
	public String getTitleName() {

		Context context = getContext();
		GregorianCalendar calendar = _calendarData.getCurrentDate(); 
		// The weekday name in long form is followed by the locale's long date format, and the week
		// number is added when that option is on.
		String weekDay = DateUtils.getDayOfWeekString(calendar.get(GregorianCalendar.DAY_OF_WEEK), DateUtils.LENGTH_LONG);
		Date currentDate = new Date(calendar.getTime());

		StringBuilder stb = new StringBuilder(weekDay).append(", ").append(android.text.format.DateFormat.getLongDateFormat(context).format(currentDate));
		
		if(_calendarData.isDisplayWeekNumbers()) {

			zallatia.common.DateUtils.addWeekNumber(stb, calendar);
		}

		return stb.toString();
	}

	@Override
	public boolean invokeEditModeFinish(boolean messageShown) throws Exception {

		// finishEditMode runs after the result is read, whatever that result is; if the first call
		// throws, edit mode is not finished here.
		boolean result = _dayView.invokeEditModeFinish(messageShown);

		_dayView.finishEditMode();

		return result;
	}

	@Override
	public boolean isDataSourceSet() {
		return _dataSource != null;
	}

	@Override
	public void refresh() throws LibraryException {

		// The selection is read before removeAllDisplayItems, which discards the events that hold
		// it.
		EventItem event = (EventItem)_dayView.getLastSelectedEvent();

		Integer taskTypeEntityId = null;
		Integer taskId = null;

		if(event != null) {

			taskTypeEntityId = event.getTaskTypeEntityId();
		}

		if(event != null) {

			taskId = event.getTaskId();
		}

		_dayView.removeAllDisplayItems();

		refreshData();

		// Reselection needs both ids. Any failure is rethrown as a LibraryException that keeps the
		// cause.
		if(taskId != null && taskTypeEntityId != null) {

			try {

				_dayView.selectLastEditedEvent(taskTypeEntityId, taskId);
			} 
			catch (Exception e) {

				throw new LibraryException(e.getLocalizedMessage(), e.getMessage(), e);
			}
		}
	}

	@Override
	public void setCalendarEventManager(ICalendarEventsManager calendarEventManager) {
		_dayView.setCalendarEventsManager(calendarEventManager);
	}

	@Override
	public void setDataSource(IDataSource dataSource) throws LibraryException {

		_dataSource = dataSource;
		// Registering the callback before refresh means a load finishing after this call rebuilds
		// the view again.
		_dataSource.setOnLoaded(_onLoaded);

		refresh();
	}

	@Override
	public void setOnCopyMoveEvent(OnCopyMoveEvent nOnCopyMoveEvent) {
		_dayView.setOnCopyMoveEvent(nOnCopyMoveEvent);
	}

	@Override
	public void setOnDaySelected(OnDaySelected nOnClickDay) {
	}

	@Override
	public void setOnDeleteActivitiesForDay(OnDeleteAllActivities nOnDeleteAllActivities) {
		_dayView.setOnDeleteActivitiesForDay(nOnDeleteAllActivities);
	}

	@Override
	public void setOnEditModeChanged(OnEditModeChanged nOnEditModeChanged) {
		_dayView.setOnEditModeChanged(nOnEditModeChanged);
	}

	@Override
	public void setOnModifyItem(OnModifyItem nOnModifyItem) {
		_dayView.setOnModifyItem(nOnModifyItem);
	}

	@Override
	public void setOnNewEvent(OnNewEvent nOnAddItem) {

		_dayView.setOnNewEvent(nOnAddItem);
	}

	@Override
	public void setOnSelectedEvent(OnSelectedEvent nOnSelectedItem) {
		_dayView.setOnSelectedEvent(nOnSelectedItem);
	}

	/*
	 * OBSŁUGA ZDARZEŃ
	 */
	private final IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded() {

		// Runs refresh, so the last selected event stays selected after each reload.
		@Override
		public void loaded() throws Exception {

			refresh();
		}
	};
}
