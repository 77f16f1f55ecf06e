/*
 * Callback receiving the new ViewMode value; implementations may throw any exception.
 */
package zallatia.controls.calendar.listeners;

import zallatia.controls.calendar.views.ViewMode;

public interface OnViewModeChanged
{
	public abstract void viewModeChanged(ViewMode viewMode) throws Exception;
}
