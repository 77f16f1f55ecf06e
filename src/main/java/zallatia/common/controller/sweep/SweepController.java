/*
 * Turns single-touch gestures into left, right, up or down swipes by comparing the current point
 * with the one stored at ACTION_DOWN, and calls the matching registered listener. The distance
 * thresholds are static and shared by every instance, set through initialize.
 * handleInterceptTouchEvent records the start point, marks a drag and asks the parent not to
 * intercept once motion along an axis that has a listener is seen. handleTouchEvent acts only on
 * ACTION_UP, so it needs a start point recorded by one of the other two handlers.
 * handleSimpleTouchEvent records the start and fires on release itself, without resetting state.
 */
package zallatia.common.controller.sweep;

import android.view.MotionEvent;
import android.view.ViewParent;

public class SweepController
{
    private enum MovementDirection
    {
        Unknown, HorizontalLeft, HorizontalRight, VerticalTop, VerticalBottom
    }

    /**
     * Thresholds in pixels that a move must exceed on at least one axis; they stay 0 until
     * initialize runs, so any move of one whole pixel then counts.
     */
    private static int _xSloop;
    private static int _ySloop;

    /**
     * Sentinel for no recorded start point; defineDirection returns Unknown while either
     * coordinate holds it.
     */
    private static final int _invalidCoord = -1;

    private OnHorizontalMovement _horizontalMovement;
    private OnVerticalMovement _verticalMovement;

    private int _beginX = _invalidCoord;
    private int _beginY = _invalidCoord;

    /**
     * Set once a move along an axis with a listener is seen; cleared by ACTION_DOWN, ACTION_UP,
     * ACTION_CANCEL and handleTouchEvent's reset.
     */
    private boolean _isBeingDragged;

    /**
     * Affects all instances at once, so it should run before any events are handled.
     */
    public static void initialize(int xTouchSloop, int yTouchSloop)
    {
        _xSloop = xTouchSloop;
        _ySloop = yTouchSloop;
    }

    public SweepController()
    {

    }

    /**
     * Never fires a listener; it only tracks the gesture and reports whether a handled drag is
     * under way, which stays true until the gesture ends.
     */
    public boolean handleInterceptTouchEvent(MotionEvent event, ViewParent viewParent) {
        final int action = event.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && (_isBeingDragged)) {
            _isBeingDragged = true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                handleMoveEvent(event, viewParent);
                break;
            case MotionEvent.ACTION_DOWN:
                handleDownEvent(event);
                // Clearing the flag here makes each new gesture start out as not dragging, even if
                // the previous one ended without an ACTION_UP or ACTION_CANCEL.
                _isBeingDragged = false;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                onCancel();
                break;
        }

        return _isBeingDragged;
    }

    /**
     * Returns true for ACTION_DOWN, and for ACTION_UP only if a listener fired; the start point is
     * not reset, so a later ACTION_UP without a new ACTION_DOWN measures from the old start.
     */
    public boolean handleSimpleTouchEvent(MotionEvent event) throws Exception
    {
        boolean result = false;
        final int action = event.getAction();
        final int fingersCount = event.getPointerCount();

        switch(action)
        {
            case MotionEvent.ACTION_DOWN:
                handleDownEvent(event);
                result = true;
                break;
            case MotionEvent.ACTION_UP:

                // The swipe fires only when the lifting pointer was the only one on screen.
                if (fingersCount == 1) {
                    result = handleUpEvent(event);
                }
                break;
        }

        return result;
    }

    public boolean handleTouchEvent(MotionEvent event) throws Exception
    {
        boolean result = false;
        final int action = event.getAction();

        switch(action)
        {
            case MotionEvent.ACTION_UP:
                result = handleUpEvent(event);
                // The reset comes after classification, so the next gesture needs a fresh
                // ACTION_DOWN.
                onCancel();
                break;
        }

        return result;
    }

    public void setOnHorizontalMovement(OnHorizontalMovement horizontalMovement)
    {
        _horizontalMovement = horizontalMovement;
    }

    public void setOnVerticalMovement(OnVerticalMovement verticalMovement)
    {
        _verticalMovement = verticalMovement;
    }

    /**
     * With both thresholds at 10 and start (100,100), an end of (130,110) gives diffs 30 and 10,
     * so the result is HorizontalRight; (105,95) exceeds neither threshold and gives Unknown.
     * Equal absolute diffs such as (20,20) also give Unknown, since neither axis dominates. View y
     * grows downward, so a positive yDiff means VerticalBottom.
     */
    private MovementDirection defineDirection(MotionEvent event)
    {
        MovementDirection result = MovementDirection.Unknown;

        if ((_beginX != _invalidCoord) && (_beginY != _invalidCoord))
        {
            int endX = (int) event.getX();
            int endY = (int) event.getY();

            int xDiff = endX - _beginX;
            int yDiff = endY - _beginY;

            int xDiffAbs = Math.abs(xDiff);
            int yDiffAbs = Math.abs(yDiff);

            // One axis passing its threshold is enough, and the larger diff then picks the axis
            // even if that axis is under its own threshold. For example, with xSloop 50 and ySloop
            // 10, a diff of (40,15) passes on y but is classified as horizontal.
            if (xDiffAbs > _xSloop || yDiffAbs > _ySloop) {
                if (xDiffAbs > yDiffAbs) {
                    if (xDiff > 0) {
                        result = MovementDirection.HorizontalRight;
                    } else {
                        result = MovementDirection.HorizontalLeft;
                    }
                } else if (yDiffAbs > xDiffAbs) {
                    if (yDiff > 0) {
                        result = MovementDirection.VerticalBottom;
                    } else {
                        result = MovementDirection.VerticalTop;
                    }
                }
            }
        }

        return result;
    }

    private void handleDownEvent(MotionEvent event)
    {
        _beginX = (int) event.getX();
        _beginY = (int) event.getY();
    }

    /**
     * Directions with no listener for their axis leave the state unchanged, so the parent may
     * still intercept. Once a handled direction is seen, requestDisallowInterceptTouchEvent(true)
     * keeps ancestors from taking the rest of the gesture.
     */
    private void handleMoveEvent(MotionEvent event, ViewParent viewParent) {
        MovementDirection direction = defineDirection(event);

        if (direction != MovementDirection.Unknown) {
            final boolean handleHorizontal = isHorizontal(direction) && _horizontalMovement != null;
            final boolean handleVertical = isVertical(direction) && _verticalMovement != null;

            if (handleHorizontal || handleVertical) {
                _isBeingDragged = true;

                if (viewParent != null) {
                    viewParent.requestDisallowInterceptTouchEvent(true);
                }
            }
        }
    }

    /**
     * Returns true only when a listener exists for the detected direction and returned normally;
     * Unknown yields false, and a listener's exception propagates.
     */
    private boolean handleUpEvent(MotionEvent event) throws Exception
    {
        boolean result = false;
        MovementDirection direction = defineDirection(event);

        switch (direction)
        {
            case HorizontalLeft:
                result = onHorizontalMovementLeft();
                break;
            case HorizontalRight:
                result = onHorizontalMovementRight();
                break;
            case VerticalTop:
                result = onVerticalMovementTop();
                break;
            case VerticalBottom:
                result = onVerticalMovementBottom();
                break;
        }

        return result;
    }

    private boolean isHorizontal(MovementDirection direction)
    {
        return (direction == MovementDirection.HorizontalLeft) || (direction == MovementDirection.HorizontalRight);
    }

    private boolean isVertical(MovementDirection direction)
    {
        return (direction == MovementDirection.VerticalTop) || (direction == MovementDirection.VerticalBottom);
    }

    /**
     * Putting the sentinels back makes defineDirection return Unknown until the next ACTION_DOWN.
     */
    private void onCancel()
    {
        _beginX = _invalidCoord;
        _beginY = _invalidCoord;
        _isBeingDragged = false;
    }

    /**
     * The horizontal helpers declare Exception because OnHorizontalMovement does; the vertical
     * ones do not.
     */
    private boolean onHorizontalMovementLeft() throws Exception
    {
        boolean result = false;

        if (_horizontalMovement != null)
        {
            _horizontalMovement.onMovementLeft();
            result = true;
        }

        return result;
    }

    private boolean onHorizontalMovementRight() throws Exception
    {
        boolean result = false;

        if (_horizontalMovement != null)
        {
            _horizontalMovement.onMovementRight();
            result = true;
        }

        return result;
    }

    private boolean onVerticalMovementBottom()
    {
        boolean result = false;

        if (_verticalMovement != null)
        {
            _verticalMovement.onMovementBottom();
            result = true;
        }

        return result;
    }

    private boolean onVerticalMovementTop()
    {
        boolean result = false;

        if (_verticalMovement != null)
        {
            _verticalMovement.onMovementTop();
            result = true;
        }

        return result;
    }
}
