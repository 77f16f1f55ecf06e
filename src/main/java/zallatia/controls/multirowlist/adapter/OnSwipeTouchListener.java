/*
 * Passes each touch event to a GestureDetector and calls onSwipeRight, which does nothing unless
 * overridden, for a fling that is mostly horizontal, moves over 100 pixels rightward and is faster
 * than 100 pixels per second. _swiped is reset for each event, so onTouch consumes only the event
 * that ends such a fling.
 */
package zallatia.controls.multirowlist.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports a horizontal fling to the right. Other touches are left to the view,
 * so clicks still work.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private static final int SwipeThreshold = 100;
    private static final int SwipeVelocityThreshold = 100;

    private final GestureDetector _gestureDetector;
    private boolean _swiped;

    public OnSwipeTouchListener(Context context) {
        _gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 can be null when the detector didn't see the down event.
                if (e1 != null) {
                    float diffX = e2.getX() - e1.getX();
                    float diffY = e2.getY() - e1.getY();
                    // Example: a fling moving 150 pixels right and 40 down at 300 pixels per
                    // second qualifies; a leftward or mostly vertical fling does not.
                    if (Math.abs(diffX) > Math.abs(diffY) && diffX > SwipeThreshold && Math.abs(velocityX) > SwipeVelocityThreshold) {
                        _swiped = true;
                        onSwipeRight();
                    }
                }
                return _swiped;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        _swiped = false;
        _gestureDetector.onTouchEvent(event);
        return _swiped;
    }

    public void onSwipeRight() {
    }
}
