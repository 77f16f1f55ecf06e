/*
 * Callback told whether the soft keyboard is now shown or hidden.
 */
package zallatia.common.entity;

public interface OnSoftKeyboardShown {

    void onKeyboardShown(boolean isShown);
}
