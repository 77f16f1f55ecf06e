/*
 * Draws a vertical divider down the left edge of its bounds. It paints two pixel columns in the
 * first color, and two more columns beside them in the second color only when one is given.
 * Padding shortens every column equally at the top and bottom. getWidth reports the combined width
 * fields to getIntrinsicWidth and getMinimumWidth.
 */
package zallatia.controls.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class DividerVerticalDrawable extends Drawable {
    private Paint _firstLinePaint;
    private Paint _secondLinePaint;
    private int _firstLineWidth;
    private int _secondLineWidth;
    /**
     * Number of pixels trimmed from both the top and the bottom of every column.
     */
    private int _padding;

    public DividerVerticalDrawable(int firstLineColor, Integer secondLineColor, int padding) {
        this._padding = padding;
        this._firstLineWidth = 1;
        this._secondLineWidth = 1;

        this._firstLinePaint = new Paint();
        this._firstLinePaint.setColor(firstLineColor);

        // A null second color leaves _secondLinePaint null, and draw and getWidth both treat that
        // as having no second line.
        if (secondLineColor != null) {
            this._secondLinePaint = new Paint();
            this._secondLinePaint.setColor(secondLineColor);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();

        // Columns sit at left and left + 1. With top 0, bottom 40 and padding 4, each column runs
        // from y 4 to y 36.
        canvas.drawLine(bounds.left, bounds.top + this._padding, bounds.left, bounds.bottom - this._padding, this._firstLinePaint);
        canvas.drawLine(bounds.left + 1, bounds.top + this._padding, bounds.left + 1, bounds.bottom - this._padding, this._firstLinePaint);

        if (this._secondLinePaint != null) {
            // The second color takes the next two columns, left + 2 and left + 3.
            canvas.drawLine(bounds.left + 2, bounds.top + this._padding, bounds.left + 2, bounds.bottom - this._padding, this._secondLinePaint);
            canvas.drawLine(bounds.left + 3, bounds.top + this._padding, bounds.left + 3, bounds.bottom - this._padding, this._secondLinePaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return this.getWidth();
    }

    public int getWidth() {
        // With the constructor's values this is 2 when a second color was given and 1 otherwise;
        // the setters change the sum.
        return this._secondLinePaint != null ? this._firstLineWidth + this._secondLineWidth : this._firstLineWidth;
    }

    @Override
    public int getMinimumWidth() {
        return this.getWidth();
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

    public void setFirstLineColor(int color) {
        this._firstLinePaint.setColor(color);
    }

    public void setSecondLineColor(int color) {
        this._secondLinePaint.setColor(color);
    }

    public void setFirstLineWidth(int width) {
        this._firstLineWidth = width;
    }

    /**
     * Sets the width that getWidth counts for the second line.
     */
    public void setSecondLineHeight(int width) {
        this._secondLineWidth = width;
    }
}
