/*
 * Callback for a search button press that returns a boolean and may throw.
 */
package zallatia.common;

public interface OnSearchButtonPressed {
	boolean pressed() throws Exception;
}
