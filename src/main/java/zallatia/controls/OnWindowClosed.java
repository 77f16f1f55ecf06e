/*
 * Callback told when a window closes and whether closing was forced.
 */
package zallatia.controls;

import zallatia.common.IActivity;

public interface OnWindowClosed {

    void onWindowClosed(IActivity closedWindow, boolean closeForced) throws Exception;

}
