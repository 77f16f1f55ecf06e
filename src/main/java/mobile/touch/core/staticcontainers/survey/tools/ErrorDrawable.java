package mobile.touch.core.staticcontainers.survey.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import zallatia.controls.IndicatorDrawable;

/**
 * <pre>
 * Klasa do rysowania w komórce ikonki ze znakiem wykrzyknika oraz ewentualnie liczbą błędów.
 * </pre>
 */
public class ErrorDrawable extends IndicatorDrawable
{
    private static final float ErrorHeightDivider = 2.25f;
    /**
     * Distance of the text baseline above the bottom edge. For example, a TextSize of 18 gives 18
     * / 2.25 = 8 pixels.
     */
    private static final float TextYMiddle = (TextSize / ErrorHeightDivider);

    private boolean _drawBackground;

    /**
     * Konstruktor.
     *
     * @param context    Kontekst activity.
     * @param errorCount Liczba błędów (z uwzględnieniem błędów dzieci)
     */
    public ErrorDrawable(Context context, int errorCount)
    {
        super(context, errorCount);
        _drawBackground = true;
    }

    /**
     * Konstruktor.
     *
     * @param context    Kontekst aktywności.
     * @param errorCount Liczba błędów (z uwzględnieniem błędów dzieci).
     * @param drawBackground Czy rysować tło.
     */
    public ErrorDrawable(Context context, int errorCount, boolean drawBackground)
    {
        super(context, errorCount);
        _drawBackground = drawBackground;
    }

    @Override
    public void draw(Canvas canvas)
    {
        Rect bounds = getBounds();
        String errorText = getIndicatorText();

        // The background is drawn first so the text paints over it. The bitmap is placed at the
        // top-left corner of the bounds and is not scaled.
        if(_drawBackground)
        {
            canvas.drawBitmap(getBackgroundBitmap(), bounds.left, bounds.top, _drawPaint);
        }

        // Half the measured text width. Subtracting it from the bounds' center places the text
        // centered horizontally for any error count.
        float textXMiddle = (_drawPaint.measureText(errorText) / 2);

        float textLeft = (bounds.exactCenterX() - textXMiddle);
        // drawText takes the baseline, not the top, so the text is lifted by TextYMiddle from the
        // bottom edge.
        float textBottom = (bounds.bottom - TextYMiddle);

        canvas.drawText(errorText, textLeft, textBottom, _drawPaint);
    }

    /**
     * Ustawienie zmiennej mówiącej, czy rysować tło.
     *
     * @param drawBackground Czy rysować tło.
     */
    public void setDrawBackground(boolean drawBackground)
    {
        _drawBackground = drawBackground;
    }
}
