/*
 * Lays out one small single-value PieChart per SeriesData in a vertically scrolling grid of
 * horizontal rows. setData only stores the list and marks it changed; nothing is built until
 * setGeometry records a size and calls createView. createView rebuilds every row when the data or
 * the size has changed and the width is positive. Each pie has two slices, the value and its
 * remainder to 100. A click on any pie copies that pie's selected rows and color into this view,
 * then forwards the click to the listener held by the chart parameters.
 */
package zallatia.controls.chart.incremantal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import zallatia.common.CustomColor;
import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.enums.PropertyType;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.Label;
import zallatia.controls.ScrollPanel;
import zallatia.controls.chart.ChartParameter;
import zallatia.controls.chart.piechart.CategorySeries;
import zallatia.controls.chart.piechart.PieChart;
import zallatia.data.DataRow;

import java.math.BigDecimal;
import java.util.List;

public class IncrementalChart extends ScrollPanel
{
    public IncrementalChart(Context context, ChartParameter chartParameters)
    {
	super(context);

	_context = context;
	_chartParameters = chartParameters;

	setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

	setPadding(Padding, 0, Padding, 0);

	setOrientation(LinearLayout.VERTICAL);
    }

    public Integer getCurrentColor()
    {
	return _currentColor;
    }

    public List<DataRow> getSelectedItems()
    {
	return _selectedItems;
    }

    public void setData(List<SeriesData> seriesData)
    {
	_seriesData = seriesData;
	_dataChanged = true;
    }

    public void setGeometry(int width, int height)
    {
	// The new size is compared before the old one is overwritten, so repeated calls with the same
	// size do not force a rebuild.
	_viewChanged = _width != width || _height != height;
	_width = width;
	_height = height;

	// Space for the bottom bar is reserved only when tab buttons are shown.
	_bottomBarContentHeight = _chartParameters.isShowTabButtons() ? BottomBarContentHeight : 0;

	createView();
    }


    /**
     * Picks the column count so that two elements fit across the shorter side, using the display
     * height in place of the view height in landscape. If Padding were 30, a 1080x1920 portrait
     * view gives (1080 - 60) / 2 = 510 and 1080 / 510 = 2 columns, while a 1920-wide landscape
     * view on a 1080-high display gives 1920 / 510 = 3. A non-positive element width returns 1,
     * which also avoids dividing by zero.
     */
    private int calculateCountElementInRow()
    {
	int height = _height;

	Configuration config = getResources().getConfiguration();
	if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	{
	    WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();

	    height = display.getHeight();
	}

	int min = Math.min(_width, height);
	int elementWidth = (min - (Padding * 2)) / 2;
	if (elementWidth <= 0)
	    return 1;

	return _width / elementWidth;
    }

    /**
     * Filler cell with the same weight as a pie cell, so a short last row keeps its pies the same
     * width as in full rows.
     */
    private void createEmptyView(LinearLayout row)
    {
	LinearLayout emptyPanel = new LinearLayout(_context);
	emptyPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	emptyPanel.setPadding(0, 0, 0, Padding * 2);

	row.addView(emptyPanel);
    }

    private void createPie(int index, LinearLayout row, int countElementInRow)
    {
	// Each cell is square and gets an equal share of the width inside the side padding.
	int width = (_width - (Padding * 2)) / countElementInRow;
	int height = width;

	LinearLayout cellPanel = new LinearLayout(_context);
	cellPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1));
	cellPanel.setOrientation(LinearLayout.VERTICAL);
	cellPanel.setPadding(0, 0, 0, Padding * 3);
	cellPanel.setGravity(Gravity.CENTER);

	SeriesData data = _seriesData.get(index);
	Label label = new Label(_context);
	label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	label.setGravity(Gravity.CENTER_HORIZONTAL);
	label.setText(data.getName());
	label.setTextSize(14.7f);
	label.setTypeface(Typeface.BOLD);

	Configuration config = getResources().getConfiguration();
	// In landscape, when the label, padding and pie together would overflow the height left above
	// the bottom bar, the pie is shrunk to that height.
	if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && LabelMinHeight + Padding + height > _height - _bottomBarContentHeight)
	{
	    height = _height - _bottomBarContentHeight;
	    width = height;
	}

	LinearLayout chartLayout = new LinearLayout(_context);
	chartLayout.setLayoutParams(new LinearLayout.LayoutParams(width, width));
	chartLayout.setOrientation(LinearLayout.HORIZONTAL);
	chartLayout.setGravity(Gravity.CENTER);

	cellPanel.addView(chartLayout);
	cellPanel.addView(label);

	PieChart pieChart = new PieChart(_context, this._chartParameters, true);
	pieChart.setOnIncrementalClickedListener(_incrementalClickedListener);
	pieChart.setDrawPercentInner();
	pieChart.setIsOnlyOneValue(true);

	CategorySeries categorySeries = new CategorySeries();
	pieChart.setSeries(categorySeries);

	categorySeries.setFormat(data.getAxisYColumnFormat());

	ControlStyle controlStyle = _chartParameters.getControlStyle();

	// The value is truncated to an int and the grey slice fills the rest up to 100, so 45 draws
	// against 55. A value above 100 draws a full pie with a zero grey slice.
	int value = data.getValue().intValue();

	categorySeries.add(data.getName(), BigDecimal.valueOf(value), data.getColor(), data.getDataRow());
	categorySeries.add("", value <= 100 ? BigDecimal.valueOf(100 - value) : BigDecimal.ZERO, CustomColor.LighGrey, data.getDataRow());
	categorySeries.setIncrementValue(data.getIncrementValue());
	categorySeries.setIncrementValueColor(data.getIncrementValueColor());
	categorySeries.setThresholdValue(data.getThresholdValue());

	pieChart.refreshSeries();
	chartLayout.addView(pieChart);

	row.addView(cellPanel);

	pieChart.setGeometry(width, height, 0.7f);

	pieChart.setBackgroundColor((Integer) controlStyle.getProperty(PropertyType.BackgroundColor));
    }

    private void createView()
    {
	int size = _seriesData.size();
	// The grid is rebuilt only after a size or data change, with a known width. An empty list
	// clears the previous views.
	boolean create = (_viewChanged || _dataChanged) && _width > 0;

	if (create)
	{
	    removeAllViews();

	    int countElementInRow = calculateCountElementInRow();
	    int i = 0;
	    LinearLayout row = null;
	    for (; i < size; i++)
	    {
		// A new row starts every countElementInRow pies, and index 0 always opens one, so row is
		// set before createPie first uses it.
		if (i % countElementInRow == 0)
		{
		    row = new LinearLayout(_context);
		    row.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2));
		    row.setOrientation(LinearLayout.HORIZONTAL);

		    addView(row);
		}

		createPie(i, row, countElementInRow);
	    }

	    // Pads the last row with fillers; for example, 5 pies at 2 per row give rows of 2, 2 and
	    // 1, plus one filler.
	    while (i % countElementInRow != 0)
	    {
		createEmptyView(row);
		++i;
	    }

	    // The flags are cleared only after a rebuild, so a change made while the width is 0 stays
	    // pending until the next setGeometry.
	    _viewChanged = false;
	    _dataChanged = false;
	}
    }
    private final Context _context;
    private List<SeriesData> _seriesData;
    private int _width;
    private int _height;
    private int _bottomBarContentHeight;
    private Integer _currentColor;
    private boolean _dataChanged;
    private boolean _viewChanged;
    private List<DataRow> _selectedItems;
    /**
     * Minimum label height, used only in the landscape fit check.
     */
    private final int LabelMinHeight = DisplayMeasure.getInstance().scalePixelLength(21);
    private final int Padding = DisplayMeasure.getInstance().scalePixelLength(10);
    private int BottomBarContentHeight = DisplayMeasure.getInstance().scalePixelLength(45);
    private ChartParameter _chartParameters;

    /**
     * One listener is shared by every pie, so the stored selection and color always come from the
     * most recently clicked pie.
     */
    private PieChart.OnIncrementalClickedListener _incrementalClickedListener = new PieChart.OnIncrementalClickedListener()
    {
	public void onClick(PieChart view)
	{
	    _selectedItems = view.getSelectedItems();
	    _currentColor = view.getCurrentColor();

	    if (_chartParameters._onChartSeriesClickListener != null)
		_chartParameters._onChartSeriesClickListener.onClick(view);
	}
    };
}
