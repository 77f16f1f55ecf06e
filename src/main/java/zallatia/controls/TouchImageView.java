/*
 * Shows an image that can be pinch-zoomed between its fitted size and five times that, and panned
 * while zoomed. A single matrix carries both: the scale detector post-scales it about the pinch
 * focus, and touch moves post-translate it. After each change, applyMatrix pulls the image back so
 * it covers or centres in the view. fitImage resets everything whenever the drawable or the view
 * size changes. While the image is at fitted scale, single-finger events also go to a lazily made
 * sweep controller.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import zallatia.common.controller.sweep.OnHorizontalMovement;
import zallatia.common.controller.sweep.SweepController;
import zallatia.common.exception.ExceptionHandler;

/**
 * Image view with pinch zoom and panning. The image starts fitted and centred; while it is not
 * zoomed in, a horizontal sweep goes to the horizontal movement listener.
 */
public class TouchImageView extends ImageView {
    private static final float MaxScale = 5f;

    private final Matrix _matrix = new Matrix();
    private final RectF _imageRect = new RectF();
    private final ScaleGestureDetector _scaleDetector;
    /**
     * Stays null until a horizontal movement listener is set, so no sweep handling happens before
     * that.
     */
    private SweepController _sweepController;
    /**
     * Zoom relative to the fitted image, with 1 meaning fitted; it changes only by the same
     * factors posted to the matrix, so the two stay in step.
     */
    private float _scale = 1f;
    private float _lastX;
    private float _lastY;

    public TouchImageView(Context context) {
        super(context);
        // The MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        _scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the step so _scale stays within 1 to MaxScale: at scale 4 a pinch factor
                // of 2 becomes min(2, 5/4) = 1.25, ending at exactly 5.
                float factor = Math.max(1f / _scale, Math.min(detector.getScaleFactor(), MaxScale / _scale));
                _scale *= factor;
                _matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void setOnHorizontalMovement(OnHorizontalMovement horizontalMovement) {
        if (_sweepController == null)
            _sweepController = new SweepController();
        _sweepController.setOnHorizontalMovement(horizontalMovement);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fitImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        _scaleDetector.onTouchEvent(event);

        try {
            // Sweeps are passed on only when not zoomed and with one finger; a failure in the
            // sweep controller goes to the exception handler so zoom and pan still run.
            if (_scale <= 1f && _sweepController != null && event.getPointerCount() == 1) {
                _sweepController.handleSimpleTouchEvent(event);
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _lastX = event.getX();
                _lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!_scaleDetector.isInProgress() && event.getPointerCount() == 1 && _scale > 1f) {
                    _matrix.postTranslate(event.getX() - _lastX, event.getY() - _lastY);
                    applyMatrix();
                }
                // Updated on every move, even when not panning, so the next delta starts from the
                // latest point rather than from the down position.
                _lastX = event.getX();
                _lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // With two fingers this picks the one still down (index 1 if index 0 lifted), so
                // panning resumes without a jump.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                _lastX = event.getX(remaining);
                _lastY = event.getY(remaining);
                break;
        }

        // Consuming every event, including ACTION_DOWN, keeps the rest of the gesture coming to
        // this view.
        return true;
    }

    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        _matrix.reset();
        _scale = 1f;

        if (drawable != null && viewWidth > 0 && viewHeight > 0 && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            _imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            _matrix.setRectToRect(_imageRect, new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }

        setImageMatrix(_matrix);
    }

    /**
     * Keeps the zoomed image over the view: no gap at an edge while the image is larger than the
     * view, centred on an axis where it is smaller.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();

        if (drawable != null) {
            _imageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            _matrix.mapRect(_imageRect);
            _matrix.postTranslate(correction(_imageRect.left, _imageRect.right, getWidth()),
                    correction(_imageRect.top, _imageRect.bottom, getHeight()));
        }

        setImageMatrix(_matrix);
    }

    private static float correction(float start, float end, int viewSize) {
        float result;

        // Examples for a 100-pixel view: span 10..60 fits, so it moves by 25 - 10 = 15 to sit at
        // 25..75; span 10..160 moves by -10; span -80..70 moves by 30; span -20..150 stays.
        if (end - start <= viewSize)
            result = (viewSize - (end - start)) / 2 - start;
        else if (start > 0)
            result = -start;
        else if (end < viewSize)
            result = viewSize - end;
        else
            result = 0;

        return result;
    }
}
