/*
 * Callback that applies a filter and may throw an exception.
 */
package zallatia.controls.events;

public interface OnApplyFilter
{
	void applyFilter() throws Exception;
}
