/*
 * Single-method callback for refreshing the implementer's action bar information.
 */
package zallatia.common;

public interface IActionBarUpdate {
	void updateActionBarInfo();
}
