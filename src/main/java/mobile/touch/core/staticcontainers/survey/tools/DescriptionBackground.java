/*
 * Draws a vertical gradient and then paints one-pixel horizontal lines across its full width on
 * top of it. Colors in _topLineColors are stacked downward from the top edge, and colors in
 * _bottomLineColors are stacked upward from the bottom edge.
 */
package mobile.touch.core.staticcontainers.survey.tools;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;

public class DescriptionBackground extends GradientDrawable
{
    int[] _topLineColors;
    int[] _bottomLineColors;

    public DescriptionBackground(Orientation orientation, int[] colors, int[] topLineColors, int[] bottomLineColors)
    {
        super(orientation, colors);
        _topLineColors = topLineColors;
        _bottomLineColors = bottomLineColors;
    }

    @Override
    public void draw(Canvas canvas)
    {
        // The gradient is drawn first so that the lines land on top of it.
        super.draw(canvas);

        Rect bounds = getBounds();

        int beginX = bounds.left;
        int endX = bounds.right;

        int y;

        if (_topLineColors != null)
        {
            y = bounds.top;

            // Each color takes the next row down. With bounds.top 0 and two colors, the lines fall
            // at y=0 and y=1.
            for (int item : _topLineColors)
            {
                Paint paint = new Paint();
                paint.setColor(item);

                canvas.drawLine(beginX, y, endX, y, paint);
                y++;
            }
        }

        if (_bottomLineColors != null)
        {
            // Rect.bottom is exclusive, so bottom - 1 is the last visible row. Each further color
            // moves one row up.
            y = bounds.bottom - 1;

            for (int item : _bottomLineColors)
            {
                Paint paint = new Paint();
                paint.setColor(item);

                canvas.drawLine(beginX, y, endX, y, paint);
                y--;
            }
        }
    }
}
