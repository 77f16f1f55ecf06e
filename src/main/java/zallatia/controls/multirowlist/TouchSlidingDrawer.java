/*
 * Shows a vertical panel that slides up from below the display to open and down to close, driven
 * by setOpen, by close, or by drag and fling gestures. A State value shared by every path gates
 * changes. Only READY accepts a new change; initChange moves to ABOUT_TO_ANIMATE, gestures move to
 * TRACKING or FLYING, onAnimationStart sets ANIMATING and onAnimationEnd returns to READY. The
 * posted _startSlideAnimation runnable builds a TranslateAnimation from the display height and any
 * drag offset, and dispatchDraw shifts the children while the panel waits or is dragged. Listener
 * callbacks bracket each change: before open, then opened or closed.
 */
package zallatia.controls.multirowlist;

import android.content.Context;
import android.graphics.Canvas;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.actionbar.ActionBarCustomView;
import zallatia.controls.events.OnValueChanged;

public class TouchSlidingDrawer extends LinearLayout {
    public static final int BOTTOM = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;
    public static final int TOP = 0;
    // Duration in milliseconds
    private static final int Duration = 200;
    private static final int FromXDelta = 0;
    private static final int FromYDelta = 2;
    private static final int ToXDelta = 1;
    private static final int ToYDelta = 3;

    private static final float Weight = 0.75f;

    /**
     * Supplies the display height, which sets the slide distance and scales the duration.
     */
    final WindowManager _windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

    private boolean _bringToFront;
    /**
     * Set by calculateDurationAndDelta; 0 makes the runnable finish the change without animating.
     */
    private int _calculatedDuration;
    // Track the content view's height so that we can change the size to have enough space
    // to deal with the computation of the trackX and trackY properties
    private int _contentHeight;
    private OnTouchSlidingDrawerListener _onTouchSlidingDrawerListener;
    private OnValueChanged _dimensionChanged;
    private Interpolator _interpolator;
    /**
     * True when the current change closes the panel; initChange, setOpen and close set it, and
     * calculateDurationAndDelta may flip it for drags and flings.
     */
    private boolean _isShrinking;
    /**
     * When true, a fling animates with a linear interpolator and a duration derived from its
     * velocity.
     */
    private boolean _linearFlying;
    private State _state;
    /**
     * Drag offset in pixels, applied by dispatchDraw only in TRACKING and FLYING.
     */
    private float _trackX;
    private float _trackY;
    /**
     * Vertical fling velocity in pixels per second; its sign picks the direction.
     */
    private float _velocity;

    private SlidingDrawerStyle _currentStyle = SlidingDrawerStyle.Black;

    /**
     * Posted rather than called, so it runs on a later turn of the UI thread's queue after the
     * caller has set state and visibility.
     */
    private Runnable _startSlideAnimation = new Runnable() {
        @Override
        public void run() {
            int[] animProps;

            try {
                animProps = calculateDurationAndDelta();

                _trackX = 0;
                // Clears the drag offset before the next gesture, parking it at the content height
                // when closing.
                _trackY = _isShrinking ? _contentHeight : 0;

                // A zero-length move, e.g. a drag released exactly at its target, completes at
                // once: READY, hidden if closing, then listeners notified.
                if (_calculatedDuration == 0) {
                    _state = State.READY;

                    if (_isShrinking) {
                        setVisibility(View.GONE);
                    }

                    postProcess();
                } else {
                    TranslateAnimation slideAnimation = new TranslateAnimation(animProps[0], animProps[1], animProps[2],
                                                                      animProps[3]);

                    slideAnimation.setDuration(_calculatedDuration);

                    // Linear flings get a linear interpolator; otherwise the caller's interpolator
                    // is used, or the animation's default when none was set.
                    if ((_state == State.FLYING) && _linearFlying) {
                        slideAnimation.setInterpolator(new LinearInterpolator());
                    } else {
                        if (_interpolator != null) {
                            slideAnimation.setInterpolator(_interpolator);
                        }
                    }

                    startAnimation(slideAnimation);
                }
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    };

    private InputMethodManager _inputMethodManager = (InputMethodManager) getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE);

    public TouchSlidingDrawer(Context context) {
        super(context);

        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f));

        initialize();
    }

    public void addContentView(LinearLayout layout) {
        LayoutParams params;

        params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1.0f);

        layout.setLayoutParams(params);

        addView(layout);
    }

    /**
     * Skips both the READY check and the animation: it hides the panel and reports it closed
     * immediately.
     */
    public void close() throws Exception {
        _state = State.ABOUT_TO_ANIMATE;
        _isShrinking = true;

        _state = State.READY;
        setVisibility(View.GONE);
        postProcess();
    }

    public View getContentLayout() {
        return this;
    }

    public void hideSystemSoftwareKeyboard() {
        _inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Returns false and changes nothing unless READY. Direction comes from current visibility: a
     * visible panel will close, while a hidden one is shown at once after beforeOpen fires.
     * dispatchDraw keeps the hidden panel's children shifted by the content height until the
     * animation starts.
     */
    public boolean initChange() {
        boolean result;

        result = true;

        if (_state != State.READY) {
            result = false;
        } else {
            _state = State.ABOUT_TO_ANIMATE;
            _isShrinking = getVisibility() == View.VISIBLE;

            if (!_isShrinking) {
                beforeProcess();
                setVisibility(View.VISIBLE);
            }
        }

        return result;
    }

    public boolean isOpen() {
        return getVisibility() == View.VISIBLE;
    }

    public void setDimensionChanged(OnValueChanged event) {
        _dimensionChanged = event;
    }

    public void setInterpolator(Interpolator interpolator) {
        _interpolator = interpolator;
    }

    public void setOnTouchSlidingDrawerListener(OnTouchSlidingDrawerListener onTouchSlidingDrawerListener) {
        _onTouchSlidingDrawerListener = onTouchSlidingDrawerListener;
    }

    public boolean setOpen(boolean open, boolean animate) throws Exception {
        boolean result;

        result = false;

        // The XOR lets the call proceed only when the requested state differs from the current
        // one, e.g. setOpen(true, …) on an open panel returns false.
        if ((_state == State.READY) && (open ^ isOpen())) {
            if (initChange()) {
                _isShrinking = !open;

                if (animate) {
                    _state = State.ABOUT_TO_ANIMATE;
                    // The state stays ABOUT_TO_ANIMATE until the posted runnable starts the
                    // animation.
                    post(_startSlideAnimation);
                } else {
                    _state = State.READY;
                    setVisibility(open ? View.VISIBLE : View.GONE);
                    postProcess();
                }

                result = true;
            }
        }

        return result;
    }

    public void setStyle(SlidingDrawerStyle style) {
        if ((_currentStyle == null) || !_currentStyle.equals(style)) {
            _currentStyle = style;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // An opening panel has just been made visible; shifting its children down by the content
        // height keeps them out of their final position until the slide begins.
        if ((_state == State.ABOUT_TO_ANIMATE) && !_isShrinking) {
            canvas.translate(0, _contentHeight);
        }

        // While dragging or flinging, the children follow the tracked offset.
        if ((_state == State.TRACKING) || (_state == State.FLYING)) {
            canvas.translate(_trackX, _trackY);
        }

        super.dispatchDraw(canvas);
    }

    // Animation events
    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();

        try {
            // Animated changes return to READY here, which lets setOpen and initChange accept the
            // next change.
            _state = State.READY;

            if (_isShrinking) {
                setVisibility(View.GONE);
            }

            postProcess();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
    }

    @Override
    protected void onAnimationStart() {
        super.onAnimationStart();

        if (!_isShrinking) {
            setVisibility(View.VISIBLE);
        }

        _state = State.ANIMATING;
    }

    @Override
    protected void onAttachedToWindow() {
        ViewParent parent;

        super.onAttachedToWindow();

        parent = getParent();

        // With a FrameLayout parent, postProcess raises the panel in z-order after each close.
        if (parent instanceof FrameLayout) {
            _bringToFront = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The height is refreshed on every layout because it bounds the drag offset and the
        // pre-animation shift. Listener exceptions go to ExceptionHandler so layout still
        // completes.
        _contentHeight = getHeight();

        if (_dimensionChanged != null) {
            try {
                _dimensionChanged.valueChanged();
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps the height, AT_MOST, at 75% of the offered height minus the action bar custom view
        // height, e.g. 1000 offered gives 750 minus that height; the width spec passes through
        // unchanged.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (MeasureSpec.getSize(heightMeasureSpec) * Weight) - ActionBarCustomView.CustomViewHeight, MeasureSpec.AT_MOST);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // Main methods to animate the content view
    private void beforeProcess() {
        // Fires only for opening changes.
        if ((_onTouchSlidingDrawerListener != null) && !_isShrinking) {
            _onTouchSlidingDrawerListener.onTouchSlidingDrawerBeforeOpen(this);
        }
    }

    // Perform the necessary calculation to animate the content view
    private int[] calculateDurationAndDelta() {
        int[] result;
        int fromXDelta;
        int toXDelta;
        int fromYDelta;
        int toYDelta;

        result = new int[4];

        Display display = _windowManager.getDefaultDisplay();
        int displayHeight = display.getHeight();

        // Set default values for the animation deltas
        fromXDelta = 0;
        toXDelta = 0;

        fromYDelta = 0;
        toYDelta = 0;

        if (_state == State.FLYING) {
            // For a fling, positive (downward) velocity closes and negative opens, overriding the
            // earlier direction.
            _isShrinking = _velocity > 0;
        }

        _calculatedDuration = 0;

        // Opening slides from displayHeight below down to 0; closing goes the reverse way.
        if (!_isShrinking) {
            fromYDelta = displayHeight;
        } else {
            toYDelta = displayHeight;
        }

        if (_state == State.TRACKING) {
            // When a drag ends nearer its start than its target, the direction reverses so the
            // panel springs back. E.g. closing on a 1000 px display runs 0 to 1000; with trackY
            // 300, 300 < 700, so it animates 300 back to 0 and _isShrinking becomes false.
            if (Math.abs(_trackY - fromYDelta) < Math.abs(_trackY - toYDelta)) {
                _isShrinking = !_isShrinking;
                toYDelta = fromYDelta;
            }

            fromYDelta = (int) _trackY;
        } else if (_state == State.FLYING) {
            fromYDelta = (int) _trackY;
        }

        if ((_state == State.FLYING) && _linearFlying) {
            // E.g. 500 px at 2500 px/s gives 200 ms; the result is floored at 20 ms.
            _calculatedDuration = (int) (1000.0f * Math.abs((toYDelta - fromYDelta) / _velocity));
            // Cap lowest allowed duration
            _calculatedDuration = Math.max(_calculatedDuration, 20);
        } else {
            // Scales linearly so that a full display height takes Duration (200 ms), e.g. 300 px
            // of 1000 gives 60 ms; a zero display height divides by 1 instead.
            _calculatedDuration = (Math.abs(toYDelta - fromYDelta) * Duration) / ((displayHeight == 0)
                    ? 1
                    : displayHeight);
        }

        result[0] = fromXDelta;
        result[1] = toXDelta;
        result[2] = fromYDelta;
        result[3] = toYDelta;

        return result;
    }

    /**
     * Clamps v to [min, max], e.g. -20 in [0, 600] gives 0 and 700 gives 600.
     */
    private float ensureRange(float v, int min, int max) {
        return Math.min(Math.max(v, min), max);
    }

    private void initialize() {
        _state = State.READY;
        setClickable(true);

        // The drawer starts closed and READY.
        setVisibility(GONE);

        setStyle(SlidingDrawerStyle.Black);
    }

    private void postProcess() throws Exception {
        if (_onTouchSlidingDrawerListener != null) {
            if (_isShrinking) {
                if (_bringToFront) {
                    // The raise happens only inside the listener check, so with no listener set
                    // there is neither a raise nor a callback.
                    bringToFront();
                }

                _onTouchSlidingDrawerListener.onTouchSlidingDrawerClosed(this);
            } else {
                _onTouchSlidingDrawerListener.onTouchSlidingDrawerOpened(this);
            }
        }
    }

    /**
     * BeforeOpen fires from beforeProcess before the panel appears; Closed and Opened fire from
     * postProcess once the state is READY and visibility is final. An exception from Closed
     * reaches callers of close or setOpen, or ExceptionHandler on the animated paths.
     */
    public interface OnTouchSlidingDrawerListener {
        public void onTouchSlidingDrawerBeforeOpen(TouchSlidingDrawer slidingDrawer);

        public void onTouchSlidingDrawerClosed(TouchSlidingDrawer slidingDrawer) throws Exception;

        public void onTouchSlidingDrawerOpened(TouchSlidingDrawer slidingDrawer);
    }

    // Some keeping track
    private enum State {ABOUT_TO_ANIMATE, ANIMATING, READY, TRACKING, FLYING}

    // The listener's implementation
    class PanelOnGestureListener implements GestureDetector.OnGestureListener {
        /**
         * Scroll accumulated since onDown; only scrollY drives the drag.
         */
        float scrollX;
        float scrollY;

        @Override
        public boolean onDown(MotionEvent e) {
            scrollY = 0;
            scrollX = 0;

            // Starts a change when READY; returning true keeps the detector delivering the scroll
            // and fling events that follow.
            initChange();

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Hands off to the runnable, which picks the direction from the velocity sign.
            _state = State.FLYING;
            _velocity = velocityY;

            beforeProcess();
            post(_startSlideAnimation);

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            float tmpX, tmpY;

            _state = State.TRACKING;

            tmpX = 0;
            // distanceY is the previous position minus the current one, so subtracting accumulates
            // downward movement as positive. The sum is clamped to [0, contentHeight], e.g.
            // dragging down 120 px and back up 30 px gives 90.
            scrollY -= distanceY;
            tmpY = ensureRange(scrollY, 0, _contentHeight);

            // Redraws only when the clamped offset actually moved.
            if ((tmpX != _trackX) || (tmpY != _trackY)) {
                _trackX = tmpX;
                _trackY = tmpY;

                invalidate();
            }

            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        /**
         * Seeds the accumulators so a drag can continue from a non-zero offset.
         */
        public void setScroll(int initScrollX, int initScrollY) {
            scrollX = initScrollX;
            scrollY = initScrollY;
        }
    }
}
