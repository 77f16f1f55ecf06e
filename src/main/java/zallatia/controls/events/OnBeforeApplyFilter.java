/*
 * Callback run before a filter is applied; it may throw an exception.
 */
package zallatia.controls.events;

public interface OnBeforeApplyFilter
{
	void beforeApplyFilter() throws Exception;
}
