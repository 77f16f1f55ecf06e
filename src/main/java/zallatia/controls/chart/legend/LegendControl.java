/*
 * Builds a vertical legend: an optional description label, then one row per entry, each with an
 * optional colored circle drawn into a bitmap, and three-pixel dividers between rows. The
 * constructor creates one inner vertical layout, and relayout empties and refills it on every
 * call. For the description to appear, setChartLegendDescription must be called before relayout.
 */
package zallatia.controls.chart.legend;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.Gravity;
import android.widget.LinearLayout;

import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.VerticalSpacer;
import zallatia.controls.drawable.DividerStyle;

import java.util.List;

public class LegendControl
        extends LinearLayout {

    private LinearLayout _contentLayout;
    /**
     * Points at the most recently added divider so the trailing one can be removed after the loop.
     */
    private VerticalSpacer _divider;
    private String _chartLegendDescription;

    /**
     * Divider height is the unscaled sum of these two, 1 + 2 = 3 pixels.
     */
    private static final int FirstLineHeight = 1;
    private static final int SecondLineHeight = 2;

    private static final int CircleSquareSize = DisplayMeasure.getInstance().scalePixelLength(19);
    private static final int CompoundDrawablePadding = DisplayMeasure.getInstance().scalePixelLength(20);
    private static final int Padding = DisplayMeasure.getInstance().scalePixelLength(15);
    private final static int Radius = DisplayMeasure.getInstance().scalePixelLength(7);

    public LegendControl(Context context) {
        super(context);
        createContent();
    }

    /**
     * Each pair gives the row text and an optional color; a null color leaves the row without a
     * marker. legendData must not be null, or the loop throws.
     */
    public void relayout(List<Pair<String, Integer>> legendData) {

        Drawable drawable;

        _contentLayout.removeAllViews();

        if (_chartLegendDescription != null) {
            Label label = new Label(getContext());
            label.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            label.setPadding(Padding, Padding, Padding, Padding);
            label.setGravity(Gravity.START);
            label.setText(_chartLegendDescription);
            label.setTextSize(14.7F);

            _contentLayout.addView(label);

            _divider = new VerticalSpacer(getContext(), DividerStyle.Standard);
            _divider.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, FirstLineHeight + SecondLineHeight));
            _contentLayout.addView(_divider);
        }

        for (Pair<String, Integer> record : legendData) {

            Label label = new Label(getContext());
            label.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
            // Entry rows use the wider CompoundDrawablePadding on the left, so they sit further in
            // than the description.
            label.setPadding(CompoundDrawablePadding, Padding, Padding, Padding);
            label.setGravity(Gravity.START);
            label.setText(record.first);

             if (record.second != null) {
                drawable = createDrawable(getContext().getResources(), record.second, record.second);
                // The marker gets bounds equal to the bitmap's intrinsic size before it is
                // attached to the left of the text.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                label.setCompoundDrawables(drawable, null, null, null);
                label.setCompoundDrawablePadding(CompoundDrawablePadding);
            }
            label.setTextSize(14.7F);
            _contentLayout.addView(label);

            // Every row, including the last, gets a divider here, and the removeView after the
            // loop takes the last one off again. With an empty list, the description's divider is
            // the one removed.
            _divider = new VerticalSpacer(getContext(), DividerStyle.Standard);
            _divider.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, FirstLineHeight + SecondLineHeight));
            _contentLayout.addView(_divider);
        }

        // no divider after the last entry
        _contentLayout.removeView(_divider);
    }

    public void setChartLegendDescription(String chartLegendDescription) {
        _chartLegendDescription = chartLegendDescription;
    }

    /**
     * The null check keeps the inner layout from being added twice.
     */
    private void createContent() {
        if (_contentLayout == null) {
            _contentLayout = new LinearLayout(getContext());
            _contentLayout.setOrientation(LinearLayout.VERTICAL);
            _contentLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            addView(_contentLayout);
        }
    }

    /**
     * Fills a circle of Radius with fillColor, then outlines it with borderColor using the same
     * Paint, on a transparent CircleSquareSize square. The centre is at x = Radius + 2 and at half
     * the height; if scaling left 19 and 7 unchanged, that is (9, 9).
     */
    private Drawable createDrawable(Resources res, int fillColor, int borderColor) {

        Paint paint;
        int screenWidth = CircleSquareSize;
        int screenHeight = CircleSquareSize;

        Bitmap b = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);

        Canvas c = new Canvas(b);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        paint.setAlpha(0);
        c.drawPaint(paint);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(fillColor);
        c.drawCircle(Radius + 2, screenHeight / 2, Radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(borderColor);
        c.drawCircle(Radius + 2, screenHeight / 2, Radius, paint);

        Drawable drawable = new BitmapDrawable(res, b);
        ((BitmapDrawable) drawable).setGravity(Gravity.CENTER);

        return drawable;
    }
}
