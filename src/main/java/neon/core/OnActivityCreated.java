/*
 * Declares a callback that receives an IActivity, named for the moment its content view is set.
 */
package neon.core;

import zallatia.common.IActivity;

public interface OnActivityCreated {
    void contentViewSet(IActivity activity);
}
