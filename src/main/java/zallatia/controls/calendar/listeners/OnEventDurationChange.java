/*
 * Callback receiving a display string and duration in milliseconds; throws nothing checked.
 */
package zallatia.controls.calendar.listeners;

public interface OnEventDurationChange
{
	public abstract void eventDurationChanged(String timeToDisplay,long durationMillis);
}
