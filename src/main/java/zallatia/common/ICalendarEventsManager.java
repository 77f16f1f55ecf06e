/*
 * Move and copy each have a matching can-check with the same two days; all four return a boolean
 * and may throw.
 */
package zallatia.common;

public interface ICalendarEventsManager {
	boolean moveDay(Date sourceDay, Date targetDay) throws Exception;
	boolean canMoveDay(Date sourceDay, Date targetDay) throws Exception;
	boolean copyDay(Date sourceDay, Date targetDay) throws Exception;
	boolean canCopyDay(Date sourceDay, Date targetDay) throws Exception;
}
