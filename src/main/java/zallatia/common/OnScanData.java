/*
 * Callback receiving scanned data as a String; the handler may throw.
 */
package zallatia.common;

public interface OnScanData {
	void scanData(String data) throws Exception;
}
