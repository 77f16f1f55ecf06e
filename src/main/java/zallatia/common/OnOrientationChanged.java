/*
 * Callback receiving the new orientation as an int; it declares no exceptions.
 */
package zallatia.common;

public interface OnOrientationChanged {
	void orientationChanged(int orientation);
}
