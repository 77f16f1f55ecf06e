/*
 * Callback with no arguments for a copy-or-move action; it may throw.
 */
package zallatia.controls.calendar.listeners;

public interface OnCopyMoveEvent
{
	void copyMoveEvent() throws Exception;
}
