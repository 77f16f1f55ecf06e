/*
 * Callback notified, with the row position, when a swipe on a row's menu layout starts and when it
 * ends.
 */
package zallatia.controls.multirowlist.swipemenu;

import android.support.annotation.NonNull;

public interface OnSwipeListener {
    void onSwipeStart(@NonNull SwipeMenuLayout layout, int position);

    void onSwipeEnd(@NonNull SwipeMenuLayout layout, int position);
}
