/*
 * Callback receiving an error description as text; the handler may throw.
 */
package zallatia.common;

public interface OnErrorDetected {
	void error(String description) throws Exception;
}
