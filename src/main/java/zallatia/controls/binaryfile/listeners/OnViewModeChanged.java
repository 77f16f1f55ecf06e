/*
 * Callback that receives the new ViewMode when a view's display mode changes.
 */
package zallatia.controls.binaryfile.listeners;

import zallatia.controls.binaryfile.views.ViewMode;

public interface OnViewModeChanged {

    void viewModeChanged(ViewMode viewMode);

}
