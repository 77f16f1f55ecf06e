/*
 * Holds the calendar control's view state: the current date, the selected date range and row, the
 * scroll position, a clipboard for a copied day or activity, holiday days, workday hours and
 * whether Saturdays and Sundays are shown. The constructor seeds the dates with now and the scroll
 * position with 07:30 today. The weekend setters recompute how many day columns are visible.
 * getFirstWeekDay rolls a date back to the start of its week. The scroll date is latched: after
 * one accepted setScrolledDate, later sets are ignored until getScrolledDate is called.
 */
package zallatia.controls.calendar;

import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.controls.calendar.items.ICalendarEvent;
import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class CalendarData {

	private static final int AuditVisitDefinitionId = 43;
	private static final int DayHourBegin = 0;
	private static final int DayHourEnd = 24;
	private static final int DaysInWeek = 7;
	private static final int DefaultDisplayHour = 7;
	private static final int DefaultDisplayMinutes = 30;
	/**
	 * Compared against Calendar.DAY_OF_WEEK values, where 2 is Calendar.MONDAY, so weeks start on
	 * Monday.
	 */
	private static final int FirstDayOfWeek = 2;
	private static final int VisitDefinitionId = 1;
	private static final int VisitEntityTaskTypeId = 140;
	
	public static final Integer AbsenceStereotype = 3;
	
	/**
	 * Filled once in the static block; getVisitTaskTypeId hands out this same list instance to
	 * every caller.
	 */
	private static final List<Integer> VisitTaskTypeId = new ArrayList<Integer>(2);

	static {
		VisitTaskTypeId.add(VisitDefinitionId);
		VisitTaskTypeId.add(AuditVisitDefinitionId);
	}
	
	private ICalendarEvent _copiedActivity;
	private Date _copiedDay;
	private GregorianCalendar _currentDate;
	private int _displayDaysInWeekCount;
	private boolean _displayWeekNumbers;
	private SparseArray<GregorianCalendar> _holidayDays;
	private Date _scrolledDate;
	private Date _selectedDate;
	private Date _selectedEndDate;
	private DataRow _selectedRow;
	private Integer _workdayEndHour;
	private Integer _workdayStartHour;
	private boolean _copied;
	private boolean _showSaturdays;
	private boolean _showSundays;
	/**
	 * Latch for _scrolledDate: true after a date is accepted, cleared when the scroll date is
	 * read.
	 */
	private boolean _wasSetted;
	
	public CalendarData(){
		_currentDate = new GregorianCalendar();
		_displayDaysInWeekCount = 7;
		_selectedDate = new Date();
		_showSaturdays = true;
		_showSundays = true;
		_scrolledDate = new Date();
		
		// Scrolling starts at 07:30:00 of today; _selectedEndDate, _copiedDay and the workday
		// hours stay null until set.
		_scrolledDate.setHours(DefaultDisplayHour);
		_scrolledDate.setMinutes(DefaultDisplayMinutes);
		_scrolledDate.setSeconds(0);	
	}
	
	public void clearDateClipboard(){
		_copiedDay = null;
		_copied = false;
	}
	
	public ICalendarEvent getCopiedActivity() {
		return _copiedActivity;
	}
	
	public void setCopiedActivity(ICalendarEvent copiedActivity) {
		this._copiedActivity = copiedActivity;
	}

	public Date getCopiedDay() {
		return _copiedDay;
	}
	
	public GregorianCalendar getCurrentDate() {
		return _currentDate;
	}
	
	public void setCurrentDate(GregorianCalendar currentDate) {
		this._currentDate = currentDate;
	}
	
	/**
	 * Returns a clone, so callers can shift it with add or set without moving _currentDate.
	 */
	public GregorianCalendar getCurrentDateCopy(){
		GregorianCalendar result = (GregorianCalendar) _currentDate.clone();
		return result;
	}
	
	public int getDayHourBegin() {
		return DayHourBegin;
	}
	
	public int getDayHourEnd() {
		return DayHourEnd;
	}
	
	public int getDaysInWeek() {
		return DaysInWeek;
	}
	
	public int getDisplayDaysInWeekCount() {
		return _displayDaysInWeekCount;
	}
	
	public int getFirstDayOfWeek() {
		return FirstDayOfWeek;
	}
	
	public GregorianCalendar getFirstWeekDay()
	{
		GregorianCalendar result = getFirstWeekDay(_currentDate);
		
		return result;
	}

	/**
	 * Returns null for null input; otherwise returns a new calendar at midnight and leaves the
	 * argument unchanged.
	 */
	public GregorianCalendar getFirstWeekDay(GregorianCalendar currentDate)
	{
		GregorianCalendar result = null;
		
		if(currentDate != null){
			int year = currentDate.get(Calendar.YEAR);
			int month = currentDate.get(Calendar.MONTH);
			int day =  currentDate.get(Calendar.DAY_OF_MONTH);
			
			int firstDayOfWeek = getFirstDayOfWeek();
			int daysInWeek = getDaysInWeek();
			
			// Rebuilding from year, month and day drops the time of day, so a date already on the
			// first weekday comes back at midnight too.
			result = new GregorianCalendar(year, month, day);
			int dayOfWeek = result.get(Calendar.DAY_OF_WEEK);
			
			if(dayOfWeek != firstDayOfWeek)
			{
				// Days to step back. For example, Sunday (1) gives (7 - (2 - 1)) % 7 = 6, and
				// Wednesday (4) gives (7 - (2 - 4)) % 7 = 2; both land on Monday.
				int dayToBack = (daysInWeek - (firstDayOfWeek - dayOfWeek)) % daysInWeek;
				result.add(Calendar.DATE, dayToBack * (-1));
				
				zeroTime(result);
			}
		}
		
		return result;
	}
	
	public SparseArray<GregorianCalendar> getHolidayDays() {
		return _holidayDays;
	}
	
	public void setHolidayDays(SparseArray<GregorianCalendar> holidayDays) {
		this._holidayDays = holidayDays;
	}
	
	
	/**
	 * Reading clears the latch, so the next non-null setScrolledDate is accepted again.
	 */
	public Date getScrolledDate() {
		_wasSetted = false;
		return _scrolledDate;
	}

	/**
	 * Only the first non-null date since the last read is kept; null and later calls are ignored.
	 */
	public void setScrolledDate(Date dateToScroll) {
		if(dateToScroll != null && !_wasSetted){
			_scrolledDate = dateToScroll;
			_wasSetted = true;
		}
	}

	public Date getSelectedDate() {
		return _selectedDate;
	}

	public void setSelectedDate(Date selectedDate) {
		this._selectedDate = selectedDate;
	}

	public Date getSelectedEndDate() {
		return _selectedEndDate;
	}

	public void setSelectedEndDate(Date selectedEndDate) {
		this._selectedEndDate = selectedEndDate;
	}

	public DataRow getSelectedRow() {
		return _selectedRow;
	}

	public void setSelectedRow(DataRow selectedRow) {
		this._selectedRow = selectedRow;
	}

	public int getVisitEntityTaskTypeId() {
		return VisitEntityTaskTypeId;
	}

	public List<Integer> getVisitTaskTypeId() {
		return VisitTaskTypeId;
	}

	public Integer getWorkdayEndHour() {
		return _workdayEndHour;
	}

	public void setWorkdayEndHour(Integer workdayEndHour) {
		this._workdayEndHour = workdayEndHour;
	}

	public Integer getWorkdayStartHour() {
		return _workdayStartHour;
	}

	public void setWorkdayStartHour(Integer workdayStartHour) {
		this._workdayStartHour = workdayStartHour;
	}
	
	public boolean isCopied() {
		return _copied;
	}
	
	public boolean isDisplayWeekNumbers(){
		return _displayWeekNumbers;
	}
	
	public void setDisplayWeekNumbers(boolean displayWeekNumbers){
		this._displayWeekNumbers = displayWeekNumbers;
	}

	public void setShowSaturdays(boolean showSaturdays){
		this._showSaturdays = showSaturdays;
		updateDisplayDaysInWeekCount();
	}	
	
	public void setShowSundays(boolean showSundays){
		this._showSundays = showSundays;
		updateDisplayDaysInWeekCount();
	}
	
	public boolean showSaturdays(){
		return _showSaturdays;
	}
	
	public boolean showSunday(){
		return _showSundays;
	}
	
	/**
	 * _copied stores the isCut flag, so isCopied reports a cut rather than whether a day is held.
	 */
	public void updateDateClipboard(Date copiedDate, boolean isCut){		
		this._copiedDay = copiedDate;
		_copied = isCut;
	}
	
	/**
	 * Counts down from 7; hiding both weekend days gives 5.
	 */
	private void updateDisplayDaysInWeekCount(){
		_displayDaysInWeekCount = 7;
		
		if(!_showSaturdays)
			_displayDaysInWeekCount--;
		
		if(!_showSundays)
			_displayDaysInWeekCount--;
	}
	
	private void zeroTime(GregorianCalendar date){	
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}
}
