/*
 * Factory helpers that each return a new, separately configured anti-aliased Paint: solid fills,
 * hairline or wider strokes, dashed strokes, a half-transparent white fill and text. The shorter
 * overloads delegate to the fuller ones with white or width 0 filled in. Text paints take their
 * size and typeface from the DisplayMeasure and FontManager singletons at call time.
 */
package zallatia.controls.calendar.paints;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;

import zallatia.common.FontManager;
import zallatia.controls.DisplayMeasure;

/**
 * Package-private, so only classes in this package, such as CalendarPaints, can use it.
 */
class PaintCreator {

    public static Paint createBackgroundPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        return paint;
    }

    public static Paint createBackgroundPaint() {
        Paint paint = PaintCreator.createBackgroundPaint(Color.WHITE);

        return paint;
    }

    public static Paint createDashedLinePaint(int color, float width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);
        // Intervals {10, 10} give 10 px drawn and 10 px skipped, starting at phase 0. These
        // lengths are raw pixels, not scaled like the caller's width.
        paint.setPathEffect(new DashPathEffect(new float[]{10, 10}, 0));

        return paint;
    }

    public static Paint createLinePaint(int color) {
        // Width 0 makes Android draw a hairline, one pixel wide at any canvas scale.
        Paint paint = PaintCreator.createLinePaint(color, 0);

        return paint;
    }

    public static Paint createLinePaint(int color, float width) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setStyle(Paint.Style.STROKE);

        return paint;
    }

    public static Paint createQuasitransparentEventBacgroundPaint() {
        Paint paint = PaintCreator.createBackgroundPaint(Color.WHITE);
        // Must come after the colour is set, because setColor would overwrite the alpha. A value
        // of 128 out of 255 keeps white RGB at about half opacity.
        paint.setAlpha(128);

        return paint;
    }

    public static Paint createTextPaint(int color, float size, boolean bold, Paint.Align align) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextAlign(align);
        // Callers pass an unscaled size, and the pixel size comes from DisplayMeasure.
        float textSize = DisplayMeasure.getInstance().scaleFontSize(size);
        paint.setTextSize(textSize);
        Typeface typeface = bold ?
                FontManager.getInstance().getBoldFont() :
                FontManager.getInstance().getFont();
        paint.setTypeface(typeface);

        return paint;
    }

    public static Paint createTextPaint(int color, float size, boolean bold, boolean italic, Paint.Align align) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextAlign(align);
        float textSize = DisplayMeasure.getInstance().scaleFontSize(size);
        paint.setTextSize(textSize);
        // Bold takes precedence over italic: bold=true with italic=true yields the bold font. Only
        // bold=false with italic=true yields the italic font.
        Typeface typeface = bold ?
                FontManager.getInstance().getBoldFont() :
                italic ?
                        FontManager.getInstance().getItalicFont() :
                        FontManager.getInstance().getFont();
        paint.setTypeface(typeface);

        return paint;
    }

}
