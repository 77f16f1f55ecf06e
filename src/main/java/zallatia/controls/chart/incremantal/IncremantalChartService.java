/*
 * Turns the rows of a chart's data source into one percentage pie per row and hands them to the
 * IncrementalChart view that the constructor creates. The constructor reads only the first Y-axis
 * column and keeps its format, fixed color and color-column name. loadDataSet then reads from each
 * row an X label, a scaled Y value, and an optional increment, increment color and threshold, and
 * picks a slice color through prepareColor. relayout passes the parent's measured size to the
 * chart, and that is the call that builds the views, so it must follow loadDataSet before new data
 * can appear.
 */
package zallatia.controls.chart.incremantal;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import zallatia.common.CustomColor;
import zallatia.common.RoundUtils;
import zallatia.common.ValueFormatter;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.chart.BaseChartService;
import zallatia.controls.chart.ChartData;
import zallatia.controls.chart.ChartParameter;
import zallatia.controls.chart.IChartService;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncremantalChartService extends BaseChartService implements IChartService
{
    public IncremantalChartService(Context context, ChartParameter chartParameter)
    {
	_chartParameters = chartParameter;
	_incrementalChart = new IncrementalChart(context, _chartParameters);

	_axisXColumn = chartParameter.getAxisXColumnData();
	// Only the first entry of the Y-axis list is used, so any further Y columns have no effect on
	// this chart.
	_axisYColumnData = chartParameter.getAxisYColumnData() != null ? chartParameter.getAxisYColumnData().get(0) : null;
	if (_axisYColumnData != null)
	{
	    ChartData chartData = _axisYColumnData.second;
	    _axisYColumnFormat = chartData.getDataFormat();
	    _chartPresentationColor = chartData.getChartPresentationColor();
	    _chartColumnColorMapping = chartData.getChartColumnColorMapping();
	}
    }

    public ChartParameter getChartParameter()
    {
	return _chartParameters;
    }

    public View getChartView()
    {
	return _incrementalChart;
    }

    /**
     * Maps the Y column name to the color the chart last recorded from a pie click. That color is
     * null until a pie has been clicked, and the map is empty when no Y column is configured.
     */
    public Map<String, Integer> getColumnColors()
    {
	Map<String, Integer> result = new HashMap<String, Integer>();
	if (_axisYColumnData != null)
	    result.put(_axisYColumnData.first, _incrementalChart.getCurrentColor());

	return result;
    }

    public List<Pair<String, Integer>> getLegendData()
    {
	return null;
    }

    public List<DataRow> getSelectedItems()
    {
	return _incrementalChart != null ? _incrementalChart.getSelectedItems() : null;
    }

    public void loadDataSet(ChartParameter chartParameter)
    {
	IDataSource dataSource = chartParameter.getDataSource();
	List<SeriesData> seriesData = new ArrayList<SeriesData>();
	String valueX = null;
	BigDecimal valueY = null;

	if (dataSource != null)
	{
	    DataRowCollection collection = dataSource.getDataRowCollection();
	    if (collection != null)
	    {
		boolean presentDataInContrastToDataSource = _chartParameters.isPresentDataInContrastToDataSource();
		// Only rows that pass the collection's filter are charted.
		List<DataRow> rows = (List<DataRow>) collection.filteredIterator();
		int i = 0;
		int size = rows.size();
		DataRow row;

		for (; i < size; i++)
		{
		    try
		    {

			// In contrast mode the rows are read back to front, so with three rows, i = 0, 1, 2
			// reads rows 2, 1, 0.
			if (presentDataInContrastToDataSource)
			{
			    row = rows.get(size - 1 - i);
			}
			else
			{
			    row = rows.get(i);
			}
			valueX = row.getValueAsString(_axisXColumn.first);
			valueY = row.getValueAsReal(_axisYColumnData.first);
			int color = 0;
			BigDecimal incrementValue = null;
			Integer incrementValueColor = null;
			BigDecimal thresholdValue = null;
			// Rows without an X value produce no pie, so the series can be shorter than the row
			// list.
			if (valueX != null)
			{
			    // A missing Y becomes 0; otherwise it is scaled by 100, so a stored 0.45 becomes
			    // 45, the percentage the pie draws.
			    if (valueY == null)
				valueY = BigDecimal.valueOf(0);
			    else
				valueY = valueY.multiply(BigDecimal.valueOf(100), RoundUtils.RoundMathContext);

			    valueX = ValueFormatter.getStringValue(valueX, _axisXColumn.second);

			    // When a separate progress column is configured, the slice color comes from that
			    // column, scaled the same way, instead of from Y, and the increment value,
			    // increment color and threshold are read. Without that column those three stay
			    // null.
			    if (_axisYColumnData.second.getProgressValueToCalculateColorColumnMapping() != null)
			    {
				BigDecimal valueToCalculateColor = row
					.getValueAsReal(_axisYColumnData.second.getProgressValueToCalculateColorColumnMapping());

				if (_axisYColumnData.second.getMappingOfIncrementColumnsInChart() != null)
				{
				    incrementValue = row
					    .getValueAsReal(_axisYColumnData.second.getMappingOfIncrementColumnsInChart());
				}

				if (_axisYColumnData.second.getMappingColumnWithColorChartIncrement() != null)
				{
				    Integer colorValue = row
					    .getValueAsInt(_axisYColumnData.second.getMappingColumnWithColorChartIncrement());
				    incrementValueColor = CustomColor.addAlpha(colorValue);
				}

				// A per-row color column takes priority, and the fixed increment color is used
				// only when that column is not configured or gives null.
				if (incrementValueColor == null && _axisYColumnData.second.getColorPresentationsIncrementOnChart() != null)
				{
				    incrementValueColor = CustomColor.addAlpha(_axisYColumnData.second.getColorPresentationsIncrementOnChart());
				}

				if (_axisYColumnData.second.getMappingColumnWithThresholdInChart() != null)
				{
				    thresholdValue = row.getValueAsReal(_axisYColumnData.second.getMappingColumnWithThresholdInChart());
				}

				if (valueToCalculateColor == null)
				    valueToCalculateColor = BigDecimal.valueOf(0);
				else
				    valueToCalculateColor = valueToCalculateColor.multiply(BigDecimal.valueOf(100),
					    RoundUtils.RoundMathContext);

				color = prepareColor(row, valueToCalculateColor);
			    }
			    else
				color = prepareColor(row, valueY);

			    SeriesData data = new SeriesData(valueX, valueY, color, row, incrementValue, incrementValueColor, thresholdValue,
				    _axisYColumnFormat);
			    seriesData.add(data);
			}
		    }
		    catch (Exception e)
		    {
			// The first failing row stops the loop, but the pies built from earlier rows are still
			// passed to the chart.
			ExceptionHandler.handleException(e);
			break;
		    }
		}
	    }
	}
	// Runs even with no data source or no rows, so the chart gets an empty list and clears its
	// views on the next rebuild.
	_incrementalChart.setData(seriesData);
    }

    public void relayout(View parentView)
    {
	// Uses the parent's measured size, so this must run after the parent has been measured; a zero
	// width leaves the chart unbuilt.
	int width = parentView.getMeasuredWidth();
	int height = parentView.getMeasuredHeight();

	_incrementalChart.setGeometry(width, height);
	_incrementalChart.invalidate();
    }

    public boolean showLegendMenuItem()
    {
	return false;
    }


    /**
     * Color priority is the row's value in the color-mapping column, then the fixed presentation
     * color, then a band chosen from valueY. The band uses the truncated absolute value capped at
     * 100: 0 gives light grey, 1–33 red, 34–66 yellow and 67–100 green. For example, 32.9
     * truncates to 32 and is red, and 0.5 truncates to 0 and is grey.
     */
    private int prepareColor(DataRow row, BigDecimal valueY)
    {
	Integer color = null;
	if (_chartColumnColorMapping != null)
	    color = row.getValueAsInt(_chartColumnColorMapping);

	if (color == null)
	{
	    if (_chartPresentationColor != null)
		color = _chartPresentationColor;

	    if (color == null)
	    {
		int value = Math.abs(valueY.intValue());
		if (value > 100)
		    value = 100;

		if (value == 0)
		    color = CustomColor.LighGrey;
		else if (value <= 33)
		    color = CustomColor.TargetRed;
		else if (value > 33 && value <= 66)
		    color = CustomColor.TargetYellow;
		else if (value > 66)
		    color = CustomColor.TargetGreen;
	    }
	}

	return color;
    }
    private IncrementalChart _incrementalChart;
    private ChartParameter _chartParameters;
    private Pair<String, String> _axisXColumn;
    private Pair<String, ChartData> _axisYColumnData;
    private String _axisYColumnFormat;
    private Integer _chartPresentationColor;
    private String _chartColumnColorMapping;
}
