/*
 * Adapts a PieChart to the chart-service interface. loadDataSet reads the filtered rows of the
 * data source into one reused CategorySeries, building a (category, color) legend list alongside
 * it. It then asks the chart to refresh. relayout passes the container's measured size to the
 * chart. Selection and current color are read back from the chart, keyed by the name of the first
 * Y column.
 */
package zallatia.controls.chart.piechart;

import android.content.Context;
import android.util.Pair;
import android.view.View;

import zallatia.common.CustomColor;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.chart.BaseChartService;
import zallatia.controls.chart.ChartData;
import zallatia.controls.chart.ChartParameter;
import zallatia.controls.chart.IChartService;
import zallatia.controls.chart.SeriesRenderer;
import zallatia.controls.chart.legend.LegendVizualizationType;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PieChartService extends BaseChartService implements IChartService
{
	private CategorySeries _categorySeries;
	/**
	 * Holds one pair per loaded row, in row order. The same list object is returned by
	 * getLegendData, so callers see it cleared and refilled by later loads.
	 */
	private List<Pair<String, Integer>> _legendData = new ArrayList<Pair<String, Integer>>();
	private ChartParameter _chartParameters;
	private PieChart _pieChart;
	/**
	 * Set by each load that has X and Y columns configured; before that it is null, and
	 * getColumnColors then stores the color under a null key.
	 */
	private String _yAxisColumnName;
	
	public PieChartService(Context context, ChartParameter chartParameters)
	{
		_chartParameters = chartParameters;
		_pieChart = new PieChart(context, _chartParameters);
	}
	
	@Override
	public ChartParameter getChartParameter()
	{
		return _chartParameters;
	}
	
	@Override
	public View getChartView()
	{
		return _pieChart;
	}
	
	@Override
	public Map<String, Integer> getColumnColors()
	{
		Map<String, Integer> result = new HashMap<String, Integer>();
		
		if (_pieChart != null)
		{
			result.put(_yAxisColumnName, _pieChart.getCurrentColor());
		}
		
		return result;
	}

	@Override
	public List<Pair<String, Integer>> getLegendData()
	{
		return _legendData;
	}

	@Override
	public List<DataRow> getSelectedItems()
	{
		return (_pieChart != null ? _pieChart.getSelectedItems() : null);
	}

	@Override
	public void loadDataSet(ChartParameter chartParameter)
	{
		try
		{
			IDataSource dataSourceProvider = chartParameter.getDataSource();

			if (dataSourceProvider != null)
			{
				DataRowCollection dataRowCollection = dataSourceProvider.getDataRowCollection();

				if (dataRowCollection != null)
				{
					List<DataRow> dataRows = (List<DataRow>) dataRowCollection.filteredIterator();

					if (dataRows != null)
					{
						// The series is created and attached to the chart only once; later loads
						// clear it in place, so the chart keeps the same object.
						if (_categorySeries == null)
						{
							_categorySeries = new CategorySeries();

							_pieChart.setSeries(_categorySeries);
						}
						else
						{
							_categorySeries.clear();
							_legendData.clear();
						}

						Pair<String, String> axisXColumnData = chartParameter.getAxisXColumnData();
						List<Pair<String, ChartData>> axisYColumnData = chartParameter.getAxisYColumnData();

						// Only the first Y column is charted. Without X or Y column settings, the
						// series stays empty, but refreshSeries still runs.
						if (axisXColumnData != null && axisYColumnData != null
								&& !axisYColumnData.isEmpty())
						{
							int xIndex = -1;
							int yIndex = -1;
							int cIndex = -1;

							xIndex = dataRowCollection
									.getColumnIndex(axisXColumnData.first);

							Pair<String, ChartData> yColumnData = axisYColumnData.get(0);

							_yAxisColumnName = yColumnData.first;

							yIndex = dataRowCollection.getColumnIndex(_yAxisColumnName);

							ChartData yChartData = yColumnData.second;

							String yColumnColorMapping = yChartData
									.getChartColumnColorMapping();

							_categorySeries
									.setFormat(yChartData.getDataFormat());

							if (yColumnColorMapping != null)
							{
								cIndex = dataRowCollection
										.getColumnIndex(yColumnColorMapping);
							}

							// The loop only runs when both the X and the Y column were found; a
							// missing color column only turns off per-row colors.
							if (yIndex > -1 && xIndex > -1)
							{
								int i = 0;
								for (DataRow dataRow : dataRows)
								{
									String xCategoryName = dataRow.getValueAsString(xIndex);

									BigDecimal value = dataRow.getValueAsReal(yIndex);

									Integer color = null;

									if (cIndex > -1)
									{
										color = dataRow.getValueAsInt(cIndex);
									}

									// Rows with no color column, or with a null color cell, get a
									// palette color by row position; the third row, for example,
									// uses getSeriesColor(2).
									if (color == null)
									{
										color = SeriesRenderer.getSeriesColor(i);
									}

									_categorySeries.add(xCategoryName, value, color, dataRow);

									Pair<String, Integer> pLegendData = new Pair<String, Integer>(
											xCategoryName, color);

									_legendData.add(pLegendData);

									i++;
								}
							}
						}
					}
				}

				// Runs whenever a data source exists, so the chart is refreshed even when the
				// series was only cleared.
				_pieChart.refreshSeries();
			}
		} catch (Exception e)
		{
			// Any failure during loading is passed to ExceptionHandler, which can leave the series
			// and legend partly filled.
			ExceptionHandler.handleException(e);
		}
	}

	@Override
	public void relayout(View container)
	{
		// Uses the container's measured size, so this must run after the container has been
		// measured; before that, both values are 0.
		if (container != null)
		{
			int chartViewWidth = container.getMeasuredWidth();
			int chartViewHeight = container.getMeasuredHeight();

			_pieChart.setGeometry(chartViewWidth, chartViewHeight);

			_pieChart
					.setBackgroundColor(CustomColor.DefaultDialogBackground);
			_pieChart.invalidate();
		}
	}

	@Override
	public boolean showLegendMenuItem()
	{
		// The legend menu item is shown unless a type is set and maps to Hide; no type at all
		// counts as shown.
		Integer legendVisualizationTypeId = _chartParameters
				.getLegendVizualizationType();
		
		return (legendVisualizationTypeId == null || LegendVizualizationType
				.getType(legendVisualizationTypeId) != LegendVizualizationType.Hide);
	}	
}
