/*
 * Draws a bar-and-line chart from series data keyed by series and column, on a primary (Y) and a
 * secondary (Y2) scale, and reports taps on bars. setData stores both data sets and the series
 * order map, and gives each bar column key a horizontal slot. setDataSize and setGeometry supply
 * the point count and drawing size that onDraw reads. onDraw paints the guide lines, then the bars
 * of both scales, then the lines over them. While drawing bars it rebuilds the list of bar tap
 * areas that onTouchEvent tests on release.
 */
package zallatia.controls.chart.linechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import zallatia.common.ChartPresentationForm;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.chart.Axis;
import zallatia.controls.chart.ChartData;
import zallatia.controls.chart.ChartParameter;
import zallatia.controls.chart.linechart.bar.Bar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LineChart extends LineChartBase
{
    private Paint _barCharPaint = new Paint();
    /**
     * Width in pixels of one bar and of its tap area; bars of different columns at the same point
     * sit side by side, each this wide.
     */
    public static int BarColumnWidth = DisplayMeasure.getInstance().scalePixelLength(40);
    /**
     * Tap areas of the bars from the most recent onDraw, in drawing order; cleared at the start of
     * each draw.
     */
    private ArrayList<Bar> _barColumnList = new ArrayList<Bar>();
    /**
     * Bar column key to its slot index among the bars at one point, filled by
     * calculateBarChartCount; its size is the number of slots.
     */
    private HashMap<String, Integer> _barPoint = new HashMap<String, Integer>();

    private Paint _charPaint = new Paint();
    private static float ChartLineStroke = DisplayMeasure.getInstance().scalePixelLength(3);

    private Paint _distinguishedLinePaint = new Paint();
    private static float DistinguishedLineStroke = DisplayMeasure.getInstance().scalePixelLength(3);

    private Paint _dottedPaint = new Paint();
    private static float DottedLineWidth = DisplayMeasure.getInstance().scalePixelLength(2);

    private int _height;

    private Paint _linePaint = new Paint();

    private static float HelpLineStroke = DisplayMeasure.getInstance().scalePixelLength(1);

    private Paint _zerolinePaint = new Paint();
    /**
     * Value that maps to the top guide line osY[0] on the Y scale; the baseline osY[2] stands for
     * zero.
     */
    private int _maxValueY;

    /**
     * Same as _maxValueY, for the Y2 data set.
     */
    private int _maxValueY2;

    /**
     * Value of an extra horizontal line drawn on the Y scale; null draws none.
     */
    private Float _distinguishedLineValue;

    /**
     * Series key to an ordered map of column key to that column's settings and points; the column
     * map's order sets the drawing order within a series.
     */
    private HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>> _seriesDataSetY = new HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>>();
    private HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>> _seriesDataSetY2 = new HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>>();

    private int _width;

    private static float Radious = DisplayMeasure.getInstance().scalePixelLength(3);

    /**
     * Number of points per series, used only to compute the horizontal step in drawChart.
     */
    private int _dataSize;

    private OnBarClickedListener _onBarClickedListener;

    /**
     * True from ACTION_DOWN until the gesture is released, cancelled or moves out of bounds; a
     * release counts as a tap only while it is set.
     */
    private boolean _prepressed;

    private int _touchSlop;
    private Path _path = new Path();

    public LineChart(Context context, ChartParameter chartParameters)
    {
        super(context, chartParameters);
        // Distance in pixels a finger may move outside the view before the press is dropped.
        this._touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        Integer axesColor = chartParameters.getColorXYAxes();

        ControlStyle controlStyle = chartParameters.getControlStyle();

        // Style is FILL so the same paint fills point circles; drawLine ignores the style and uses
        // the stroke width for line segments.
        this._charPaint.setAntiAlias(true);
        this._charPaint.setStyle(Paint.Style.FILL);
        this._charPaint.setStrokeWidth(ChartLineStroke);

        this._linePaint.setAntiAlias(true);
        this._linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this._linePaint.setColor((Integer) controlStyle.getProperty(PropertyType.AxisValueLineColor));
        this._linePaint.setStrokeWidth(HelpLineStroke);

        this._zerolinePaint.setAntiAlias(true);
        this._zerolinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Baseline colour is the parameters' XY axes colour when given, otherwise the theme axis
        // colour.
        this._zerolinePaint.setColor(axesColor == null ? (Integer) controlStyle.getProperty(PropertyType.AxisColor)
                : axesColor);
        this._zerolinePaint.setStrokeWidth(HelpLineStroke);

        this._distinguishedLinePaint.setAntiAlias(true);
        this._distinguishedLinePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this._distinguishedLinePaint.setColor((Integer) controlStyle.getProperty(PropertyType.AxisStandardLineColor));
        this._distinguishedLinePaint.setStrokeWidth(DistinguishedLineStroke);

        this._dottedPaint.setColor((Integer) controlStyle.getProperty(PropertyType.SeparatorColor));
        this._dottedPaint.setStyle(Paint.Style.STROKE);
        this._dottedPaint.setStrokeWidth(DottedLineWidth);

        // Dashes are phase long with gaps of half that, giving the dotted separator between
        // series.
        float phase = DisplayMeasure.getInstance().scalePixelLength(10);
        DashPathEffect dashEffect = new DashPathEffect(new float[] { phase, phase / 2 }, 0.5f);
        this._dottedPaint.setPathEffect(dashEffect);

        this._barCharPaint.setStrokeWidth(0);
    }

    /**
     * Always returns true so the view keeps receiving the whole gesture after ACTION_DOWN.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final float x = event.getX();
        final float y = event.getY();

        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            this._prepressed = true;
            break;

        case MotionEvent.ACTION_UP:
            if (this._prepressed && this._onBarClickedListener != null)
            {
                boolean focusTaken = false;
                try
                {
                    // When the view can take focus on touch and lacks it, the first tap only moves
                    // focus and reports no bar.
                    if (this.isFocusable() && this.isFocusableInTouchMode() && !this.isFocused())
                    {
                        focusTaken = this.requestFocus();
                    }

                    if (!focusTaken)
                    {
                        Point p = new Point();
                        p.x = (int) event.getX();
                        p.y = (int) event.getY();

                        // Tap areas come from the last draw; the first bar containing the point
                        // wins, so an earlier-drawn bar takes precedence where areas overlap.
                        for (Bar column : this._barColumnList)
                        {
                            Region r = new Region();
                            // Turns the rectangle path into a region clipped to the bar's bounds
                            // so contains can test the tap point.
                            r.setPath(column.getPath(), column.getRegion());
                            if (r.contains(p.x, p.y))
                            {
                                this._onBarClickedListener.onClick(column.getItemId());
                                break;

                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any failure while focusing or hit testing goes to ExceptionHandler and the
                    // tap is dropped.
                    ExceptionHandler.handleException(e);
                }

                // Ends the press once a release has been processed.
                if (this._prepressed)
                {
                    this._prepressed = false;
                }
            }

            break;
        case MotionEvent.ACTION_CANCEL:
            this._prepressed = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // The press is dropped only when the finger leaves the view bounds widened by the
            // touch slop on every side; moves inside that margin keep it.
            final int slop = this._touchSlop;
            if (x < 0 - slop || x >= getWidth() + slop || y < 0 - slop || y >= getHeight() + slop)
            {
                if (this._prepressed)
                {
                    this._prepressed = false;
                }
            }
            break;
        }

        return true;
    }

    /**
     * Replaces both data sets and the series order map, then recomputes bar slots; indexesMap must
     * not be null because calculateBarChartCount iterates it. A series key that is absent from
     * indexesMap is never drawn.
     */
    public void setData(HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>> internalDataSetY,
            int maxValueY, HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>> internalDataSetY2,
            int maxValueY2, HashMap<String, String> indexesMap)
    {
        this._seriesDataSetY = internalDataSetY;
        this._seriesDataSetY2 = internalDataSetY2;
        this._maxValueY = maxValueY;
        this._maxValueY2 = maxValueY2;
        this._indexesMap = indexesMap;

        this.calculateBarChartCount();
    }

    /**
     * Expected number of points per series; the step computation divides by size + 1 and, when
     * size > 1, by size - 1.
     */
    public void setDataSize(int size)
    {
        this._dataSize = size;
    }

    public void setDistinguishedLineValue(Float value)
    {
        this._distinguishedLineValue = value;
    }

    /**
     * Drawing size used by onDraw instead of the measured view size; both stay 0 until this is
     * called.
     */
    public void setGeometry(int width, int height)
    {
        this._width = width;
        this._height = height;
    }

    public void setOnBarClickedListener(OnBarClickedListener listener)
    {
        this._onBarClickedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // Tap areas are rebuilt from scratch on every draw, so taps always test the bars of the
        // latest frame.
        canvas.drawColor(this._bgColor);
        this._barColumnList.clear();

        int xCoordinatLeftPadding = 0;
        int xCoordinatForRightPadding = this._width - xCoordinatLeftPadding;
        // osY holds the top, middle and baseline y positions computed by
        // LineChartBase.generateAxis.
        int[] osY = this.generateAxis(this._height);

        // Indexes 0 and 1 are guide lines; index 2 is the baseline, drawn with the zero line
        // paint.
        for (int i = 0; i < 3; i++)
        {
            if (i == 2)
                canvas.drawLine(xCoordinatLeftPadding, osY[i], xCoordinatForRightPadding, osY[i],
                        this._zerolinePaint);
            else
                canvas.drawLine(xCoordinatLeftPadding, osY[i], xCoordinatForRightPadding, osY[i], this._linePaint);
        }

        if (this._distinguishedLineValue != null)
        {
            // The extra line uses the Y scale even when only Y2 data is shown.
            float y = this.calculateY(this._distinguishedLineValue.toString(), osY[2] - osY[0], osY[2],
                    this._maxValueY);
            canvas.drawLine(xCoordinatLeftPadding, y, xCoordinatForRightPadding, y, this._distinguishedLinePaint);
        }

        int lineLen = this._width - xCoordinatLeftPadding;
        // Centred text puts each x label directly under its point.
        this._fontPaint.setTextAlign(Paint.Align.CENTER);

        // Both bar passes run before both line passes so lines and markers are painted over the
        // bars.
        if (!this._seriesDataSetY.isEmpty())
        {
            this.drawChart(canvas, xCoordinatLeftPadding, osY, lineLen, ChartPresentationForm.Bar,
                    this._seriesDataSetY, this._maxValueY);
        }

        if (!this._seriesDataSetY2.isEmpty())
        {
            this.drawChart(canvas, xCoordinatLeftPadding, osY, lineLen, ChartPresentationForm.Bar,
                    this._seriesDataSetY2, this._maxValueY2);
        }

        if (!this._seriesDataSetY.isEmpty())
        {
            this.drawChart(canvas, xCoordinatLeftPadding, osY, lineLen, ChartPresentationForm.Line,
                    this._seriesDataSetY, this._maxValueY);
        }

        if (!this._seriesDataSetY2.isEmpty())
        {
            this.drawChart(canvas, xCoordinatLeftPadding, osY, lineLen, ChartPresentationForm.Line,
                    this._seriesDataSetY2, this._maxValueY2);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Takes the spec sizes as given, whatever the measure mode.
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, height);
    }

    /**
     * Records a tap area for a bar at xCoordinat covering the full plot height from the top guide
     * to the baseline, not just the bar's own height, so a tap above a short bar still hits it.
     */
    private void addBarColumnList(int[] osY, int xCoordinat, Axis axis, Integer color)
    {
        Bar column = new Bar();
        Path p = new Path();

        p.addRect(new RectF(xCoordinat, osY[0], xCoordinat + BarColumnWidth, osY[2]), Path.Direction.CW);
        column.setPath(p);

        Region r = new Region(xCoordinat, osY[0], xCoordinat + BarColumnWidth, osY[2]);
        column.setRegion(r);
        column.setColor(color);
        column.setName(axis._xAxis);
        column.setItemId(axis._itemId);
        this._barColumnList.add(column);
    }

    /**
     * Gives every distinct bar column key one slot index, in _indexesMap order, with Y keys before
     * Y2 keys. A key used in several series shares one slot.
     */
    private void calculateBarChartCount()
    {
        // For series S1 with Y bar columns A and B and Y2 bar column C, followed by S2 with Y bar
        // column A, the slots are A=0, B=1, C=2.
        int startPoint = 0;
        this._barPoint.clear();

        for (String barserie : this._indexesMap.keySet())
        {
            LinkedHashMap<String, Pair<ChartData, List<Axis>>> bars = this._seriesDataSetY.get(barserie);
            if (bars != null)
            {
                for (String keyColumn : bars.keySet())
                {
                    ChartPresentationForm chartPresentation = bars.get(keyColumn).first.getChartPresentationForm();
                    if (ChartPresentationForm.Bar.equals(chartPresentation) && !this._barPoint.containsKey(keyColumn))
                    {
                        this._barPoint.put(keyColumn, startPoint);
                        startPoint++;
                    }
                }
            }

            bars = this._seriesDataSetY2.get(barserie);
            if (bars != null)
            {
                for (String keyColumn : bars.keySet())
                {
                    ChartPresentationForm chartPresentation = bars.get(keyColumn).first.getChartPresentationForm();
                    if (ChartPresentationForm.Bar.equals(chartPresentation) && !this._barPoint.containsKey(keyColumn))
                    {
                        this._barPoint.put(keyColumn, startPoint);
                        startPoint++;
                    }
                }
            }
        }
    }

    /**
     * Maps a value to a pixel y: 0 lands on os0, the baseline, and _maxValueY on os0 - os. For os
     * 200, os0 300 and max 100, value 50 gives -50*200/100 + 300 = 200. Negative values fall below
     * the baseline. A comma decimal separator is accepted; text that still fails to parse throws
     * NumberFormatException.
     */
    private int calculateY(String data, int os, int os0, int _maxValueY)
    {
        String yValue = data.replace(',', '.');
        Float val = Float.parseFloat(yValue);

        int y = (int) (-val * os / _maxValueY) + os0;
        return y;
    }

    private void drawBar(Canvas canvas, int[] osY, int maxValueY, int xCoordinat, Axis axis,
            String columnYMapping, Integer chartColor)
    {
        // columnYMapping must have a slot, which setData assigns to every Bar column of a series
        // listed in _indexesMap; otherwise unboxing the missing value throws.
        int point = this._barPoint.get(columnYMapping);
        int size = this._barPoint.size();

        // All slots at a point are centred on xCoordinat. With width 40, three slots and
        // xCoordinat 200, the slots start at 140, so slot 1 spans 180 to 220.
        int startPoint = (int) (xCoordinat - ((BarColumnWidth * size) / 2.0f));
        int column = startPoint + (BarColumnWidth * point);

        Integer color = chartColor;
        // A per-point colour overrides the series colour.
        if (axis._color != null)
        {
            color = axis._color;
        }

        this._barCharPaint.setColor(color);
        Rect rec = new Rect();
        int y = this.calculateY(axis._yAxis, osY[2] - osY[0], osY[2], maxValueY);
        // The rectangle runs from the value's y to the baseline.
        rec.set(column, y, column + BarColumnWidth, osY[2]);
        this.addBarColumnList(osY, column, axis, color);
        canvas.drawRect(rec, this._barCharPaint);
    }

    /**
     * Lays out series left to right in _indexesMap order and draws only the columns whose form
     * matches chartPresentationForm. Keys of _indexesMap missing from internalDataSetY are skipped.
     */
    private void drawChart(Canvas canvas, int xCoordinatLeftPadding, int[] osY, int lineLen,
            ChartPresentationForm chartPresentationForm,
            HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>> internalDataSetY, int maxValueY)
    {
        // skok is the horizontal step between points; xCoordinat walks across the plot and carries
        // over from one series to the next.
        int skok = 0;
        int xCoordinat = 0;
        boolean handleFirstSerieDone = false;
        // The previous series drawn from this data set, used for the separator and for joining
        // lines across series.
        String lastSeries = null;

        for (String serie : this._indexesMap.keySet())
        {
            String groupingName = this._indexesMap.get(serie);
            boolean drawGrouppingValueName = this._groupingEnabled;

            // x labels come only from the first entry of a series, and only if no entry of another
            // form precedes it.
            boolean drawLabel = true;
            int startPoint = 0;
            HashMap<String, Pair<ChartData, List<Axis>>> chartData = internalDataSetY.get(serie);
            if (chartData == null)
                continue;

            for (Map.Entry<String, Pair<ChartData, List<Axis>>> entry : chartData.entrySet())
            {
                ChartData chartDataProperties = entry.getValue().first;

                ChartPresentationForm chartPresentation = chartDataProperties.getChartPresentationForm();
                if (chartPresentation == null || chartPresentation != chartPresentationForm)
                {
                    drawLabel = false;
                    continue;
                }

                List<Axis> set = entry.getValue().second;
                int dataSetSize = set.size();
                this._charPaint.setColor(chartDataProperties.getPrepareColor());

                // In the first series every matching entry recomputes the step and start, so all
                // its entries begin at the same x. With lineLen 600 and _dataSize 5 the step is
                // 100, the start 50, then the step becomes 125, placing points at 50, 175, 300,
                // 425 and 550; with _dataSize 1 the single point sits at 300, the middle.
                if (!handleFirstSerieDone)
                {
                    skok = lineLen / (this._dataSize + 1);
                    xCoordinat = xCoordinatLeftPadding + skok;

                    if (this._dataSize > 1)
                    {
                        xCoordinat = xCoordinatLeftPadding + skok / 2;
                        skok = skok + skok / (this._dataSize - 1);
                    }
                }
                else
                {
                    // In later series the first matching entry starts where the previous series
                    // ended, and later entries rewind to that start, so the entries of one series
                    // share x positions.
                    if (startPoint == 0)
                    {
                        startPoint = xCoordinat;
                    }
                    else
                    {
                        xCoordinat = startPoint;
                    }
                }
                
                int gStart = xCoordinat;

                boolean showDottedVerticalLine = false;
                for (int i = 0; i < dataSetSize; i++)
                {
                    Axis axis = set.get(i);
                    if (drawLabel)
                    {
                        
                        canvas.drawText(axis._xAxis, xCoordinat, osY[2] + (PaddingBottom / 2), this._fontPaint);
                    }                    

                    // Separator between consecutive series
                    if (!showDottedVerticalLine && lastSeries != null)
                    {
                        this._path.reset();
                        // The separator sits half a step before this series' first point, midway
                        // from the previous series' last point.
                        this._path.moveTo(xCoordinat - (skok / 2), osY[0]);
                        this._path.lineTo(xCoordinat - (skok / 2), osY[2]);
                        canvas.drawPath(this._path, this._dottedPaint);
                        showDottedVerticalLine = true;
                    }

                    if (chartPresentation.equals(ChartPresentationForm.Bar))
                    {
                        this.drawBar(canvas, osY, maxValueY, xCoordinat, axis, entry.getKey(),
                                chartDataProperties.getPrepareColor());
                    }
                    else
                    {
                        // The first point of a line joins the last point of the same column key in
                        // the previous series, one step to the left; no join is drawn if that
                        // series lacks the key.
                        if (i == 0)
                        {
                            if (lastSeries != null)
                            {
                                String prevY = this.getLastSeriesYValue(lastSeries, internalDataSetY, entry.getKey());
                                if (prevY != null)
                                {
                                    canvas.drawLine(xCoordinat - skok, this.calculateY(prevY, osY[2] - osY[0], osY[2],
                                            maxValueY), xCoordinat, this.calculateY(set.get(i)._yAxis, osY[2] - osY[0],
                                            osY[2], maxValueY), this._charPaint);
                                }
                            }
                        }

                        // Each point except the last draws the segment to the next one.
                        if (i < dataSetSize - 1)
                        {
                            canvas.drawLine(xCoordinat, this.calculateY(axis._yAxis, osY[2] - osY[0], osY[2], maxValueY),
                                    xCoordinat + skok,
                                    this.calculateY(set.get(i + 1)._yAxis, osY[2] - osY[0], osY[2], maxValueY),
                                    this._charPaint);
                        }
                        
                        // A per-point colour applies only to the marker; the series colour is
                        // restored for the next segment.
                        Integer oldColor = this._charPaint.getColor();
                        if (axis._color != null)
                        {
                            this._charPaint.setColor(axis._color);
                        }
                        
                        canvas.drawCircle(xCoordinat, this.calculateY(axis._yAxis, osY[2] - osY[0], osY[2], maxValueY),
                                Radious, this._charPaint);
                        this._charPaint.setColor(oldColor);
                    }

                    xCoordinat += skok;
                }

                if (this._groupingEnabled)
                    if (drawGrouppingValueName)
                    {
                        // After the loop xCoordinat is one step past the last point, so
                        // subtracting skok centres the group name between the first and last
                        // points. With gStart 50, step 125 and three points, xCoordinat ends at
                        // 425 and the name is drawn at 175.
                        int x = gStart + ((xCoordinat - skok - gStart) / 2);
                        // Group names sit below the x labels, which are drawn half of
                        // PaddingBottom under the baseline.
                        int yGroup = osY[2] + (int) (1.2f * PaddingBottom);
                        canvas.drawText(groupingName, x, yGroup, this._seriesFontPaint);
                        drawGrouppingValueName = false;
                    }

                drawLabel = false;
            }

            // Reached only for series present in this data set; skipped series never become
            // lastSeries.
            handleFirstSerieDone = true;
            lastSeries = serie;
        }
    }

    /**
     * Returns the y text of the last point of column key in the given series, or null when that
     * series has no such column. drawChart passes only a series it already found in
     * internalDataSetY, so the lookup is not null there.
     */
    private String getLastSeriesYValue(String series,
            HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>> internalDataSetY, String key)
    {
        String result = null;
        HashMap<String, Pair<ChartData, List<Axis>>> chartData = internalDataSetY.get(series);

        for (String keyColumn : chartData.keySet())
        {
            if (keyColumn.equals(key))
            {
                List<Axis> set = chartData.get(keyColumn).second;
                result = set.get(set.size() - 1)._yAxis;
                break;
            }
        }

        return result;
    }

    /**
     * Receives the item id of the bar under a tap.
     */
    public interface OnBarClickedListener
    {
        void onClick(int id);
    }
}
