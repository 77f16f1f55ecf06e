/*
 * Draws one legend entry on its own canvas rather than through child views: a filled and outlined
 * circle centred near the top, a description line below it and a value line near the bottom. Its
 * colours, description and value come from setters, which ColorMapView calls for each of its three
 * entries.
 */
package zallatia.controls.planner.configuration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import zallatia.common.CustomColor;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.calendar.drawer.TextDrawer;

public class ColorMapItem extends RelativeLayout {

    /**
     * Sizes scaled by DisplayMeasure once at class load. Height is the fixed item height and
     * Radius the circle radius.
     */
    private static final int DescriptionLabelTopPadding = DisplayMeasure.getInstance().scalePixelLength(40);
    private static final int Height = DisplayMeasure.getInstance().scalePixelLength(60);
    private static final int Radius = DisplayMeasure.getInstance().scalePixelLength(7);
    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(6);

    private Paint _borderPaint = new Paint();
    private Rect _bounds = new Rect();
    private Paint _fillPaint = new Paint();
    private Paint _textPaint = new Paint();
    private String _description;
    private String _value;

    public ColorMapItem(Context context) {
        super(context);
        this.initialize();
    }

    public void setColors(int fillColor, int borderColor) {
        _fillPaint.setColor(fillColor);
        _borderPaint.setColor(borderColor);
        this.invalidate();
    }

    /**
     * Does not invalidate, so a new description appears only at the next redraw.
     */
    public void setDescription(String description) {
        _description = description;
    }

    /**
     * Redraws only when the text changes. A first value, or a null one, always triggers a redraw.
     */
    public void setValue(String value) {
        boolean shouldUpdate = true;

        if (_value != null && _value.equals(value)) {
            shouldUpdate = false;
        }

        _value = value;

        if (shouldUpdate) {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.getClipBounds(_bounds);

        // cx comes from integer division of the width. cy puts the circle's top edge one radius
        // below the top; with a radius of 14, for example, the circle spans 14 to 42 pixels down.
        float cx = (_bounds.width() / 2) + _bounds.left;
        float cy = _bounds.top + (Radius * 2);

        // The fill and the 1-pixel border stroke are two circles with the same centre and radius.
        canvas.drawCircle(cx, cy, Radius, _fillPaint);
        canvas.drawCircle(cx, cy, Radius, _borderPaint);

        float minY = _bounds.top + DescriptionLabelTopPadding;

        _textPaint.setColor(CustomColor.addAlpha(CustomColor.LABEL_TEXT_COLOR));
        // The text sizes, 26 and 22, are raw pixels and are not scaled like the other measures.
        _textPaint.setTextSize(26);
        TextDrawer.drawText(canvas, _description, _bounds.left, _bounds.width(), minY, _textPaint, true);

        minY = _bounds.bottom - VerticalPadding;
        _textPaint.setColor(CustomColor.addAlpha(CustomColor.DEFAULT_TEXT_COLOR));
        _textPaint.setTextSize(22);
        TextDrawer.drawText(canvas, _value, _bounds.left, _bounds.width(), minY, _textPaint, true);

    }

    private void initialize() {
        // Weight 1 with MATCH_PARENT width makes the three entries in ColorMapView share its width
        // equally. The height is fixed.
        this.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Height, 1.0f));
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setPadding(0, 0, 0, 0);
        // Needed so this RelativeLayout calls onDraw, which does all the painting.
        this.setWillNotDraw(false);

        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setStrokeWidth(1);
        _borderPaint.setAntiAlias(true);

        _fillPaint.setAntiAlias(true);
        _fillPaint.setStyle(Paint.Style.FILL);

        _textPaint.setAntiAlias(true);
    }
}
