/*
 * Shows a week of calendar data as a vertical layout: a header strip above a scrollable day grid,
 * with the window bounded by the first week day and the configured number of shown days. refresh
 * recomputes that window, rebuilds the grid's layout and header dates, then refreshData reads
 * every row from the data source, splits timed events into one display item per shown day, and
 * collects all-day events, per-day visit counts and per-day business-hours totals for the header.
 * Holidays are marked last, and the previously selected event is reselected. Listener setters
 * simply forward to the grid, and a data source's load callback triggers a full refresh.
 */
package zallatia.controls.calendar.views.displayviews.week;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.util.AttributeSet;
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Implements IDisplayView by delegating most calls to the Week grid; the window fields are null
 * until refresh has run, so the title and date-range methods depend on a prior refresh.
 */
public class WeekView extends LinearLayout implements IDisplayView {

    /**
     * Translated once per class load and compared as text against the InBusinessHours column value
     * when deciding whether an event's time counts towards a day's total.
     */
    private static final String YesTranslate = Dictionary.getInstance().translate("8bf7e4b4-206b-4dc2-a24b-28d220cbb248", "Tak", ContextType.UserMessage);
    private WeekHeader _weekHeader;
    private Week _week;
    private ScrollView _weekScrollView;

    /**
     * Hour and minute bounds give a day span of 00:00 to 23:59, used for the end of the view range
     * and for the end of each absence day.
     */
    private static final int DayHourBegin = 0;
    private static final int DayHourEnd = 23;
    private static final int DayMinuteBegin = 0;
    private static final int DayMinuteEnd = 59;

    private CalendarPaints _calendarPaints;
    private CalendarData _calendarData;
    private IBinaryService _binaryProvider;
    private IDataSource _dataSource;

    /**
     * _startDate and _firstDayOfWeekDate are set together in refresh and describe the same first
     * shown day.
     */
    private Date _startDate;
    private GregorianCalendar _firstDayOfWeekDate;

    /**
     * _endDate is built from _lastDayOfWeekDate, which is created from year, month and day only,
     * so it falls at the start of the last shown day.
     */
    private Date _endDate;
    private GregorianCalendar _lastDayOfWeekDate;

    /**
     * Set once the column indexes have been read; indexes from the first non-null row collection
     * are reused on every later refresh.
     */
    private boolean _isIndexesCreated;

    /**
     * Column positions in the row collection, resolved by column name in createIndexes so each row
     * is read by index.
     */
    private int _isAllDayEventColumnIndex;
    private int _activityStereotypeIdColumnIndex;
    private int _startDateColumnIndex;
    private int _endDateColumnIndex;
    private int _typeIdColumnIndex;
    private int _entityTypeIdColumnIndex;
    private int _inBusinessHoursColumnIndex;
    private int _datePlannedStartColumnIndex;
    private int _datePlannedEndColumnIndex;

    /**
     * Handed to the Week grid in initialize so that duration changes made in the grid update the
     * header's total time for the given date string.
     */
    private OnEventDurationChange _eventDurationChanged = new OnEventDurationChange() {
        @Override
        public void eventDurationChanged(String date, long duration) {
            _weekHeader.updateTotalTime(date, duration);
        }
    };

    /**
     * Registered on the data source in setDataSource; each completed load rebuilds the view
     * through refresh.
     */
    private IBaseDataSource.OnLoaded _onLoaded = new IBaseDataSource.OnLoaded() {
        @Override
        public void loaded() throws Exception {
            refresh();
        }
    };

    /**
     * Both constructors share initialize, which builds the header and the scrollable grid.
     */
    public WeekView(Context context, AttributeSet attrs, IBinaryService binaryProvider, CalendarPaints calendarPaints, CalendarData calendarData) {
        super(context, attrs);
        initialize(context, binaryProvider, calendarPaints, calendarData);
    }

    public WeekView(Context context, IBinaryService binaryProvider, CalendarPaints calendarPaints, CalendarData calendarData) {
        super(context);
        initialize(context, binaryProvider, calendarPaints, calendarData);
    }

    @Override
    public void clear() {
        _week.clearBitmaps();
    }

    @Override
    public void clearSelection() {
        _week.clearSelection();
    }

    @Override
    public Date[] getCurrentViewDateRange() {

        // Calendar.MONTH is zero-based, so 1 is added before building the Date; the range runs
        // from 00:00 of the first shown day to 23:59 of the last.
        int firstSelectedBeginDay = _firstDayOfWeekDate.get(Calendar.DAY_OF_MONTH);
        int firstSelectedBeginMonth = _firstDayOfWeekDate.get(Calendar.MONTH) + 1;
        int firstSelectedBeginYear = _firstDayOfWeekDate.get(Calendar.YEAR);

        int lastSelectedBeginDay = _lastDayOfWeekDate.get(Calendar.DAY_OF_MONTH);
        int lastSelectedBeginMonth = _lastDayOfWeekDate.get(Calendar.MONTH) + 1;
        int lastSelectedBeginYear = _lastDayOfWeekDate.get(Calendar.YEAR);

        Date startDate = new Date(firstSelectedBeginYear, firstSelectedBeginMonth, firstSelectedBeginDay, DayHourBegin, DayMinuteBegin);
        Date endDate = new Date(lastSelectedBeginYear, lastSelectedBeginMonth, lastSelectedBeginDay, DayHourEnd, DayMinuteEnd);
        Date[] result = {startDate, endDate};
        return result;
    }

    @Override
    public Date getScrolledTime() {
        // Converts the vertical scroll offset in pixels into a time of day through the grid's own
        // mapping.
        float y = _weekScrollView.getScrollY();
        Date result = _week.getDateByScrollY(y);
        return result;
    }

    @Override
    public void setScrolledTime(Date date) {
        scrollToDate(date);
    }

    /**
     * Builds a range label in one of three forms: one month, such as 3-9 followed by the month
     * name and year; two months in one year, such as 28 and the first month name, a dash, then 3,
     * the second month name and the year; or a range that crosses years, where each side carries
     * its own year.
     */
    @Override
    public String getTitleName() {
        StringBuilder builder = new StringBuilder();

        int firstDay = _firstDayOfWeekDate.get(Calendar.DAY_OF_MONTH);
        int firstMonth = _firstDayOfWeekDate.get(Calendar.MONTH);
        int firstYear = _firstDayOfWeekDate.get(Calendar.YEAR);

        int lastDay = _lastDayOfWeekDate.get(Calendar.DAY_OF_MONTH);
        int lastMonth = _lastDayOfWeekDate.get(Calendar.MONTH);
        int lastYear = _lastDayOfWeekDate.get(Calendar.YEAR);

        String firstMonthName = DateUtils.getMonthString(firstMonth, DateUtils.LENGTH_MEDIUM);

        if (firstMonth == lastMonth) {
            builder.append(firstDay).append('-').append(lastDay).append(' ').append(firstMonthName).append(' ').append(firstYear);
        } else {
            String lastMonthName = DateUtils.getMonthString(lastMonth, DateUtils.LENGTH_MEDIUM);
            if (firstYear == lastYear) {
                builder.append(firstDay).append(' ').append(firstMonthName).append('-').append(lastDay).append(' ').append(lastMonthName).append(' ').append(firstYear);
            } else {
                builder.append(firstDay).append(' ').append(firstMonthName).append(' ').append(firstYear).append('-').append(lastDay).append(' ').append(lastMonthName).append(' ').append(lastYear);
            }
        }

        // A week number is appended only when the calendar settings ask for it, and it is computed
        // from the first shown day.
        if (_calendarData.isDisplayWeekNumbers()) {
            zallatia.common.DateUtils.addWeekNumber(builder, _firstDayOfWeekDate);
        }

        return builder.toString();
    }

    @Override
    public boolean invokeEditModeFinish(boolean result) throws Exception {
        // The grid's finish result is returned after the grid has been taken out of edit mode.
        boolean res = _week.invokeEditModeFinish(result);
        _week.finishEditMode();
        return res;
    }

    @Override
    public boolean isDataSourceSet() {
        return _dataSource != null;
    }

    @Override
    public void refresh() throws Exception {

        // The selected event's type-entity id and task id are captured before the grid is rebuilt,
        // so the same event can be reselected afterwards.
        Integer taskTypeEntityId = null;
        Integer taskId = null;
        EventItem lastSelectedEvent = (EventItem) _week.getLastSelectedEvent();

        if (lastSelectedEvent != null) {
            taskTypeEntityId = lastSelectedEvent.getTaskTypeEntityId();
        }

        if (lastSelectedEvent != null) {
            taskId = lastSelectedEvent.getTaskId();
        }

        // The window is recomputed on every refresh; with seven shown days and a first day of 10,
        // the last day is 10 + 7 - 1 = 16, and calendar arithmetic carries the day into the next
        // month when needed.
        _firstDayOfWeekDate = _calendarData.getFirstWeekDay();
        _startDate = new Date(_firstDayOfWeekDate.getTime());

        int currentSelectedDay = _firstDayOfWeekDate.get(Calendar.DAY_OF_MONTH);
        int currentSelectedMonth = _firstDayOfWeekDate.get(Calendar.MONTH);
        int currentSelectedYear = _firstDayOfWeekDate.get(Calendar.YEAR);
        int displayDaysInWeekCount = _calendarData.getDisplayDaysInWeekCount();
        _lastDayOfWeekDate = new GregorianCalendar(currentSelectedYear, currentSelectedMonth, currentSelectedDay);

        _lastDayOfWeekDate.add(Calendar.DAY_OF_MONTH, displayDaysInWeekCount - 1);
        _endDate = new Date(_lastDayOfWeekDate.getTime());

        // The grid is laid out again before data is loaded, so new items are placed using the new
        // window.
        _week.relayout(true, getLeft(), getTop(), getRight(), getBottom());
        _weekHeader.dateChanged();
        refreshData();

        // Reselection happens only when both ids were captured; any failure is rethrown as a
        // LibraryException carrying the localized and plain messages.
        if (taskId != null && taskTypeEntityId != null) {
            try {
                _week.selectLastEditedEvent(taskTypeEntityId, taskId);
            } catch (Exception ex) {
                throw new LibraryException(ex.getLocalizedMessage(), ex.getMessage(), ex);
            }
        }
    }

    @Override
    public void setCalendarEventManager(ICalendarEventsManager calendarEventManager) {
        _week.setCalendarEventsManager(calendarEventManager);
    }

    @Override
    public void setDataSource(IDataSource dataSource) throws Exception {
        // The load callback is registered before the first refresh, so later loads from this
        // source also refresh the view.
        _dataSource = dataSource;
        _dataSource.setOnLoaded(_onLoaded);
        refresh();
    }

    @Override
    public void setOnCopyMoveEvent(OnCopyMoveEvent onCopyMoveEvent) {
        _week.setOnCopyMoveEvent(onCopyMoveEvent);
    }

    @Override
    public void setOnDaySelected(OnDaySelected onDaySelected) {
        _week.setOnDaySelected(onDaySelected);
    }

    @Override
    public void setOnDeleteActivitiesForDay(OnDeleteAllActivities onDeleteActivities) {
        _week.setOnDeleteActivitiesForDay(onDeleteActivities);
    }

    @Override
    public void setOnEditModeChanged(OnEditModeChanged onEditModeChanged) {
        _week.setOnEditModeChanged(onEditModeChanged);
    }

    @Override
    public void setOnModifyItem(OnModifyItem onModifyItem) {
        _week.setOnModifyItem(onModifyItem);
    }

    @Override
    public void setOnNewEvent(OnNewEvent onNewEvent) {
        _week.setOnNewEvent(onNewEvent);
    }

    @Override
    public void setOnSelectedEvent(OnSelectedEvent onSelectedEvent) {
        _week.setOnSelectedEvent(onSelectedEvent);
    }


    /**
     * Accumulates a day's total as the difference of the two getTime values; for example, an
     * existing 3,600,000 plus a new 7,200,000 gives 10,800,000. Rows missing either bound add
     * nothing.
     */
    private void addEventTime(Map<String, Long> dayEventTime, String currentDate, Date eventDateStart, Date eventDateEnd) {
        if (eventDateStart != null && eventDateEnd != null) {
            long time = eventDateEnd.getTime() - eventDateStart.getTime();
            if (dayEventTime.containsKey(currentDate)) {
                long timeTemp = dayEventTime.get(currentDate);
                time = timeTemp + time;
            }

            dayEventTime.put(currentDate, time);
        }
    }

    private void createIndexes(DataRowCollection dataRowCollection) {
        // Column lookups happen once; a null collection leaves the flag unset so a later call can
        // still resolve them.
        if (!_isIndexesCreated && dataRowCollection != null) {
            _startDateColumnIndex = dataRowCollection.getColumnIndex("StartDate");
            _endDateColumnIndex = dataRowCollection.getColumnIndex("EndDate");
            _isAllDayEventColumnIndex = dataRowCollection.getColumnIndex("IsAllDayEvent");
            _activityStereotypeIdColumnIndex = dataRowCollection.getColumnIndex("ActivityStereotypeId");
            _typeIdColumnIndex = dataRowCollection.getColumnIndex("TypeId");
            _entityTypeIdColumnIndex = dataRowCollection.getColumnIndex("EntityTypeId");
            _inBusinessHoursColumnIndex = dataRowCollection.getColumnIndex("InBusinessHours");
            _datePlannedStartColumnIndex = dataRowCollection.getColumnIndex("DatePlannedStart");
            _datePlannedEndColumnIndex = dataRowCollection.getColumnIndex("DatePlannedEnd");

            _isIndexesCreated = true;
        }
    }

    private void initialize(Context context, IBinaryService binaryProvider, CalendarPaints calendarPaints, CalendarData calendarData) {

        _binaryProvider = binaryProvider;
        _calendarPaints = calendarPaints;
        _calendarData = calendarData;

        // Vertical orientation stacks children in the order they are added, so the header sits
        // above the scroll view.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOrientation(LinearLayout.VERTICAL);

        _weekHeader = new WeekHeader(context, calendarPaints, _calendarData);
        _week = new Week(context, _calendarPaints, _calendarData, _binaryProvider, _eventDurationChanged);

        // The grid is placed inside a scroll view so that the full day height can scroll beneath
        // the fixed header.
        _weekScrollView = new BaseScrollView(context, _week);
        _weekScrollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        _weekScrollView.addView(_week);

        addView(_weekHeader);
        addView(_weekScrollView);
    }

    private void refreshData() throws Exception {

        // Existing grid content is cleared first, so a view with no data source, or whose source
        // returns no items, ends up empty but is still invalidated below.
        _week.clearBitmaps();

        if (_dataSource != null) {

            _week.updateCurrentTime();

            IData data = _dataSource.getItems();
            if (data != null) {

                Resources resources = getResources();
                Context context = getContext();

                DataRow item = null;
                Calendar beginAbsenceDate;
                Calendar endAbsenceDate;

                DataRowCollection collection;

                String startDate;
                String endDate;
                Integer isAllDayEvent;
                boolean isAbsence;
                Date beginEventDate;
                Date endEventDate;
                // Only the first ten characters of the formatted period bounds are kept, so the
                // row dates below are compared against them as strings rather than as dates.
                String periodBeginDate = SqlDateFormatter.format(_startDate).substring(0, 10);
                String periodEndDate = SqlDateFormatter.format(_endDate).substring(0, 10);
                List<DataRow> allDayEvents = new ArrayList<DataRow>();

                // Both maps are keyed by day strings: one counts visit items per day, the other
                // sums business-hours time per day, and both are handed to the header.
                Map<String, Integer> dayEventCounter = new HashMap<String, Integer>();
                Map<String, Long> dayEventTime = new HashMap<String, Long>();

                List<Integer> visitTypeIdCollection = _calendarData.getVisitTaskTypeId();
                int visitEntityTypeId = _calendarData.getVisitEntityTaskTypeId();

                collection = data.getData().getRows();
                createIndexes(collection);

                for (Iterator iterator = collection.iterator(); iterator.hasNext(); ) {

                    item = (DataRow) iterator.next();

                    // The first ten characters of the start and end values are kept so they match
                    // the period strings' form.
                    startDate = item.getValueAsString(_startDateColumnIndex);
                    startDate = startDate.substring(0, 10);

                    endDate = item.getValueAsString(_endDateColumnIndex);
                    endDate = endDate.substring(0, 10);

                    // A null IsAllDayEvent value counts as 0, meaning a timed event.
                    isAllDayEvent = item.getValueAsInt(_isAllDayEventColumnIndex) == null ? 0 : item.getValueAsInt(_isAllDayEventColumnIndex);

                    isAbsence = item.getValueAsInt(_activityStereotypeIdColumnIndex).equals(CalendarData.AbsenceStereotype);

                    // A row is kept when its span overlaps the shown window: it starts no later
                    // than the window's end and ends no earlier than its start.
                    if (startDate.compareTo(periodEndDate) <= 0 && endDate.compareTo(periodBeginDate) >= 0) {

                        // Absences are handled as all-day events whatever their flag, so they
                        // always reach the header list.
                        if ((isAllDayEvent == 1) || (isAbsence)) {

                            allDayEvents.add(item);

                            if (isAbsence) {
                                beginAbsenceDate = new GregorianCalendar();
                                endAbsenceDate = new GregorianCalendar();

                                beginAbsenceDate.setTime(SqlDateFormatter.parse(startDate));
                                endAbsenceDate.setTime(SqlDateFormatter.parse(endDate));

                                // An absence produces one grid item for each day from its start
                                // date to its end date inclusive, so a three-day absence adds
                                // three items.
                                while (!(beginAbsenceDate.after(endAbsenceDate))) {
                                    WeekDayEvent weekDayEvent = new WeekDayEvent(context, resources, item, _binaryProvider, _calendarPaints);

                                    Date date = new Date(beginAbsenceDate.getTime());
                                    weekDayEvent.setBeginDate(date);
                                    // The fake end is moved to 23:59 of that day through
                                    // DayHourEnd and DayMinuteEnd.
                                    date.setHours(DayHourEnd);
                                    date.setMinutes(DayMinuteEnd);
                                    weekDayEvent.setFakeEndDate(date);

                                    _week.addDisplayItem(weekDayEvent);
                                    beginAbsenceDate.add(Calendar.DAY_OF_MONTH, 1);
                                }
                            }

                        } else {
                            int eventTypeId = item.getValueAsInt(_typeIdColumnIndex);
                            int entityTypeId = item.getValueAsInt(_entityTypeIdColumnIndex);
                            Date eventPlannedStartDate = item.getValueAsDate(_datePlannedStartColumnIndex);
                            Date eventPlannedEndDate = item.getValueAsDate(_datePlannedEndColumnIndex);
                            Date eventPlannedStartDay = eventPlannedStartDate != null ? DateCalculator.getDateWithoutTime(eventPlannedStartDate) : null;
                            Date eventPlannedEndDay = eventPlannedEndDate != null ? DateCalculator.getDateWithoutTime(eventPlannedEndDate) : null;

                            // Business-hours time is counted only when both planned dates exist;
                            // if the InBusinessHours value is null the event still counts,
                            // otherwise it must equal the translated text.
                            boolean isInBusinessHours = eventPlannedEndDay != null && eventPlannedStartDay != null;

                            if (isInBusinessHours) {
                                String inBusinessHoursRow = item.getValueAsString(_inBusinessHoursColumnIndex);
                                if (inBusinessHoursRow != null) {
                                    isInBusinessHours = inBusinessHoursRow.equals(YesTranslate);
                                }
                            }

                            beginEventDate = item.getValueAsDate(_startDateColumnIndex);
                            endEventDate = item.getValueAsDate(_endDateColumnIndex);
                            Date periodStartDay = DateCalculator.getDateWithoutTime(_startDate);
                            Date periodEndDay = DateCalculator.getDateWithoutTime(_endDate);
                            Date eventStartDay = DateCalculator.getDateWithoutTime(beginEventDate);
                            Date eventEndDay = DateCalculator.getDateWithoutTime(endEventDate);
                            // currentDay is a clone because addDays changes it in place, and
                            // eventStartDay must keep its value for the comparisons below.
                            Date currentDay = eventStartDay.clone();
                            while (currentDay.compareTo(eventEndDay) <= 0) {
                                // Each day of the event inside the window gets its own item. For
                                // an event from Monday 22:00 to Wednesday 02:00, Monday keeps its
                                // real start and ends at the day end; Tuesday runs from day start
                                // to day end; Wednesday starts at the day start and keeps its real
                                // end. A null fake date means the row's own value applies.
                                if (currentDay.compareTo(periodStartDay) >= 0 && currentDay.compareTo(periodEndDay) <= 0) {
                                    Date eventFakeStartDate = null;
                                    Date eventFakeEndDate = null;

                                    if (currentDay.compareTo(eventEndDay) < 0) {
                                        eventFakeEndDate = DateCalculator.getDayEnd(currentDay);
                                    }

                                    if (currentDay.compareTo(eventStartDay) > 0) {
                                        eventFakeStartDate = DateCalculator.getDayStart(currentDay);
                                    }

                                    WeekDayEvent weekDayEvent = new WeekDayEvent(context, resources, item, _binaryProvider, _calendarPaints);
                                    weekDayEvent.setBeginDate(eventFakeStartDate);
                                    weekDayEvent.setFakeEndDate(eventFakeEndDate);

                                    _week.addDisplayItem(weekDayEvent);
                                    String currentDayString = SqlDateFormatter.format(currentDay, SqlDateFormatter.DateFormatType.DATE);
                                    // A visit is recognised by the entity type together with
                                    // membership of the type id in the visit type list; a
                                    // multi-day visit is counted once on each shown day.
                                    if (entityTypeId == visitEntityTypeId && visitTypeIdCollection.contains(eventTypeId)) {
                                        int counter = 1;
                                        if (dayEventCounter.containsKey(currentDayString)) {
                                            counter = dayEventCounter.get(currentDayString) + 1;
                                        }

                                        dayEventCounter.put(currentDayString, counter);
                                    }
                                    // The planned span is clipped to the current day. A planned
                                    // Monday 22:00 to Tuesday 01:00 adds Monday 22:00 up to the
                                    // start of Tuesday (2 hours) to Monday, and Tuesday 00:00 to
                                    // 01:00 (1 hour) to Tuesday. Days outside the planned span
                                    // leave start or end null and add nothing.
                                    if (isInBusinessHours) {
                                        Date start = null;
                                        Date end = null;
                                        if (currentDay.compareTo(eventPlannedStartDay) == 0) {
                                            start = eventPlannedStartDate;
                                        } else if (currentDay.compareTo(eventPlannedStartDay) > 0) {
                                            start = currentDay;
                                        }
                                        if (currentDay.compareTo(eventPlannedEndDay) == 0) {
                                            end = eventPlannedEndDate;
                                        } else if (currentDay.compareTo(eventPlannedEndDay) < 0) {
                                            end = DateCalculator.getNextDayStart(currentDay);
                                        }
                                        if (start != null && end != null) {
                                            // addEventTime reads start right away, before
                                            // currentDay is moved forward by addDays, so start can
                                            // refer to currentDay itself.
                                            addEventTime(dayEventTime, currentDayString, start, end);
                                        }
                                    }
                                }
                                currentDay.addDays(1);
                            }
                        }
                    }
                }

                // The header receives fresh per-day maps and the all-day list only when the data
                // source returned items.
                _weekHeader.setDayEventCounter(dayEventCounter);
                _weekHeader.setDayEventTime(dayEventTime);
                _weekHeader.setAllDayEvents(allDayEvents);
            }

            if (_calendarData.getHolidayDays() != null) {
                // Each day is checked from the window start up to, but not including, the day
                // after the window end, so seven shown days mean seven holiday lookups.
                Date startDate = new Date(_startDate.getTime());
                Date endDate = DateCalculator.dateAddDays(_endDate, 1);

                while (!startDate.equals(endDate)) {
                    if (HolidayDaysSearcher.getInstance().existsInHolidayDays(_calendarData.getHolidayDays(), startDate)) {
                        _week.setIsHoliday(startDate);
                    }

                    startDate = DateCalculator.dateAddDays(startDate, 1);
                }
            }
        }

        // Both parts are invalidated and laid out again after every data pass, whether or not any
        // items were added.
        _weekHeader.invalidate();
        _weekHeader.requestLayout();
        _week.invalidate();
        _week.requestLayout();
    }

    /**
     * A null date leaves the scroll position as it is; otherwise only the vertical offset is set,
     * from the grid's mapping of time to pixels.
     */
    private void scrollToDate(Date date) {
        if (date != null) {
            int y = _week.getScrollYByDate(date);

            _weekScrollView.scrollTo(0, y);
        }
    }
}
