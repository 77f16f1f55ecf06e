/*
 * Draws the scan overlay from the camera manager's framing rectangle: a translucent mask around
 * it, an outline, and a red line stepping down the frame until a code is read, while the view is
 * enabled. Each laser frame schedules the next redraw of the frame area, so the animation keeps
 * itself going until setOk(true) or disabling stops it.
 */
package zallatia.controls.barcodescanner.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import zallatia.controls.barcodescanner.camera.CameraManager;

/**
 * Overlay over the camera preview: darkens everything outside the framing rectangle, outlines it
 * and draws a scan line while enabled. The outline turns green once a code is read.
 */
public class ViewfinderView extends View {
    private static final int MaskColor = Color.argb(96, 0, 0, 0);
    private static final int FrameColor = Color.WHITE;
    private static final int OkColor = Color.GREEN;
    private static final int LaserColor = Color.RED;
    private static final long AnimationDelay = 80L;
    /**
     * With 20 steps every 80 ms the line crosses the frame in 1.6 s.
     */
    private static final int LaserSteps = 20;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager _cameraManager;
    private boolean _ok;
    private int _laserStep;

    public ViewfinderView(Context context) {
        super(context);
    }

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        _cameraManager = cameraManager;
    }

    public void setOk(boolean ok) {
        _ok = ok;
        invalidate();
    }

    public void drawViewfinder() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until a camera manager is set.
        if (_cameraManager != null) {
            Rect frame = _cameraManager.getFramingRect();
            int width = getWidth();
            int height = getHeight();

            _paint.setStyle(Paint.Style.FILL);
            _paint.setColor(MaskColor);
            // Four bands cover everything but the frame: full width above and below it, and to its
            // left and right.
            canvas.drawRect(0, 0, width, frame.top, _paint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, _paint);
            canvas.drawRect(frame.right, frame.top, width, frame.bottom, _paint);
            canvas.drawRect(0, frame.bottom, width, height, _paint);

            _paint.setStyle(Paint.Style.STROKE);
            _paint.setStrokeWidth(4);
            _paint.setColor(_ok ? OkColor : FrameColor);
            canvas.drawRect(frame, _paint);

            if (!_ok && isEnabled()) {
                _laserStep = (_laserStep + 1) % LaserSteps;
                // Multiplying before dividing keeps integer precision: top 100, height 200 and
                // step 5 give 100 + 1000 / 20 = 150.
                int y = frame.top + frame.height() * _laserStep / LaserSteps;
                _paint.setStrokeWidth(2);
                _paint.setColor(LaserColor);
                canvas.drawLine(frame.left, y, frame.right, y, _paint);
                postInvalidateDelayed(AnimationDelay, frame.left, frame.top, frame.right, frame.bottom);
            }
        }
    }
}
