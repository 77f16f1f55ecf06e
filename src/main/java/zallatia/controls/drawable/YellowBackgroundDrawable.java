/*
 * Draws a rounded rectangle that fills its bounds with a fixed background color and outlines it
 * with a one-pixel stroke in a frame color.
 */
package zallatia.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;

public class YellowBackgroundDrawable extends Drawable {

    /**
     * Shared by every instance; each is created on the first construction that finds it null and
     * reused afterwards.
     */
    private static Paint FramePaint;
    private static Paint BackgroundPaint;

    private static final float StrokeWidth = 1;
    private static final int BackgroundColor = CustomColor.YELLOW_BACKGROUND_DRAWABLE_BACKGROUND_COLOR;
    private static final int FrameColor = CustomColor.YELLOW_BACKGROUND_DRAWABLE_FRAME_COLOR;

    /**
     * Corner radius: 5 passed through DisplayMeasure scaling. It is computed once when the class
     * loads, so DisplayMeasure.getInstance must work by then.
     */
    private static final float RoundValue = DisplayMeasure.getInstance().scalePixelLength(5);

    public YellowBackgroundDrawable()
    {
        if (FramePaint == null)
        {
            FramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            FramePaint.setColor(FrameColor);
            FramePaint.setStrokeWidth(StrokeWidth);
            FramePaint.setStyle(Paint.Style.STROKE);
        }

        if (BackgroundPaint == null)
        {
            BackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BackgroundPaint.setColor(BackgroundColor);
            BackgroundPaint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rectF = new RectF(getBounds());
        // The fill comes first and the stroke second, so the frame stays visible over the
        // background. Both shapes use the same rectangle and radius, so the outline follows the
        // filled edge.
        canvas.drawRoundRect(rectF, RoundValue, RoundValue, BackgroundPaint);
        canvas.drawRoundRect(rectF, RoundValue, RoundValue, FramePaint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
