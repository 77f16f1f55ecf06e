/*
 * Converts between minutes and vertical pixel offsets in a day view where one hour spans
 * hourHeight pixels, and strips the time of day from a Date.
 */
package zallatia.controls.calendar;

import zallatia.common.Date;

public class CalendarMeasure {

	private static final int MinutesPerHour = 60;

	/**
	 * For example, currentY 30 and hourHeight 60 give 60 * 30 / 60 + 1 = 31. The fraction is
	 * truncated toward zero before the +1 counts.
	 */
	public static int calculateMinutes(float currentY, float hourHeight) {
		float arctHourHeight = (float)MinutesPerHour * currentY;
		Float result = (arctHourHeight / hourHeight) + 1;
		
		return result.intValue();
	}

	public static float calculateMinutesHeight(int minutes, float hourHeight) {
		float secondYHeight = (float) minutes * hourHeight;
		
		float minutesHeight = secondYHeight / MinutesPerHour;
		return minutesHeight;
	}
	/**
	 * Seconds become fractional minutes first, so 30 min 30 s with hourHeight 60 yields 30.5.
	 */
	public static float calculateMinutesHeight(int minutes, int seconds, float hourHeight){
		float secondYHeight = (float) minutes + ((float) seconds / (float)MinutesPerHour );
		secondYHeight *= hourHeight;		
		float minutesHeight = secondYHeight / MinutesPerHour;
		return minutesHeight;
	}
	
	public static void zeroTime(Date date){
		int year = date.getYear();
		int month = date.getMonth();
		int day = date.getDate();
		
		// Day 1 is set before year and month, so the saved month cannot roll over (day 31 into a
		// 30-day month) before the real day is restored.
		date.setTime(0);
		date.setDate(1);
		date.setYear(year);
		date.setMonth(month);
		date.setDate(day);
		date.setHours(0);
	}
	
}
