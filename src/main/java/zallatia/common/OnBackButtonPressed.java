/*
 * Callback for a back button press that returns a boolean and may throw.
 */
package zallatia.common;

public interface OnBackButtonPressed {
	boolean pressed() throws Exception;
}
