/*
 * Subclasses java.util.Date but keeps its instant in a Joda MutableDateTime, and the overridden
 * getters, setters, arithmetic, comparison and conversion methods read or change that one object
 * in place. Field values follow Joda rather than java.util.Date: getYear is the full year,
 * getMonth runs 1–12, and getDay and getDayOfWeek run 1 (Monday) to 7 (Sunday). equals, hashCode
 * and compareTo work on the epoch milliseconds only. Custom serialization writes the millisecond
 * value after the default fields and applies it again on read.
 */
package zallatia.common;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTimeFieldType;
import org.joda.time.DateTimeZone;
import org.joda.time.MutableDateTime;

public class Date extends java.util.Date 
{
	private static final long serialVersionUID = 7523967970034938905L;
	/**
	 * Holds the whole state in the default time zone; every mutator changes it in place, so
	 * callers that need an unchanged value copy it through a constructor or clone.
	 */
	private MutableDateTime _mutableDateTime;
	
	public Date(){
		this._mutableDateTime = new MutableDateTime();
	}
	
	public Date(java.util.Date date) {
		this._mutableDateTime = new MutableDateTime(date);
	}
	
	public Date(int year, int monthOfYear, int dayOfMonth){
		this(year, monthOfYear, dayOfMonth, 0, 0, 0);
	}
	
	public Date(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour) {
		this(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, 0);
	}
	
	public Date(int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minuteOfHour, int secondOfMinute) {
		// Months are 1–12 and milliseconds start at zero. Joda rejects out-of-range fields such as
		// month 13 with an exception, and the wall time is taken in the default time zone.
		this._mutableDateTime = new MutableDateTime(year, monthOfYear, dayOfMonth, hourOfDay, minuteOfHour, secondOfMinute, 0);
	}
	
	/**
	 * Sets the instant to time milliseconds since the epoch, creating the wrapped object first
	 * when the field has not been assigned.
	 */
	public Date(long time) {
		if(this._mutableDateTime == null){
			this._mutableDateTime = new MutableDateTime(time);	
		}
		
		this._mutableDateTime.setMillis(time);
	}

	public Date(String s) {
		if(this._mutableDateTime == null){
			this._mutableDateTime = new MutableDateTime();	
		}
		
		// parse(s) with one argument resolves to the static java.util.Date.parse(String), which
		// returns epoch milliseconds, not to the two-argument helper below.
		this._mutableDateTime.setMillis(parse(s));
	}
	
	/**
	 * Finds the first day of the calendar week containing currentDate, using the default locale's
	 * first day of week. With a null argument it starts from today at midnight; otherwise it keeps
	 * currentDate's time of day.
	 */
	public static Date getWeekBeginDate(Date currentDate) {
        Calendar c;
        if (currentDate == null) {
            c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.clear(Calendar.MINUTE);
            c.clear(Calendar.SECOND);
            c.clear(Calendar.MILLISECOND);
        } else {
            c = currentDate.toCalendar();
        }
        int weekOfYear = c.getFirstDayOfWeek();
        // Setting DAY_OF_WEEK keeps the Calendar in the same week, so a Wednesday with Monday as
        // first day moves back to that Monday.
        c.set(Calendar.DAY_OF_WEEK, weekOfYear);
        Date ret = new Date(c.getTime());
        return ret;
    }
	
	/**
	 * Returns the last day of the same week at 23:59. It moves to the week's first day, adds one
	 * week and steps back one day, so with Monday first a Wednesday the 10th yields Sunday the
	 * 14th.
	 */
	public static Date getWeekEndDate(Date currentDate) {
		Calendar c;
        if (currentDate == null) {
            c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.clear(Calendar.MINUTE);
            c.clear(Calendar.SECOND);
            c.clear(Calendar.MILLISECOND);
        } else {
            c = currentDate.toCalendar();
        }
        int weekOfYear = c.getFirstDayOfWeek();
        c.set(Calendar.DAY_OF_WEEK, weekOfYear);
        c.add(Calendar.WEEK_OF_YEAR, 1);
        Date ret = new Date(c.getTime());
        ret.addDays(-1);
        // Only hour and minute are set; seconds and milliseconds remain as in currentDate, or zero
        // when it was null.
        ret.setHours(23);
        ret.setMinutes(59);
        return ret;
    }
	
	/**
	 * Pads single-digit values with a leading zero, so 7 becomes 07 and 12 stays 12.
	 */
	private static void appendTwoDigits(StringBuilder buf, int n) {
        if (n < 10) {
            buf.append('0');
        }
        buf.append(n);
    }
	
	/**
	 * Returns the index of the first entry that starts with s, ignoring case, or -1 when none
	 * does; for example mar against January, February, March gives 2. An entry shorter than s
	 * never matches, because regionMatches fails when the region runs past its end.
	 */
	private static int parse(String s, String[] afield){
		
		int i = 0;
		int j = afield.length;
		int k = s.length();
		
		while(i < j) {
			if (s.regionMatches(true, 0, afield[i], 0, k)){
				return i;
			}
			i++;
		}
		
		return -1;
	}
	
	public void addDays(int val){
		this._mutableDateTime.addDays(val);
	}
	
	public void addHours(int val){
		this._mutableDateTime.addHours(val);
	}
	
	public void addMinutes(int val){
		this._mutableDateTime.addMinutes(val);
	}
	
	public void addMonths(int val){
		this._mutableDateTime.addMonths(val);
	}
	
	public void addSeconds(int val){
		this._mutableDateTime.addSeconds(val);
	}
	
	public void addYears(int val){
		this._mutableDateTime.addYears(val);
	}
		
	/**
	 * Strict comparison on milliseconds, so an equal instant is neither after nor before. A null
	 * argument throws NullPointerException.
	 */
	public boolean after(Date when) {
		return this._mutableDateTime.isAfter(when.getTime());
	}
	
	public boolean before(Date when) {
		return this._mutableDateTime.isBefore(when.getTime());
	}
	
	/**
	 * Returns a new Date in the default zone with the same milliseconds, so changes to the copy do
	 * not reach this object.
	 */
	public Date clone() {
		return new Date(this._mutableDateTime.getMillis());
	}
	
	/**
	 * Returns -1, 0 or 1 from the millisecond values; any java.util.Date is accepted through its
	 * getTime.
	 */
	public int compareTo(java.util.Date another){
		
		final int is_earlier = -1;    
		final int is_equal = 0;  
		
		int result = 1;
				
		if(this._mutableDateTime.getMillis() < another.getTime()){
			result = is_earlier;
		}
			
		if(this._mutableDateTime.getMillis() == another.getTime())	{
			result = is_equal;
		}
		
		return result;
	}
	
	/**
	 * Only instances of this class can be equal, so a plain java.util.Date with the same instant
	 * gives false. Two instances are equal when their epoch milliseconds match, whatever their
	 * zones.
	 */
	public boolean equals(Object object){
		
		boolean result = false;
	    
	    if(object instanceof Date){
	    	if (object == this)
	    	{
	    	    result = true;
	    	}
	    	else{
	    		long milis1 = this.getMillis();
	    		long milis2 = ((Date)object).getMillis();
	    		    		
	    		if(milis1 == milis2){
	    			result = true;
	    		}else{
	    			result =  false;
	    		}
	    	}
	    }
	    return result;
	}
	
	public int getDate(){
		return this._mutableDateTime.getDayOfMonth();
	}
	
	public void setDate(int date){
		this._mutableDateTime.setDayOfMonth(date);
	}
	
	public int getDay(){
		return this._mutableDateTime.getDayOfWeek();
	}
	
	public int getDayOfMonth(){
		return this._mutableDateTime.getDayOfMonth();
	}
	
	public void setDayOfMonth(int dayOfMonth) {
		this._mutableDateTime.setDayOfMonth(dayOfMonth);
	}
	
	public int getDayOfWeek() {
		return _mutableDateTime.getDayOfWeek();
	}
	
	public String getDayOfWeekName() {
		return _mutableDateTime.dayOfWeek().getAsText();
	}
	
	public int getHourOfDay() {
		return this._mutableDateTime.get(DateTimeFieldType.hourOfDay());
	}
	
	public int getHours(){
		return this._mutableDateTime.getHourOfDay();
	}
	
	public void setHours(int hour){
		this._mutableDateTime.setHourOfDay(hour);
	}
	
	/**
	 * Number of days in the current month, for example 29 for February 2024 and 30 for April.
	 */
	public int getLastDayOfMonth() {
		return _mutableDateTime.dayOfMonth().getMaximumValue();
	}
	
	public long getMillis()	{
		return this._mutableDateTime.getMillis();
	}
	
	public int getMillisecondsOfSecond(){
		return this._mutableDateTime.getMillisOfSecond();
	}
	
	public void setMillisecondsOfSecond(int millisecondsOfSecond) {
		this._mutableDateTime.setMillisOfSecond(millisecondsOfSecond);
	}
	
	/**
	 * Minutes since midnight, so 13:45 gives 825.
	 */
	public int getMinuteOfDay() {
		return this._mutableDateTime.get(DateTimeFieldType.minuteOfDay());
	}
	
	public int getMinutes(){
		return this._mutableDateTime.getMinuteOfHour();
	}
	
	public void setMinutes(int minute){
		this._mutableDateTime.setMinuteOfHour(minute);
	}
	
	public int getMonth(){
		return this._mutableDateTime.getMonthOfYear();
	}
	
	public void setMonth(int month){
		this._mutableDateTime.setMonthOfYear(month);
	}
	
	public int getSeconds(){
		return this._mutableDateTime.getSecondOfMinute();
	}
	
	public void setSeconds(int second){
		this._mutableDateTime.setSecondOfMinute(second);
	}
	
	public long getTime() {
		return this.getMillis();
	}
	
	public void setTime(long milliseconds) {
		this._mutableDateTime.setMillis(milliseconds);
	}
	
	public TimeZone getTimeZone(){
		DateTimeZone dateTimeZone = this._mutableDateTime.getZone();
		return dateTimeZone.toTimeZone();
	}
	
	public int getYear(){
		return this._mutableDateTime.getYear();
	}
	
	public void setYear(int year){
		this._mutableDateTime.setYear(year);
	}
	
	/**
	 * Folds the high and low 32 bits of the milliseconds together, consistent with equals
	 * comparing only milliseconds.
	 */
	public int hashCode(){
		return (int) (this.getMillis() >>> 32) ^ (int) this.getMillis();
	}
	
	public Calendar toCalendar(){
		return this._mutableDateTime.toGregorianCalendar();
	}
	
	public java.util.Date toDate() {
		return this._mutableDateTime.toDate();
	}
	
	public String toLocaleString(){
		return DateFormat.getDateTimeInstance().format(this);
	}
	
	public String toString() {
		return this._mutableDateTime.toString();
	}
	
	/**
	 * Restores the default fields, then applies the long written by writeObject through setTime;
	 * both methods must keep this order.
	 */
	private void readObject(ObjectInputStream xin)
	throws IOException, ClassNotFoundException {
	xin.defaultReadObject();
		setTime(xin.readLong());
	}
	
	private void writeObject(ObjectOutputStream xout)
	throws IOException {
	xout.defaultWriteObject();
		xout.writeLong(getTime());
	}
}
