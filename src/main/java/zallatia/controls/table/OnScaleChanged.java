/*
 * Callback that receives a single boolean flag, isEqualScale, on scale notification.
 */
package zallatia.controls.table;

public interface OnScaleChanged {

    void onScale(boolean isEqualScale);
}
