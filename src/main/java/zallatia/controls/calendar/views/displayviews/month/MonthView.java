/*
 * Shows one calendar month as a header view stacked above a month grid and serves it through the
 * display-view interface. The refresh method works out the visible grid range: it starts on the
 * first week day on or before the 1st of the current month and runs for a whole number of weeks.
 * The refreshData method then reads the data source rows and spreads each row over every visible
 * day it covers. It builds one day item per day that has rows and passes it all-day, timed, visit,
 * holiday and absence data. A listener attached to the data source reruns refresh after each load,
 * and most setters simply forward listeners to the month grid.
 */
package zallatia.controls.calendar.views.displayviews.month;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import zallatia.common.Date;
import zallatia.common.DateCalculator;
import zallatia.common.ICalendarEventsManager;
import zallatia.common.SqlDateFormatter;
import zallatia.common.exception.LibraryException;
import zallatia.controls.calendar.CalendarData;
import zallatia.controls.calendar.CalendarMeasure;
import zallatia.controls.calendar.HolidayDaysSearcher;
import zallatia.controls.calendar.items.DisplayItem;
import zallatia.controls.calendar.listeners.OnCopyMoveEvent;
import zallatia.controls.calendar.listeners.OnDaySelected;
import zallatia.controls.calendar.listeners.OnDeleteAllActivities;
import zallatia.controls.calendar.listeners.OnEditModeChanged;
import zallatia.controls.calendar.listeners.OnModifyItem;
import zallatia.controls.calendar.listeners.OnNewEvent;
import zallatia.controls.calendar.listeners.OnSelectedEvent;
import zallatia.controls.calendar.paints.CalendarPaints;
import zallatia.controls.calendar.views.displayviews.IDisplayView;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IData;
import zallatia.datasource.IBaseDataSource;
import zallatia.datasource.IDataSource;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonthView extends LinearLayout implements IDisplayView
{
	/**
	 * Shared calendar state; its current date decides which month is shown and is read again on
	 * every refresh and title request.
	 */
	private CalendarData _calendarData;
	private CalendarPaints _calendarPaints;
	/**
	 * Stays null until setDataSource; while null, refreshData only clears and redraws the grid.
	 */
	private IDataSource _dataSource;
	private Month _month;
	private MonthHeader _monthHeader;
	/**
	 * The "LLLL" pattern gives the stand-alone month name in the default locale, used only by
	 * getTitleName.
	 */
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat _dateFormatter = new SimpleDateFormat("LLLL");
	/**
	 * Attached by setDataSource, so each completed load rebuilds the grid from the new items.
	 */
	private final IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded()
	{
		@Override
		public void loaded() throws Exception
		{
			refresh();
		}
	};
	/** Początek zakresu dat dla obecnego wywietlania*/
	private Date _startDate;
	/** Koniec zakresu dat dla obecnego wywietlania*/
	private Date _endDate;
	
	/**
	 * These constants build the bounds in getCurrentViewDateRange: the first day at 00:00 and the
	 * last day at 23:59.
	 */
	private static final int FirsDayOfMonth = 1;
	private static final int DayHourBegin = 0;
	private static final int DayHourEnd = 23;
	private static final int DayMinuteBegin = 0;
	private static final int DayMinuteEnd = 59;
	
	/**
	 * Column positions are filled by createIndexes and are meaningful only after _isIndexesCreated
	 * becomes true.
	 */
	private int _startDateColumnIndex;
	private int _endDateColumnIndex;
	private int _isAllDayEventColumnIndex;
	private int _activityStereotypeIdColumnIndex;
	private int _typeIdColumnIndex;
	private int _entityTypeIdColumnIndex;
	private int _priorityColumnIndex;
	/**
	 * Once set, the indexes are never looked up again, even if a later data load has a different
	 * column layout.
	 */
	private boolean _isIndexesCreated;
	
	
	public MonthView(Context context, AttributeSet attrs, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		super(context, attrs);
		initialize(context, calendarPaints, calendarData);
	}

	public MonthView(Context context, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		super(context);
		initialize(context, calendarPaints, calendarData);
	}
	
	@Override
	public void clear()
	{
		// Only the cached bitmaps are dropped; display items and selection stay in place.
		_month.clearBitmaps();
	}

	@Override
	public void clearSelection()
	{
		_month.clearSelection();		
	}

	/**
	 * Returns the calendar month itself, not the wider grid range in _startDate/_endDate. For a
	 * current date in February 2024, getActualMaximum gives 29, so the range is 2024-02-01 00:00
	 * to 2024-02-29 23:59.
	 */
	@Override
	public Date[] getCurrentViewDateRange()
	{
		GregorianCalendar gregorianCalendar = _calendarData.getCurrentDate();
		final int lastDayOfMonth = gregorianCalendar.getActualMaximum(Calendar.DATE);
		final int year = gregorianCalendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, while the Date constructor here takes the month number
		// plus one.
		final int month = gregorianCalendar.get(Calendar.MONTH) + 1;
		final Date startDate = new Date(year, month, FirsDayOfMonth, DayHourBegin, DayMinuteBegin);
		final Date endDate = new Date(year, month, lastDayOfMonth, DayHourEnd, DayMinuteEnd);

		Date[] result = new Date[] { startDate, endDate };
		return result;
	}

	@Override
	public Date getScrolledTime()
	{
		// Asks the month grid for the date at vertical offset zero.
		Date result = _month.getDateByScrollY(0.0f);
		return result;
	}

	@Override
	public void setScrolledTime(Date date)
	{

	}

	@Override
	public String getTitleName()
	{
		// Builds a title from the month name, a space and the year, both read from the same
		// current date.
		final int year = _calendarData.getCurrentDate().get(Calendar.YEAR);
		Calendar calendar = _calendarData.getCurrentDate();
		String monthPart = _dateFormatter.format(calendar.getTime()); 
		StringBuilder result = new StringBuilder(monthPart);
		result.append(' ');
		result.append(Integer.toString(year));
		return result.toString();
	}

	@Override
	public boolean invokeEditModeFinish(boolean autoSave) throws Exception
	{
		// The result is taken before finishEditMode runs, so the month grid leaves edit mode
		// whether or not finishing succeeded.
		boolean result = _month.invokeEditModeFinish(autoSave);
        _month.finishEditMode();
        return result;		
	}

	@Override
	public boolean isDataSourceSet()
	{
		return _dataSource != null;
	}

	@Override
	public void refresh() throws Exception
	{
		// The selected day is remembered here because refreshData removes all display items; it is
		// selected again once the grid is rebuilt.
		DisplayItem lastSelectedEvent = _month.getLastSelectedEvent();
		Date lastSelectedDay = null;
		if(lastSelectedEvent != null){
			lastSelectedDay = lastSelectedEvent.getItemDate();
		}
		GregorianCalendar gregorianCalendar = _calendarData.getCurrentDate();
        final int year = gregorianCalendar.get(Calendar.YEAR);
        final int month = gregorianCalendar.get(Calendar.MONTH);
        // GregorianCalendar takes the zero-based month as is; getFirstWeekDay then moves back to
        // the week's first day, which may fall in the previous month.
        GregorianCalendar firstDay = new GregorianCalendar(year, month, FirsDayOfMonth); // 1 dzień miesiąca
        firstDay = _calendarData.getFirstWeekDay(firstDay);
        _startDate = new Date(firstDay.getTime());
        int daysInWeek = _calendarData.getDaysInWeek();
        // DateCalculator takes a one-based month. With 7 days a week and 5 visible weeks, the
        // offset is 34, so _endDate is the last cell of the grid. It keeps the start's time of day
        // rather than the day's end.
        int weeksCount = DateCalculator.getVisibleMonthWeeksCount(year, month + 1);
        int offset = daysInWeek * weeksCount - 1;
        firstDay.add(Calendar.DATE, offset);
        _endDate = new Date(firstDay.getTime()); 
		// The grid receives its new first date before the items for that range are rebuilt.
		_month.updateStartDate(_startDate);
		refreshData();
		if(lastSelectedDay != null){
			try {
				_month.selectLastSelectedDay(lastSelectedDay);
			} catch (Exception e) {
				// Any failure while reselecting is rethrown as LibraryException with the original
				// exception kept as its cause.
				throw new LibraryException(e.getLocalizedMessage(), e.getMessage(), e);
			}
		}
	}

	@Override
	public void setCalendarEventManager(ICalendarEventsManager calendarEventManager)
	{
        _month.setCalendarEventsManager(calendarEventManager);		
	}

	@Override
	public void setDataSource(IDataSource dataSource) throws Exception
	{
		_dataSource = dataSource;
		// The argument must not be null, because the listener is attached to it straight away;
		// refresh then loads the current items at once.
		_dataSource.setOnLoaded(_onLoaded);
		refresh();
	}

	@Override
	public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent)
	{
        _month.setOnCopyMoveEvent(onCopyMoveEvent);		
	}

	@Override
	public void setOnDaySelected(OnDaySelected onDaySelected)
	{
        _month.setOnDaySelected(onDaySelected);		
	}

	@Override
	public void setOnDeleteActivitiesForDay(OnDeleteAllActivities onDeleteActivities)
	{
        _month.setOnDeleteActivitiesForDay(onDeleteActivities);				
	}

	@Override
	public void setOnEditModeChanged(OnEditModeChanged onEditModeChanged)
	{
        _month.setOnEditModeChanged(onEditModeChanged);				
	}

	@Override
	public void setOnModifyItem(OnModifyItem onModifyItem)
	{
        _month.setOnModifyItem(onModifyItem);				
	}

	@Override
	public void setOnNewEvent(OnNewEvent onNewEvent)
	{
		 _month.setOnNewEvent(onNewEvent);				
	}

	@Override
	public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent)
	{
		
	}

	/**
	 * Columns are looked up by name. A null collection leaves the flag false, so the next call
	 * tries again.
	 */
	private void createIndexes(DataRowCollection rowCollection)
	{
		if (!_isIndexesCreated && rowCollection != null)
        {
            _startDateColumnIndex = rowCollection.getColumnIndex("StartDate");
            _endDateColumnIndex = rowCollection.getColumnIndex("EndDate");
            _isAllDayEventColumnIndex = rowCollection.getColumnIndex("IsAllDayEvent");
            _activityStereotypeIdColumnIndex = rowCollection.getColumnIndex("ActivityStereotypeId");
            _typeIdColumnIndex = rowCollection.getColumnIndex("TypeId");
            _entityTypeIdColumnIndex = rowCollection.getColumnIndex("EntityTypeId");
            _priorityColumnIndex = rowCollection.getColumnIndex("Priority");
            _isIndexesCreated = true;
        }
	}
	
	private void initialize(Context context, CalendarPaints calendarPaints, CalendarData calendarData)
	{
		_calendarPaints = calendarPaints;
		_calendarData = calendarData;
		// The view fills its parent, and the vertical orientation puts the header above the grid
		// in the order of the addView calls.
		final LayoutParams layoutParam = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		setLayoutParams(layoutParam);
		setOrientation(LinearLayout.VERTICAL);
		_monthHeader = new MonthHeader(context, calendarPaints, _calendarData);
		_month = new Month(context, _calendarPaints, _calendarData);
		this.addView(_monthHeader);
		this.addView(_month);
	}

	private void refreshData() throws Exception
	{
		// Everything is cleared first, so days that had rows in the last load but none now come
		// back empty.
		_month.clearBitmaps();
		_month.removeAllDisplayItems();
		_month.clear();
		if (_dataSource != null)
		{
			final IData data = _dataSource.getItems();
			if (data != null)
			{
				Resources resources = getResources();
				Context context = getContext();
				Map<Date, List<DataRow>> elementsDictionary = new HashMap<Date, List<DataRow>>();
				List<Integer> visitTypeIdList = _calendarData.getVisitTaskTypeId();
				int visitEntityId = _calendarData.getVisitEntityTaskTypeId();
				DataRowCollection rowCollection = data.getData().getRows();
				createIndexes(rowCollection);
				for (DataRow dataRow : rowCollection)
				{
					
					// Only the first ten characters, the date part, are parsed, so each row counts
					// by whole days and its times are ignored in this first pass.
					String startDateString = dataRow.getValueAsString(_startDateColumnIndex).substring(0, 10);
                    String endDateString = dataRow.getValueAsString(_endDateColumnIndex).substring(0, 10);
                    Date startDate = SqlDateFormatter.parse(startDateString);
                    Date endDate = SqlDateFormatter.parse(endDateString);
                    // Rows that end before the grid starts or begin after it ends are skipped
                    // completely.
                    if (startDate.after(_endDate) || endDate.before(_startDate)){
                    	// startDate i endDate poza zakresem miesica
                    	continue;
                    }
                  //podział elementów wzgldem stref dat
					GregorianCalendar currentEventDate = new GregorianCalendar();
					GregorianCalendar endEventDate = new GregorianCalendar();
					// The span is clipped to the grid, and the loop below adds the row once for
					// each day. A row from the 3rd to the 5th lands in the lists for the 3rd, 4th
					// and 5th.
					long startTimeInMillis = Math.max(startDate.getTime(), _startDate.getTime());
					long endTimeInMillis = Math.min(endDate.getTime(), _endDate.getTime());
					currentEventDate.setTimeInMillis(startTimeInMillis);
					endEventDate.setTimeInMillis(endTimeInMillis);
            		while (!currentEventDate.after(endEventDate))
            		{
						Date elementDate = new Date(currentEventDate.getTime());
            			List<DataRow> list = elementsDictionary.get(elementDate);
						if (list == null)
						{
							list = new ArrayList<DataRow>();
							elementsDictionary.put(elementDate, list);
						}
						list.add(dataRow);
						currentEventDate.add(Calendar.DAY_OF_MONTH, 1);
            		}					
				}
				
				// Stays null when no holiday days are set, which makes isHoliday false for every
				// day.
				Collection<Date> holidays = null;
				if(_calendarData.getHolidayDays() != null){
					 holidays = HolidayDaysSearcher.getInstance().getDateListInRange(_calendarData.getHolidayDays(), _startDate, _endDate);
					_month.addAllHolidays(holidays);
				}


				GregorianCalendar header = _calendarData.getCurrentDate(); 
				// Only the month of this date is compared below, so grid days from the
				// neighbouring months get currentMonth false.
				Date headerDate = new Date(header.get(Calendar.YEAR),header.get(Calendar.MONTH)+1,header.get(Calendar.DATE));
				
				// The time is zeroed so that equals can match the date-only day keys.
				final Date todayDate = new Date();
				CalendarMeasure.zeroTime(todayDate);
				// Only days with at least one row get a day item; days without rows get none from
				// this loop.
				for (Map.Entry<Date, List<DataRow>> entry : elementsDictionary.entrySet())
				{
					Date elementDate = entry.getKey();
					List<DataRow> elements = entry.getValue();
					
					boolean isHoliday = holidays != null && holidays.contains(elementDate);
					boolean currentMonth = headerDate.getMonth() == elementDate.getMonth();
					boolean isToday = todayDate.equals(elementDate);
					GregorianCalendar gregorianCalendar = new GregorianCalendar();
					gregorianCalendar.setTimeInMillis(elementDate.getMillis());
					// Compares the configured first day of the week with Calendar.DAY_OF_WEEK for
					// this day.
					boolean firstWeekDay = _calendarData.getFirstDayOfWeek() == gregorianCalendar.get(Calendar.DAY_OF_WEEK);
					final MonthDayEvent monthDayEvent = new MonthDayEvent(context, resources, elementDate, _calendarPaints, currentMonth, isToday, isHoliday, _calendarData, firstWeekDay);
					_month.addDisplayItem(monthDayEvent);
					boolean isAbsence = false;
					for (DataRow element : elements)
					{
						// A null IsAllDayEvent counts as 0, so the row is treated as a timed
						// event; only the value 1 makes it an all-day event.
						int value = element.getValueAsInt(_isAllDayEventColumnIndex) != null ? element.getValueAsInt(_isAllDayEventColumnIndex) : 0;
						if (value == 1)
						{
							monthDayEvent.addAllDayEvent();
						}
						else
						{
							int eventTypeID = element.getValueAsInt(_typeIdColumnIndex);
							int entityID = element.getValueAsInt(_entityTypeIdColumnIndex);
							Date startDate = element.getValueAsDate(_startDateColumnIndex);
							// Times are clipped to the day being filled. For an event from Monday
							// 22:00 to Wednesday 02:00, Monday runs from 22:00 to the day's end
							// and Tuesday covers the whole day.
							if(DateCalculator.getDateWithoutTime(startDate).compareTo(DateCalculator.getDateWithoutTime(elementDate)) < 0){
								startDate = DateCalculator.getDayStart(elementDate);
							}
							Date endDate = element.getValueAsDate(_endDateColumnIndex);
							if(DateCalculator.getDateWithoutTime(endDate).compareTo(DateCalculator.getDateWithoutTime(elementDate)) > 0){
								endDate = DateCalculator.getDayEnd(elementDate);
							}
							Integer priority = element.getValueAsInt(_priorityColumnIndex);
							// A row is a visit only when both its entity type matches the visit
							// entity id and its type id is in the configured visit list.
							if(entityID == visitEntityId && visitTypeIdList.contains(eventTypeID))
								monthDayEvent.addVisitEvent(startDate, endDate, priority);
							else
								monthDayEvent.addEvent(startDate, endDate, priority);
						}
						Integer activityStereotype = element.getValueAsInt(_activityStereotypeIdColumnIndex);
						// One absence row is enough to mark the day as an absence. addAbsence is
						// called for each such row, so a day can be passed to it more than once.
						boolean rowIsAbsence = activityStereotype.equals(CalendarData.AbsenceStereotype);
						isAbsence = isAbsence || rowIsAbsence;
						
						if(rowIsAbsence){
							_month.addAbsence(elementDate);
						}
					}
					monthDayEvent.setAbsence(isAbsence);
				}
			}
			
		}
		// Both views are redrawn and laid out again even when there was no data source or no data.
		_monthHeader.invalidate();
		_monthHeader.requestLayout();
		_month.invalidate();
		_month.requestLayout();
	}
}
