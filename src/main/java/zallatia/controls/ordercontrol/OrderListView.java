/*
 * Drags rows to reorder them. onInterceptTouchEvent starts a drag on a down at or right of a row's
 * first ImageView, and stores that row, its grabber, its position and the start y in shared
 * fields. onTouchEvent then moves the row with the finger. On up or cancel it resets the row and
 * the fields, and it reports to the drop listener only on an up at another position. A null
 * _dragRow means no drag is running.
 */
package zallatia.controls.ordercontrol;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * List whose rows are reordered by dragging their grabber image. The dragged row follows the
 * finger and the drop listener gets the start and end positions.
 */
public class OrderListView extends ListView {

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface DropListener {
        void drop(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    private DropListener _dropListener;
    private View _dragRow;
    private ImageView _dragGrabber;
    private int _dragFrom = INVALID_POSITION;
    private float _dragStartY;

    public OrderListView(Context context) {
        super(context);
    }

    public void setDropListener(DropListener listener) {
        _dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && isEnabled()) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION) {
                View row = getChildAt(position - getFirstVisiblePosition());
                ImageView grabber = findGrabber(row);
                // Returning true claims the gesture, so the following moves and the up or cancel
                // reach onTouchEvent.
                if (grabber != null && event.getX() >= row.getLeft() + grabber.getLeft()) {
                    _dragFrom = position;
                    _dragRow = row;
                    _dragGrabber = grabber;
                    _dragStartY = event.getY();
                    grabber.setDragged(true);
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (_dragRow == null) {
            return super.onTouchEvent(event);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is the finger's travel since the down: a down at y 120 and a move to
                // 180 shift the row 60 pixels.
                _dragRow.setTranslationY(event.getY() - _dragStartY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The drop row is probed at the list's horizontal middle with y clamped into the
                // list, so a release at y 950 on an 800-pixel list is probed at 799. If that probe
                // hits no row, a release above the top gives the first visible position and any
                // other release gives the last.
                int to = pointToPosition(getWidth() / 2, (int) Math.max(0, Math.min(event.getY(), getHeight() - 1)));
                if (to == INVALID_POSITION) {
                    to = event.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                _dragRow.setTranslationY(0);
                _dragGrabber.setDragged(false);
                int from = _dragFrom;
                // The fields are cleared before the listener runs, so the next down starts with no
                // stale drag.
                _dragRow = null;
                _dragGrabber = null;
                _dragFrom = INVALID_POSITION;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && _dropListener != null && to != INVALID_POSITION && to != from) {
                    _dropListener.drop(from, to);
                }
                break;
        }
        return true;
    }

    /**
     * Depth-first search that returns the view itself if it is an ImageView, else the first
     * ImageView in child order, or null.
     */
    private static ImageView findGrabber(View view) {
        ImageView result = null;
        if (view instanceof ImageView) {
            result = (ImageView) view;
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount() && result == null; i++) {
                result = findGrabber(group.getChildAt(i));
            }
        }
        return result;
    }
}
