/*
 * Looks up holiday days in a SparseArray keyed by minutes since the epoch. One lazily created
 * instance is shared through double-checked locking on a volatile field. One method tests a single
 * date; the other collects every holiday in an inclusive date range.
 */
package zallatia.controls.calendar;

import android.util.SparseArray;

import zallatia.common.Date;
import zallatia.common.DateCalculator;

import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;

public class HolidayDaysSearcher {

	private static volatile HolidayDaysSearcher _instance;
	
	public static HolidayDaysSearcher getInstance(){
		if (_instance == null) {
			synchronized (HolidayDaysSearcher.class) {
				if (_instance == null)
					_instance = new HolidayDaysSearcher();
			}
		}

		return _instance;
	}
	
	
	public boolean existsInHolidayDays(SparseArray<GregorianCalendar> holidayDays, Date date){
		GregorianCalendar gdate = new GregorianCalendar();
		gdate.setTime(date);
		
		gdate.set(Calendar.HOUR_OF_DAY, 0);
		gdate.set(Calendar.MINUTE, 0);
		gdate.set(Calendar.SECOND, 0);
		gdate.set(Calendar.MILLISECOND, 0);
		// Local midnight in epoch milliseconds, divided down to minutes so the key fits an int;
		// the holiday map must use the same key.
		int key = (int) (gdate.getTimeInMillis() / 60 / 1000);
		return holidayDays.get(key) != null;
	}
	
	/**
	 * Steps one day at a time from the start up to end + 1 day, so the range is inclusive. It
	 * stops only when startDate exactly equals that bound, so both ends need the same time of day
	 * and the start must not be later. Keys use the raw time, so dates must sit at midnight to
	 * match; the HashSet drops duplicates.
	 */
	public Collection<Date> getDateListInRange(SparseArray<GregorianCalendar> holidayDays, Date startDateRange, Date endDateRange){ 
		Collection<Date> result = new HashSet<Date>();
		Date startDate = new Date(startDateRange.getTime());
		Date endDate = DateCalculator.dateAddDays(endDateRange,1);
		
		while(!startDate.equals(endDate)){
			int key = (int)(startDate.getTime() / 60 / 1000);
			
			GregorianCalendar item = holidayDays.get(key);
			if(item != null)
				result.add(new Date(item.getTime()));
			
			startDate = DateCalculator.dateAddDays(startDate, 1);
		}
		
		return result;
	}
}
