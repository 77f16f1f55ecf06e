/*
 * Callback for a home menu item click that returns a boolean and may throw.
 */
package zallatia.common;

public interface OnHomeMenuItemClicked {
	boolean clicked() throws Exception;
}
