/*
 * Scroll container for a BaseView that decides, for each touch event, whether it takes the gesture
 * or leaves it to the child. A move farther than the system touch slop from the last down position
 * can start a drag on the child. Otherwise the child's resizing and scrolling state decide whether
 * normal scrolling may intercept.
 */
package zallatia.controls.calendar.views.displayviews;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * {@link ScrollView} to hold {@link BaseView} instance
 */
public class BaseScrollView extends ScrollView {

    private final BaseView _view;
    
    private final float _touchSlop;
    
    private float _lastX;
    private float _lastY;

    public BaseScrollView(Context context, BaseView view) {
        super(context);
        _view = view;

        final ViewConfiguration configuration =  ViewConfiguration.get(context);
        _touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        
        boolean intercept = false;
        
        final float x = ev.getX();
        final float y = ev.getY();
        
        // startDrag runs only when every earlier test holds. For example, with a slop of 16 px, a
        // down at (100,200) and a move to (100,220) differ by 20 on y, so a drag is tried.
        if (!_view.isResizing() && _view.isReadyToDrag() && ev.getAction() == MotionEvent.ACTION_MOVE
                && (Math.abs(_lastX - x) > _touchSlop || Math.abs(_lastY - y) > _touchSlop)
                && _view.startDrag(x, y)) {
            intercept = true;
        } else if (!_view.canScroll()) {
            intercept = false;
        } else if (!_view.isResizing() && super.onInterceptTouchEvent(ev)) {
            intercept = true;
        } else {
            intercept = false;
        }
        
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            _lastX = x;
            _lastY = y;
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            _lastX = 0;
            _lastY = 0;
        }
        
        return intercept;
    }

}
