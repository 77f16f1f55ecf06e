/*
 * Draws the right-hand Y axis strip for the secondary series: a vertical axis line unless axes are
 * hidden, plus labels for the maximum, half of it and zero. setData and setGeometry must run
 * before drawing, because onDraw reads the maximum and height they store. Label positions come
 * from the inherited generateAxis, and label text from formatText using the column format.
 */
package zallatia.controls.chart.linechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.LinearLayout;

import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.chart.ChartParameter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;

public class RightLineChartAxis extends LineChartBase {

    private static final float HelpLineStroke = DisplayMeasure.getInstance().scalePixelLength(1);
    private int ChartPadding = DisplayMeasure.getInstance().scalePixelLength(10);
    /**
     * Baseline offset that moves each label below its tick position.
     */
    private float Down = DisplayMeasure.getInstance().scalePixelLength(3);
    private Paint _zerolinePaint;
    private int _height;
    private int _maxValueY;
    private boolean _hideYAxes;

    public RightLineChartAxis(Context context, ChartParameter chartParameter) {
        super(context, chartParameter);
        _zerolinePaint = new Paint();
        
        _hideYAxes = chartParameter.isHideYAxes();
        Integer colorXYAxes = chartParameter.getColorXYAxes();
        ControlStyle controlStyle = chartParameter.getControlStyle();
        this.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _zerolinePaint.setAntiAlias(true);
        _zerolinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // An explicit axis color from the parameters wins over the theme's axis color.
        _zerolinePaint.setColor(colorXYAxes == null ? (Integer)controlStyle.getProperty(PropertyType.AxisColor) : colorXYAxes);
        _zerolinePaint.setStrokeWidth(HelpLineStroke);
    }

    public void setData(int maxValueY, String axisColumnFormat, HashMap<String, String> indexesMap) {
        _maxValueY = maxValueY;
        _indexesMap = indexesMap;
        setAxisColumnFormat(axisColumnFormat);
    }

    public void setGeometry(int height) {
        _height = height;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(_bgColor);
        _fontPaint.setTextAlign(Paint.Align.LEFT);
        
        int[] osY = generateAxis(_height);
       	if (!_hideYAxes){
       	 	// Two adjacent 1 px lines at x 0 and 1 form the axis, running from half the top
       	 	// padding above the first tick to one pixel past the third.
       	 	canvas.drawLine(0f, osY[0] - PaddingTop / 2, 0f, osY[2] + 1, _zerolinePaint);
       	 	canvas.drawLine(1f, osY[0] - PaddingTop / 2, 1f, osY[2] + 1, _zerolinePaint);
       	}
       	
        int i = 0;
    	canvas.drawText(formatText(_maxValueY), ChartPadding, osY[i] + Down, _fontPaint);

    	i++;
        // Half the maximum, rounded half up to two places: a maximum of 7 gives 3.50, which is
        // drawn as 3.5.
        BigDecimal decimal = BigDecimal.valueOf(_maxValueY / 2.0);
        BigDecimal decimalResult = decimal.setScale(2, RoundingMode.HALF_UP);
        float beetween = decimalResult.floatValue();
        canvas.drawText(formatText(beetween), ChartPadding, osY[i] + Down, _fontPaint);
   		
   		i++;
        canvas.drawText(formatText(0.0), ChartPadding, osY[i] + Down, _fontPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The strip takes the full size offered by its parent; its width comes from the layout
        // params that the service sets.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
