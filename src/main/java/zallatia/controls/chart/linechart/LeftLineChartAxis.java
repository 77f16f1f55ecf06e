/*
 * Draws the left y-axis strip of a line chart: a two-pixel axis line on its right edge and labels
 * for the maximum, half and zero. The labels sit at y positions that generateAxis returns for the
 * stored height. setData and setGeometry must be called before drawing, because onDraw reads the
 * maximum, width and height they store.
 */
package zallatia.controls.chart.linechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.chart.ChartParameter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class LeftLineChartAxis
        extends LineChartBase {

    private int _maxValueY;
    private int _width, _height;
    private int ChartPadding = DisplayMeasure.getInstance().scalePixelLength(14);
    private float Down = DisplayMeasure.getInstance().scalePixelLength(3);
    private static float HelpLineStroke = DisplayMeasure.getInstance().scalePixelLength(1);
    private Paint _zerolinePaint = new Paint();
    private boolean _hideYAxes;

    public LeftLineChartAxis(Context context, ChartParameter chartParameter) {
        super(context, chartParameter);
        _hideYAxes = chartParameter.isHideYAxes();
        Integer colorXYAxes = chartParameter.getColorXYAxes();
        ControlStyle controlStyle = chartParameter.getControlStyle();

        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));

        _zerolinePaint.setAntiAlias(true);
        _zerolinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // An explicit axis color in the parameters wins; otherwise the theme's AxisColor is used.
        _zerolinePaint.setColor(colorXYAxes == null ? (Integer) controlStyle.getProperty(PropertyType.AxisColor) : colorXYAxes);
        _zerolinePaint.setStrokeWidth(HelpLineStroke);
    }

    public void setData(int maxValueY, String axisColumnFormat, HashMap<String, String> indexesMap) {
        _maxValueY = maxValueY;

        _indexesMap = indexesMap;

        setAxisColumnFormat(axisColumnFormat);
    }

    public void setGeometry(int width, int height) {
        _width = width;
        _height = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(_bgColor);
        float beetween;
        int widthMax, widthMiddle, widthMin;

        _fontPaint.setTextAlign(Paint.Align.LEFT);
        // The maximum's label is treated as the widest and sets the alignment for the other two.
        widthMax = (int) _fontPaint.measureText(formatText(_maxValueY));
        int yLabelAreaLen = widthMax + ChartPadding;

        int[] osY = null;
        osY = generateAxis(_height);

        if (!_hideYAxes) {
            // Lines at x = _width and _width - 1 make a two-pixel axis. It runs from PaddingTop /
            // 2 above osY[0] to one pixel below osY[2].
            canvas.drawLine(_width, osY[0] - PaddingTop / 2, _width, osY[2] + 1, _zerolinePaint);
            canvas.drawLine(_width - 1, osY[0] - PaddingTop / 2, _width - 1, osY[2] + 1, _zerolinePaint);
        }
        // labels for max, half and zero, right-aligned to the widest one
        int i = 0;
        // This is always zero, so each label starts at ChartPadding plus widthMax minus its own
        // width, which right-aligns all three.
        int allignYLabel = yLabelAreaLen - widthMax - ChartPadding;
        canvas.drawText(formatText(_maxValueY), allignYLabel + ChartPadding, osY[i] + Down, _fontPaint);
        i++;
        // Halving in double keeps fractions, e.g. a maximum of 7 gives 3.5, not 3.
        BigDecimal bigDecimal = BigDecimal.valueOf(_maxValueY / 2.0d);
        bigDecimal = bigDecimal.setScale(2, RoundingMode.HALF_UP);
        beetween = bigDecimal.floatValue();

        widthMiddle = (int) _fontPaint.measureText(formatText(beetween));
        // For example, widthMax 30 and widthMiddle 20 put this label at ChartPadding + 10.
        canvas.drawText(formatText(beetween), allignYLabel + (widthMax - widthMiddle) + ChartPadding, osY[i] + Down, _fontPaint);
        i++;

        widthMin = (int) _fontPaint.measureText(formatText(0.0));
        canvas.drawText(formatText(0.0), allignYLabel + (widthMax - widthMin) + ChartPadding, osY[i] + Down, _fontPaint);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
