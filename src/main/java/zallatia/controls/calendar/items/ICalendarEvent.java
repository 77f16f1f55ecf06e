/*
 * Contract for a calendar event with start and end dates, an activity id and a type entity id.
 * Each move, copy, delete, date-update, persist and remove action has a check or a result callers
 * can test first, and every action method may throw.
 */
package zallatia.controls.calendar.items;

import zallatia.common.Date;

public interface ICalendarEvent
{		
	public abstract Date getStartDate();
	
	public abstract Date getEndDate();
	
	public abstract Integer getActivityId();
	
	public abstract int getTypeEntityId();
	
	public abstract boolean canBeMoved(Date startDate,Date endDate) throws Exception;
	
	public abstract boolean canBeCopied(Date startDate,Date endDate) throws Exception;

	public abstract boolean canBeDeleted() throws Exception;
	
	public abstract boolean isStartDateEnbled() throws Exception;
	
	public abstract boolean isEndDateEnbled() throws Exception;

	/**
	 * Takes a single date, unlike canBeCopied, which is given a start and an end.
	 */
	public abstract ICalendarEvent makeCopy(Date copyEventDate) throws Exception;
	
	/**
	 * Returns a boolean rather than void, so callers can tell whether the new dates were taken.
	 */
	public abstract boolean updateDates(Date startDate,Date endDate) throws Exception;
	
	public abstract void persist() throws Exception;
	
	public abstract void remove() throws Exception;
}
