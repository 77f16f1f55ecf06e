/*
 * No-argument callback for creating a new event; implementations may throw.
 */
package zallatia.controls.calendar.listeners;

public interface OnNewEvent
{
    public abstract void createEvent() throws Exception;
}
