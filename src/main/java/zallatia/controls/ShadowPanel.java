/*
 * A LinearLayout that keeps a settable shadow color, translucent black by default, while drawing
 * and measuring exactly as LinearLayout does.
 */
package zallatia.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ShadowPanel
        extends LinearLayout
{
    private int _shadowColor;

    public ShadowPanel(Context context)
    {
        this(context, null);
    }

    public ShadowPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Alpha 51 of 255 is 20% opacity.
        _shadowColor = Color.argb(51, 0, 0, 0);

        // ViewGroups skip onDraw by default, and this flag makes onDraw run.
        this.setWillNotDraw(false);
    }

    public void setShadowColor(int shadowColor)
    {
        _shadowColor = shadowColor;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private static final int ShadowHeight = DisplayMeasure.getInstance().scalePixelLength(5);

}
