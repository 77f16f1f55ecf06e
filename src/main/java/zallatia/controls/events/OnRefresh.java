/*
 * Callback asking the implementer to refresh; it may throw an exception.
 */
package zallatia.controls.events;

public interface OnRefresh {

	void refresh() throws Exception;
}
