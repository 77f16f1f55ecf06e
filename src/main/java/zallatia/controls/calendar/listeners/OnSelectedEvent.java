/*
 * No-argument callback fired for event selection; implementations may throw exceptions.
 */
package zallatia.controls.calendar.listeners;

public interface OnSelectedEvent
{
    public abstract void selectedEvent() throws Exception;
}
