/*
 * A badge drawable that draws a background bitmap with a bold count or short text centred on it.
 * At construction the bitmap is loaded from a resource, scaled to the screen density and widened
 * for texts of three or more characters, which fixes the intrinsic size. Callers then position it
 * with setTopCanvasEdge and setRightCanvasEdge before it is drawn. Nothing is drawn while the text
 * is empty or "0".
 */
package zallatia.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;

import zallatia.common.CustomColor;
import zallatia.common.FontManager;
import zallatia.common.bitmap.BitmapManager;

public class IndicatorDrawable extends ShapeDrawable {
    public static final String AmountZero = "0";

    protected static final int DefaultTextColor = CustomColor.INDICATOR_DRAWABLE_DEFAULT_TEXT_COLOR;
    /**
     * Computed once when the class loads, so every instance shares the same font size.
     */
    protected static final float TextSize = DisplayMeasure.getInstance().scaleFontSize(14);

    protected final Paint _drawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int _topCanvasEdge;
    private int _rightCanvasEdge;
    private int _startPoint;
    private Bitmap _backgroundBitmap;
    private int _backgroundWidth;
    private int _backgroundId = R.drawable.survey_page_error;
    private String _indicatorText;
    private int _textColor = DefaultTextColor;

    public IndicatorDrawable(Context context) {
        super();

        initializeBackground(context);
        preparePaint();
    }

    /**
     * The text must be set before initializeBackground, because the bitmap width depends on its
     * length.
     */
    public IndicatorDrawable(Context context, int errorCount) {
        super();

        _indicatorText = Integer.toString(errorCount);

        initializeBackground(context);
        preparePaint();
    }

    public IndicatorDrawable(Context context, int backroundId, String amount) {
        super();

        _backgroundId = backroundId;
        _indicatorText = amount;

        initializeBackground(context);
        preparePaint();
    }

    protected static float getTextSize(){
        return TextSize;
    }

    @Override
    public void draw(Canvas canvas) {
        // Skips the empty string and the AmountZero text, so a zero count shows no badge.
        if ((!_indicatorText.isEmpty()) && (!_indicatorText.equals(AmountZero))) {

            canvas.drawBitmap(_backgroundBitmap, _startPoint, _topCanvasEdge, _drawPaint);

            // Centres the text on the bitmap. With start 70, bitmap width 30 and text width 19,
            // textLeft = 70 + 15 - 19/1.9 = 75. The baseline sits TextSize/3 below the bitmap's
            // vertical middle.
            final float textXMiddle = _drawPaint.measureText(_indicatorText) / 1.9f;
            final float textLeft = (_startPoint + (_backgroundBitmap.getWidth() * 0.5f)) - textXMiddle;

            final float textYMiddle = (TextSize / 3);
            final float textBottom = (_topCanvasEdge + (_backgroundBitmap.getHeight() * 0.5f)) + textYMiddle;

            canvas.drawText(_indicatorText, textLeft, textBottom, _drawPaint);
        }
    }

    @Override
    public int getOpacity() {
        // Alpha and colour filters are ignored, and the drawable always reports itself translucent.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    /**
     * Only the drawn text changes; the bitmap width chosen at construction stays as it is.
     */
    public void setErrortext(String errorCount) {
        _indicatorText = errorCount;
    }

    public void setRightCanvasEdge(int rightCanvasEdge) {
        _rightCanvasEdge = rightCanvasEdge;

        // Right-aligns the badge to the edge when it fits. A width of 30 and an edge of 100 give a
        // start of 70, while an edge of 20, narrower than the badge, starts it at 20.
        _startPoint = _rightCanvasEdge < _backgroundWidth ? _rightCanvasEdge : _rightCanvasEdge - _backgroundWidth;
    }

    public void setTopCanvasEdge(int topCanvasEdge) {
        _topCanvasEdge = topCanvasEdge;
    }

    protected Bitmap getBackgroundBitmap() {
        return _backgroundBitmap;
    }

    protected String getIndicatorText() {
        return _indicatorText;
    }

    protected int getTextColor() {
        return _textColor;
    }

    public void setTextColor(int textColor){
        _textColor = textColor;
        _drawPaint.setColor(_textColor);
    }

    private Bitmap getResizedBitmap() {
        Bitmap result = _backgroundBitmap;

        // Once the factor exceeds 1, the width grows by half the original per character. "123"
        // gives a factor of 1.5, so a 40 px bitmap becomes 60 px, while one or two characters
        // leave it unchanged. The intrinsic size follows the result.
        final float scaleWidth = 0.5f * _indicatorText.length();

        if (scaleWidth > 1) {
            int newWidth = (int) (_backgroundBitmap.getWidth() * scaleWidth);
            result = Bitmap.createScaledBitmap(_backgroundBitmap, newWidth, _backgroundBitmap.getHeight(), false);
        }

        setIntrinsicWidth(result.getWidth());
        setIntrinsicHeight(result.getHeight());

        return result;
    }

    private void initializeBackground(Context context) {

        final Resources resources = context.getResources();

        // _backgroundId must be set before this runs; each constructor assigns its fields first.
        _backgroundBitmap = BitmapFactory.decodeResource(resources, _backgroundId);
        _backgroundBitmap = BitmapManager.getInstance().scaleBitmapToCurrentDensity(_backgroundBitmap);
        _backgroundBitmap = getResizedBitmap();

        _backgroundWidth = _backgroundBitmap.getWidth();
    }

    private void preparePaint() {
        _drawPaint.setColor(_textColor);
        _drawPaint.setTextSize(TextSize);

        Typeface boldTypeface = FontManager.getInstance().getBoldFont();
        _drawPaint.setTypeface(boldTypeface);
    }
}
