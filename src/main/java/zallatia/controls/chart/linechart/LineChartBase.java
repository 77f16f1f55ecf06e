/*
 * Base View holding the text paints, paddings, grouping flag, value format and series-to-group map
 * that LineChart draws with. It computes the y positions of the plot's guide lines from a height,
 * and the width needed to show a formatted axis value. Font sizes and paddings are scaled once for
 * the whole class in the static block.
 */
package zallatia.controls.chart.linechart;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import zallatia.common.CustomColor;
import zallatia.common.ValueFormatter;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.chart.ChartParameter;

import java.util.HashMap;

public class LineChartBase extends View
{    
    private static final float FontSize;
    private static final float BigFontSize;    
    protected int _bgColor;
    /**
     * When true, extra space is reserved under the plot for group names.
     */
    protected boolean _groupingEnabled;

    private String _axisColumnFormat;

    protected Paint _fontPaint;
    protected Paint _seriesFontPaint;
    
    protected static int PaddingTop;
    protected static int PaddingBottom;

    public LineChartBase(Context context, ChartParameter chartParameter)
    {
        super(context);
        this._bgColor = CustomColor.DefaultDialogBackground;
        this._fontPaint = new Paint();
        this._seriesFontPaint = new Paint();
        
        ControlStyle controlStyle = chartParameter.getControlStyle();
        
        this._fontPaint.setColor((Integer) controlStyle.getProperty(PropertyType.AxisValueTextColor));
        this._fontPaint.setAntiAlias(true);
        this._fontPaint.setTextSize(FontSize);
        this._fontPaint.setFakeBoldText(true);
        
        this._seriesFontPaint = new Paint();
        this._seriesFontPaint.setColor((Integer) controlStyle.getProperty(PropertyType.SeriesValueTextColor));
        this._seriesFontPaint.setAntiAlias(true);
        this._seriesFontPaint.setTextSize(BigFontSize);
        this._seriesFontPaint.setFakeBoldText(true);
        this._seriesFontPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Horizontal margin on each side of the axis value text.
     */
    private int ChartPadding = DisplayMeasure.getInstance().scalePixelLength(12);

    /**
     * Width of maxValueY formatted with the axis format, plus ChartPadding on both sides.
     */
    public int calculateAxisAreaWidth(int maxValueY)
    {
        int widthMax = (int) this._fontPaint.measureText(this.formatText(maxValueY));
        return this.ChartPadding * 2 + widthMax;
    }

    /**
     * Returns the top, middle and baseline y for a height. For height 400 with both paddings 40,
     * grouping reserves 60 at the bottom, giving 40, 190 and 340; without grouping 40 is reserved,
     * giving 40, 200 and 360.
     */
    public int[] generateAxis(int height)
    {
        int i = (int)(this.PaddingBottom * 1.5f);
        if(!this._groupingEnabled)
        {
            i = this.PaddingBottom;
        }
        return new int[] {
            this.PaddingTop,
            (int) ((0.5f * (height - this.PaddingTop - i)) + this.PaddingTop),
            height - i };
    }
    
    public void setAxisColumnFormat(String axisColumnFormat)
    {
        this._axisColumnFormat = axisColumnFormat;
    }

    public void setGroupingEnabled(boolean enabled)
    {
        this._groupingEnabled = enabled;
    }    
    
    static
    {
        FontSize = DisplayMeasure.getInstance().scalePixelLength(12.0f);
        BigFontSize = DisplayMeasure.getInstance().scalePixelLength(14.0f);
        PaddingTop = DisplayMeasure.getInstance().scalePixelLength(40);
        PaddingBottom = DisplayMeasure.getInstance().scalePixelLength(40);
    }

    /**
     * On any formatting failure the error goes to ExceptionHandler and an empty string is
     * returned.
     */
    protected String formatText(double value)
    {
        StringBuilder str = new StringBuilder();
        try
        {
            str.append(ValueFormatter.getStringValue(Double.valueOf(value), this._axisColumnFormat));
        }
        catch (Exception e)
        {
            ExceptionHandler.handleException(e);
        }

        return str.toString();

    }

    /**
     * Series key to its group name; its iteration order sets the left-to-right order of series in
     * LineChart.
     */
    protected HashMap<String, String> _indexesMap;
}
