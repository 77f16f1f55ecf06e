/*
 * Shows a three-part distance legend: a white rounded box split into thirds, with a ColorMapItem
 * in each for near, average and far. setMaxValue recomputes the three range texts by splitting the
 * maximum into thirds, and initialize runs the same update once at construction. Each entry's
 * colours come from a fill/border pair given to the constructor, with built-in defaults for any
 * null pair.
 */
package zallatia.controls.planner.configuration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Pair;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.controls.DisplayMeasure;

public class ColorMapView extends LinearLayout {

    /**
     * Labels are looked up through Dictionary with a fallback text and resolved once, when the
     * class loads.
     */
    private static final String AverageTranslate = Dictionary.getInstance().translate("29a9ad43-f7b6-48d2-918f-cb3e4ef80fdb", "Średnio", ContextType.UserMessage);
    private static final String FarTranslate = Dictionary.getInstance().translate("f1ffb396-04a6-45e1-84e7-57af803abf98", "Daleko", ContextType.UserMessage);
    private static final int HorizontalPadding = DisplayMeasure.getInstance().scalePixelLength(11);
    private static final String NearTranslate = Dictionary.getInstance().translate("272c6925-80ae-4a2f-944a-37e47b1e5242", "Blisko", ContextType.UserMessage);
    private static final int VerticalPadding = DisplayMeasure.getInstance().scalePixelLength(14);

    private Paint _borderPaint = new Paint();
    private Rect _bounds = new Rect();
    private final ColorMapItem _closeItem;
    private final ColorMapItem _mediumItem;
    private final ColorMapItem _farItem;
    /**
     * Each pair is a fill colour (first) and a border colour (second). A null pair selects the
     * default colours in initialize.
     */
    private final Pair<Integer, Integer> _closeItemColors;
    private final Pair<Integer, Integer> _mediumItemColors;
    private final Pair<Integer, Integer> _farItemColors;
    private Paint _fillPaint = new Paint();
    /**
     * Upper end of the far range; it stays 100 until setMaxValue is called.
     */
    private int _maxValue = 100;
    private RectF _rectF = new RectF();

    public ColorMapView(Context context) {
        this(context, null, null, null);
    }

    /**
     * The items and colour pairs must be assigned before initialize, which configures and adds
     * them.
     */
    public ColorMapView(Context context, Pair<Integer, Integer> closeItemColors, Pair<Integer, Integer> mediumItemColors, Pair<Integer, Integer> farItemColors) {
        super(context);

        _closeItem = new ColorMapItem(context);
        _mediumItem = new ColorMapItem(context);
        _farItem = new ColorMapItem(context);

        _closeItemColors = closeItemColors;
        _mediumItemColors = mediumItemColors;
        _farItemColors = farItemColors;

        this.initialize();
    }

    /**
     * currentDistance / 3 is integer division, so the value is truncated before the float
     * conversion and floor leaves it unchanged: 100 gives 33, 10 gives 3 and 2 gives 0. A null
     * distance returns null.
     */
    public Integer getCalculatedMinDistance(Integer currentDistance) {
        Integer result = null;

        if (currentDistance != null) {
            float minDistanceFloat = currentDistance / 3;
            result = (int) Math.floor(minDistanceFloat);
        }

        return result;
    }

    public int getMaxValue() {
        return _maxValue;
    }

    /**
     * Rebuilds all three range texts, and each item redraws only if its own text changed.
     */
    public void setMaxValue(int value) {
        _maxValue = value;
        updateValues();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.getClipBounds(_bounds);

        // Insets the box by the padding on each side. One third of its width then places the two
        // divider lines.
        _rectF.set(_bounds.left + HorizontalPadding, _bounds.top + VerticalPadding,
                _bounds.right - HorizontalPadding, _bounds.bottom - VerticalPadding);

        float itemWidth = _rectF.width() / 3;

        // Drawn in onDraw, before the children, so the items paint their circles and text over the
        // white box. The corners use a fixed radius of 3.
        canvas.drawRoundRect(_rectF, 3, 3, _fillPaint);
        canvas.drawRoundRect(_rectF, 3, 3, _borderPaint);

        canvas.drawLine(_rectF.left + itemWidth, _rectF.top,
                _rectF.left + itemWidth, _rectF.bottom, _borderPaint);

        canvas.drawLine(_rectF.right - itemWidth, _rectF.top,
                _rectF.right - itemWidth, _rectF.bottom, _borderPaint);

    }

    private void initialize() {
        // Without this, LinearLayout would skip onDraw and the box would not appear.
        this.setWillNotDraw(false);

        _borderPaint.setColor(CustomColor.PLANER_MAP_ITEM_BORDER_COLOR);
        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setStrokeWidth(1);
        _borderPaint.setAntiAlias(true);

        _fillPaint.setColor(Color.WHITE);
        _fillPaint.setAntiAlias(true);
        _fillPaint.setStyle(Paint.Style.FILL);

        _closeItem.setDescription(NearTranslate);
        _mediumItem.setDescription(AverageTranslate);
        _farItem.setDescription(FarTranslate);

        if (_closeItemColors != null) {
            _closeItem.setColors(_closeItemColors.first, _closeItemColors.second);
        } else {
            _closeItem.setColors(0xFFCEEA80, 0xFFB7D26E);
        }

        if (_mediumItemColors != null) {
            _mediumItem.setColors(_mediumItemColors.first, _mediumItemColors.second);
        } else {
            _mediumItem.setColors(0xFFCBE8F4, 0xFFACD3E5);
        }

        if (_farItemColors != null) {
            _farItem.setColors(_farItemColors.first, _farItemColors.second);
        } else {
            _farItem.setColors(0xFFEEE0F3, 0xFFDCC2DC);
        }

        // Added left to right as near, average, far, since the layout keeps its default horizontal
        // orientation.
        this.addView(_closeItem);
        this.addView(_mediumItem);
        this.addView(_farItem);

        updateValues();
    }

    private void updateValues() {
        // _maxValue is an int, so the result is never null here. With 100 the texts are 1 - 33, 33
        // - 66 and 66 - 100, and adjacent ranges share their boundary value. Any maximum below 3
        // gives a threshold of 0.
        int threshold = getCalculatedMinDistance(_maxValue);

        StringBuilder builder = new StringBuilder();

        builder.append("1 - ");
        builder.append(threshold);

        _closeItem.setValue(builder.toString());

        // Empties the builder so each range text starts from nothing.
        builder.setLength(0);

        builder.append(threshold);
        builder.append(" - ");
        builder.append(threshold * 2);

        _mediumItem.setValue(builder.toString());

        builder.setLength(0);

        builder.append(threshold * 2);
        builder.append(" - ");
        builder.append(_maxValue);

        _farItem.setValue(builder.toString());

        this.invalidate();
    }

}
