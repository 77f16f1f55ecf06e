/*
 * Paints a GradientDrawable's gradient and then overlays one-pixel horizontal lines, one per
 * color, stacked inward from the top and bottom edges.
 */
package zallatia.controls.drawable;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

public class GradientDrawableWithLines extends GradientDrawable {
    /**
     * Colors for rows counted downward from the top edge; null draws no top lines.
     */
    int[] _topLineColors;
    int[] _bottomLineColors;

    public GradientDrawableWithLines(Orientation orientation, int[] colors, int[] topLineColors, int[] bottomLineColors) {
        super(orientation, colors);
        this._topLineColors = topLineColors;
        this._bottomLineColors = bottomLineColors;
    }

    @Override
    public void draw(Canvas canvas) {
        // The gradient is drawn first so the lines land on top of it.
        super.draw(canvas);

        Rect bounds = getBounds();
        int xStart = bounds.left;
        int xStop = bounds.right;
        int yStart, yStop;

        if (this._topLineColors != null) {
            yStart = bounds.top;
            for (int color : this._topLineColors) {
                Paint paint = new Paint();
                paint.setColor(color);
                canvas.drawLine(xStart, yStart, xStop, yStart, paint);
                yStart++;
            }
        }

        if (this._bottomLineColors != null) {
            // Starts on the last row inside the bounds, because bottom is exclusive, and moves
            // upward. Two colors fill rows bottom - 1 and bottom - 2.
            yStop = bounds.bottom - 1;
            for (int color : this._bottomLineColors) {
                Paint paint = new Paint();
                paint.setColor(color);
                canvas.drawLine(xStart, yStop, xStop, yStop, paint);
                yStop--;
            }
        }
    }
}
