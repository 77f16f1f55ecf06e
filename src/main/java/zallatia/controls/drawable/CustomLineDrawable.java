/*
 * Draws a filled background rectangle over the whole bounds and, when requested, a horizontal line
 * along the bottom edge, with colors and stroke width fixed at construction.
 */
package zallatia.controls.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;

import zallatia.controls.DisplayMeasure;

public class CustomLineDrawable extends ColorDrawable
{
    private Paint _backgroundPaint;
    private Paint _linePaint;
    private final boolean _withBottomLine;

    public CustomLineDrawable(Integer bottomLineColor, Integer bottomLineHeight,
                              Integer backgroundColor, boolean withBottomLine)
    {
        _withBottomLine = withBottomLine;

        if (_withBottomLine && _linePaint == null)
        {
            _linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            _linePaint.setColor(bottomLineColor);
            _linePaint.setStyle(Paint.Style.STROKE);

            // Scaled by DisplayMeasure; without a height the paint keeps its default stroke width.
            if (bottomLineHeight != null)
                _linePaint.setStrokeWidth(DisplayMeasure.getInstance().scalePixelLength(bottomLineHeight));
        }

        if (_backgroundPaint == null)
        {
            _backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            _backgroundPaint.setColor(backgroundColor);
            _backgroundPaint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();

        canvas.drawRect(bounds, _backgroundPaint);

        if (_withBottomLine)
        {
            // Centers the stroke just inside the bottom edge, measured from 0 rather than
            // bounds.top: height 40 with stroke 2 gives y = 40 - 1 - 1 = 38, so the line is not
            // clipped.
            float y = bounds.height() - (_linePaint.getStrokeWidth() / 2) - 1;
            canvas.drawLine(0, y, bounds.width(), y, _linePaint);
        }
    }
}
