/*
 * No-argument callback for a show-on-map action; implementations may throw exceptions.
 */
package zallatia.controls.calendar.listeners;

public interface OnShowOnMap
{
    public abstract void showOnMap() throws Exception;
}
