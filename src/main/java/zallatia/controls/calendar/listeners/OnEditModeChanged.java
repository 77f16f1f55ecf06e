/*
 * Callback given the new edit-mode flag and its display item; may throw.
 */
package zallatia.controls.calendar.listeners;

import zallatia.controls.calendar.items.DisplayItem;

public interface OnEditModeChanged
{
	public abstract void editModeChanged(boolean isEditMode,DisplayItem displayItem) throws Exception;
}
