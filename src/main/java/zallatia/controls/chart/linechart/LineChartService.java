/*
 * Builds a horizontally scrollable line and bar chart from the rows of a chart data source. The
 * constructor copies the column mappings from the ChartParameter, creates the LineChart and
 * decides whether a legend is offered. loadDataSet groups each row's Y values by series and
 * column, scales the two Y maxima, and feeds the chart and the optional left and right axis views.
 * It then picks a per-point width and calls buildView to assemble the layout. relayout must follow
 * loadDataSet, because it sizes the views that buildView placed and scrolls their
 * HorizontalScrollView. Bar clicks map an item id back to a data row, which is kept as the single
 * selected item.
 */
package zallatia.controls.chart.linechart;

import android.content.Context;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import zallatia.common.ChartPresentationForm;
import zallatia.common.ValueFormatter;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.DisplayMeasure;
import zallatia.controls.chart.Axis;
import zallatia.controls.chart.BaseChartService;
import zallatia.controls.chart.ChartData;
import zallatia.controls.chart.ChartParameter;
import zallatia.controls.chart.IChartService;
import zallatia.controls.chart.legend.LegendVizualizationType;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LineChartService extends BaseChartService implements IChartService {

    /**
     * Per-point width applied when more than six points are loaded and neither the parameters nor
     * the bar sizing have set one.
     */
    private final Integer DefaultChartDataSegmentWidth = DisplayMeasure.getInstance().scalePixelLength(100);

    /**
     * Gap added to each point's combined bar width when checking whether all bars fit the window.
     */
    private int BarsPadding = DisplayMeasure.getInstance().scalePixelLength(30);
    private final List<DataRow> _selectedItems = new ArrayList<DataRow>();
    private ChartParameter _chartParameter;
    private Boolean _showLegendMenuItem;

    private Context _context;
    private LineChart _lineChart;

    private Pair<String, String> _axisXColumnMapping;
    private List<Pair<String, ChartData>> _axisYColumnMapping;
    private List<Pair<String, ChartData>> _axisY2ColumnMapping;
    private String _groupByMapping;
    private Float _distinguishedLineValue;
    /**
     * Horizontal pixels given to each data point; null lets the chart take just the window width,
     * see calculateChartWidth.
     */
    private Integer _chartDataSegmentWidth;
    private String _indexColumnMapping;
    /**
     * Set by createIndexes so column positions are resolved once and reused by later loads; the
     * data source must keep the same column layout between loads.
     */
    private boolean _isIndexesCreated;
    private int _valueXColumnIndex;
    private int _groupByMappingColumnIndex;
    private int _indexColumnIndex;
    private LinearLayout _contentLayout;
    private LeftLineChartAxis _leftLineChartAxis;
    private RightLineChartAxis _rightLineChartAxis;
    /**
     * Pixel widths of the side strips; buildView sets them to the 12 px spacer width when the
     * matching axis view was never created.
     */
    private int _leftLineChartAxisWidth;
    private int _rightLineChartAxisWidth;
    private List<Pair<String, Integer>> _legendData;

    /**
     * Rows with a non-null X value counted by the last loadDataSet; it drives the chart width.
     */
    private int _dataCount;

    public LineChartService(Context context, ChartParameter chartParameters) {
        _legendData = new ArrayList<Pair<String, Integer>>();
        _context = context;
        _lineChart = new LineChart(context, chartParameters);
        _lineChart.setOnBarClickedListener(onBarClickedListener);
        _axisXColumnMapping = chartParameters.getAxisXColumnData();
        _axisYColumnMapping = chartParameters.getAxisYColumnData();
        _axisY2ColumnMapping = chartParameters.getAxisY2ColumnData();

        // A configured segment width is scaled like the other pixel lengths; null leaves the
        // sizing to loadDataSet.
        if (chartParameters.getChartDataSegmentWidth() != null)
            _chartDataSegmentWidth = DisplayMeasure.getInstance().scalePixelLength(chartParameters.getChartDataSegmentWidth());
        else
            _chartDataSegmentWidth = null;

        _distinguishedLineValue = chartParameters.getDistinguishedLineValue();
        _groupByMapping = chartParameters.getGroupBy();
        _indexColumnMapping = chartParameters.getInIndexColumnMapping();

        // Must be assigned before initializeLegendData, which reads it through showLegendMenuItem
        // and canShowMenu.
        _chartParameter = chartParameters;
        initializeLegendData();
    }

    @Override
    public ChartParameter getChartParameter() {
        return _chartParameter;
    }

    @Override
    public View getChartView() {
        return _contentLayout;
    }

    /**
     * Keyed by column name, so a column mapped on both axes keeps its Y2 color, which is put last.
     */
    @Override
    public Map<String, Integer> getColumnColors() {
        Map<String, Integer> result = new HashMap<String, Integer>();
        if (_axisYColumnMapping != null)
            for (Pair<String, ChartData> axisY : _axisYColumnMapping)
                result.put(axisY.first, axisY.second.getPrepareColor());

        if (_axisY2ColumnMapping != null)
            for (Pair<String, ChartData> axisY : _axisY2ColumnMapping)
                result.put(axisY.first, axisY.second.getPrepareColor());

        return result;
    }

    @Override
    public List<Pair<String, Integer>> getLegendData() {
        return _legendData;
    }

    @Override
    public List<DataRow> getSelectedItems() {
        return (_lineChart != null) ? _selectedItems : null;
    }

    @Override
    public void loadDataSet(ChartParameter chartParameter) {
        IDataSource dataSource = chartParameter.getDataSource();
        // Series name maps to an insertion-ordered map of Y column name to its ChartData and the
        // points in row order; there is one such map per axis.
        HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>> seriesDataSetY = new HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>>();
        HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>> seriesDataSetY2 = new HashMap<String, LinkedHashMap<String, Pair<ChartData, List<Axis>>>>();
        LinkedHashMap<String, String> indexesMap = new LinkedHashMap<String, String>();
        String axisYColumnsFormat = null;
        String axisY2ColumnsFormat = null;
        // Maxima start at 1, so an empty data set, or one with only zero or negative values, still
        // gives a positive scale.
        double maxValue = 1;
        double maxValue2 = 1;
        // Grouping needs both a group-by column and an index column; either one alone only changes
        // series naming or index text.
        boolean groupingEnabled = _groupByMapping != null && _indexColumnMapping != null;
        _dataCount = 0;

        if (dataSource != null) {
            boolean presentDataInContrastToDataSource = _chartParameter.isPresentDataInContrastToDataSource();

            try {
                DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
                if (dataRowCollection != null) {
                    // Column positions are resolved only on the first load.
                    createIndexes(dataRowCollection);
                    List<DataRow> dataRows = (List<DataRow>) dataRowCollection.filteredIterator();
                    int dataRowCount = dataRows.size();
                    
                    for (int index = 0; index < dataRowCount; index++) {
                        // With presentDataInContrastToDataSource set, rows are walked last to
                        // first, so points enter each series in reverse order.
                        DataRow dataRow = presentDataInContrastToDataSource
                                ? dataRows.get((dataRowCount - 1) - index)
                                : dataRows.get(index);
                        String valueX = dataRow.getValueAsString(_valueXColumnIndex);
                        Integer itemId = dataRow.getItemId();
                        // Rows without an X value add no point to any series and are not counted
                        // in _dataCount.
                        if (valueX != null) {
                            // Without a group-by column, every row falls into one series under
                            // this fixed name.
                            String group = "One Series";
                            if (_groupByMapping != null){
                                group = dataRow.getValueAsString(_groupByMappingColumnIndex);
                            }
                            // The first row of each group fixes its index text; later rows of that
                            // group are not consulted, and a missing value becomes an empty
                            // string.
                            if (_indexColumnMapping != null) {
                                if (!indexesMap.containsKey(group)) {
                                    String indexText = dataRow.getValueAsString(_indexColumnIndex);
                                    indexesMap.put(group, indexText == null ? "" : indexText);
                                }
                            } else{
                                if (!indexesMap.containsKey(group)) {
                                    indexesMap.put(group, "");
                                }
                            }
                            if (_axisYColumnMapping != null){
                                for (Pair<String, ChartData> valY : _axisYColumnMapping) {
                                    BigDecimal valueY = dataRow.getValueAsReal(valY.first);
                                    // A missing Y value is plotted as zero and still takes part in
                                    // the maximum.
                                    if (valueY == null)
                                        valueY = BigDecimal.valueOf(0);

                                    Integer color = null;
                                    ChartData chartData = valY.second;
                                    if (chartData.getChartColumnColorMapping() != null)
                                        color = dataRow.getValueAsInt(chartData.getChartColumnColorMapping());
                                    String x = ValueFormatter.getStringValue(valueX, _axisXColumnMapping.second);
                                    String y = valueY.toPlainString();

                                    // Series and column entries are created on first sight. The
                                    // axis format comes from the first column that creates an
                                    // entry, so later columns with other formats share it.
                                    if (seriesDataSetY.containsKey(group)) {
                                        LinkedHashMap<String, Pair<ChartData, List<Axis>>> dataSetY = seriesDataSetY.get(group);
                                        if (dataSetY.containsKey(valY.first)) {
                                            Pair<ChartData, List<Axis>> pair = dataSetY.get(valY.first);
                                            List<Axis> list = pair.second;
                                            list.add(new Axis(x, y, color, itemId));
                                        } else {
                                            List<Axis> list = new ArrayList<Axis>();
                                            list.add(new Axis(x, y, color, itemId));
                                            dataSetY.put(valY.first, Pair.create(chartData, list));
											if(axisYColumnsFormat == null){
                                               	axisYColumnsFormat = chartData.getDataFormat();
                                            }
										}
                                    } else {
                                        List<Axis> list = new ArrayList<Axis>();
                                        list.add(new Axis(x, y, color, itemId));
                                        LinkedHashMap<String, Pair<ChartData, List<Axis>>> dataSetY = new LinkedHashMap<String, Pair<ChartData, List<Axis>>>();
                                        dataSetY.put(valY.first, Pair.create(chartData, list));
                                        seriesDataSetY.put(group, dataSetY);
										if(axisYColumnsFormat == null){
                                        	axisYColumnsFormat = chartData.getDataFormat();
                                        }
									}
                                    // The maximum only rises, so negative values never shrink the
                                    // scale below its starting value of 1.
                                    maxValue = Math.max(maxValue, valueY.doubleValue());
                                }
                            }

                            // Same grouping as above for the secondary axis, with its own maximum
                            // and its own format.
                            if (_axisY2ColumnMapping != null){
                                for (Pair<String, ChartData> valY : _axisY2ColumnMapping) {
                                    BigDecimal valueY = dataRow.getValueAsReal(valY.first);
                                    if (valueY == null)
                                        valueY = BigDecimal.valueOf(0);

                                    Integer color = null;
                                    ChartData chartData = valY.second;
                                    if (chartData.getChartColumnColorMapping() != null)
                                        color = dataRow.getValueAsInt(chartData.getChartColumnColorMapping());

                                    String x = ValueFormatter.getStringValue(valueX, _axisXColumnMapping.second);
                                    String y = valueY.toPlainString();
									
                                    if (seriesDataSetY2.containsKey(group)) {
                                        LinkedHashMap<String, Pair<ChartData, List<Axis>>> dataSetY = seriesDataSetY2.get(group);
                                        if (dataSetY.containsKey(valY.first)) {
                                            Pair<ChartData, List<Axis>> pair = dataSetY.get(valY.first);
                                            List<Axis> list = pair.second;
                                            list.add(new Axis(x, y, color, itemId));
                                        } else{
                                            List<Axis> list = new ArrayList<Axis>();
                                            list.add(new Axis(x, y, color, itemId));
                                            dataSetY.put(valY.first, Pair.create(chartData, list));
											if(axisY2ColumnsFormat == null){
                                                axisY2ColumnsFormat = chartData.getDataFormat();
                                            }
										}
                                    } else {
                                        List<Axis> list = new ArrayList<Axis>();
                                        list.add(new Axis(x, y, color, itemId));
                                        LinkedHashMap<String, Pair<ChartData, List<Axis>>> dataSetY = new LinkedHashMap<String, Pair<ChartData, List<Axis>>>();
                                        dataSetY.put(valY.first, Pair.create(chartData, list));
                                        seriesDataSetY2.put(group, dataSetY);
										if(axisY2ColumnsFormat == null){
                                            axisY2ColumnsFormat = chartData.getDataFormat();
                                        }
									}
                                    maxValue2 = Math.max(maxValue2, valueY.doubleValue());
                                }
                            }
                            _dataCount++;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure is passed to ExceptionHandler, and the points gathered up to that
                // row are still charted below.
                ExceptionHandler.handleException(e);
            }
        }

        // The distinguished line value raises only the primary maximum, so the line stays inside
        // the left scale.
        if (_distinguishedLineValue != null) {
            maxValue = Math.max(maxValue, _distinguishedLineValue);
        }

        // If the value from round leaves less than 10% headroom above the data maximum, it is
        // stretched by 1.1. For example, if round turned 95 into 100, then 95 * 1.1 = 104.5
        // exceeds 100, so the scale becomes 110; the int casts below drop any fraction.
        double max1 = round(maxValue);
        if (maxValue * 1.1f > max1)
            max1 *= 1.1f;
        maxValue = max1;

        double max2 = round(maxValue2);
        if (maxValue2 * 1.1f > max2)
            max2 *= 1.1f;
        maxValue2 = max2;

        _lineChart.setData(seriesDataSetY, (int)maxValue, seriesDataSetY2, (int)maxValue2, indexesMap);
        _lineChart.setDistinguishedLineValue(_distinguishedLineValue);
        _lineChart.setGroupingEnabled(groupingEnabled);
        _lineChart.setDataSize(_dataCount);

        // An axis view is created only for a non-empty series set, and its strip width is computed
        // from that axis's maximum.
        if (!seriesDataSetY.isEmpty()) {
            _leftLineChartAxis = new LeftLineChartAxis(_context, _chartParameter);
            _leftLineChartAxis.setData((int) maxValue, axisYColumnsFormat, indexesMap);
            _leftLineChartAxis.setGroupingEnabled(groupingEnabled);
            _leftLineChartAxisWidth = _leftLineChartAxis.calculateAxisAreaWidth((int) maxValue);
        }

        if (!seriesDataSetY2.isEmpty()) {
        	_rightLineChartAxis = new RightLineChartAxis(_context, _chartParameter);
            _rightLineChartAxis.setData((int) maxValue2, axisY2ColumnsFormat, indexesMap);
            _rightLineChartAxis.setGroupingEnabled(groupingEnabled);
            _rightLineChartAxisWidth = _rightLineChartAxis.calculateAxisAreaWidth((int) maxValue2);
        }

        // When any column is drawn as bars, the per-point width must hold all bars of a point plus
        // BarsPadding. With a padding of 30, bars of 40 and 20 points, 20 * 70 = 1400; in a 1000
        // px window the segment width becomes at least 1400 / 20 = 70.
        int barsWidth = calculateBarsWidth();
        if (barsWidth > 0) {
            int allBarsWidth = _dataCount * (BarsPadding + barsWidth);
            // On a first load, absent axes still count as width 0 here, because buildView assigns
            // the spacer width only afterwards.
            int width = getChartWindowWidth();
            if (allBarsWidth > width) {
                int sugestedMinChartDataSegmentWidth = allBarsWidth / _dataCount;
                if (_chartDataSegmentWidth != null)
                    _chartDataSegmentWidth = Math.max(_chartDataSegmentWidth, sugestedMinChartDataSegmentWidth);
                else
                    _chartDataSegmentWidth = sugestedMinChartDataSegmentWidth;
            } else if (_chartDataSegmentWidth != null && (BarsPadding + barsWidth) > _chartDataSegmentWidth)
                _chartDataSegmentWidth = BarsPadding + barsWidth;
        }

        // More than six points with no width chosen use the default width and scroll, rather than
        // squeezing into the window.
        if (_dataCount > 6 && _chartDataSegmentWidth == null)
            _chartDataSegmentWidth = DefaultChartDataSegmentWidth;

        // Rebuilds the whole layout, so the view from getChartView must be fetched again after
        // each load.
        buildView();
    }

    @Override
    public void relayout(View parentView) {
        if (parentView != null) {
            // Width repeats buildView's sizing, while height follows the parent's measured height.
            int width = calculateChartWidth();
            int hight = parentView.getMeasuredHeight();
        	_lineChart.setGeometry(width, hight);
        	_lineChart.measure(width, hight);
        	_lineChart.invalidate();
        	
        	if (_leftLineChartAxis != null){
        		_leftLineChartAxis.setGeometry(_leftLineChartAxisWidth, hight);
        		_leftLineChartAxis.invalidate();
        	}

        	if (_rightLineChartAxis != null){
        		// The right axis takes only a height; its width stays the one given by buildView's
        		// layout params.
        		_rightLineChartAxis.setGeometry(hight);
        		_rightLineChartAxis.invalidate();
        	}
        	
        	// The cast relies on buildView having placed the chart inside a HorizontalScrollView.
        	// Scrolling by the full chart width shows its right end, where the last points are
        	// drawn.
        	HorizontalScrollView hSv = (HorizontalScrollView) _lineChart.getParent();
        	hSv.scrollTo(_lineChart.getWidth(), 0);
        }
    }

    @Override
    public boolean showLegendMenuItem() {
        boolean result = false;
        // Without a legend type, no menu item is offered and nothing is cached, so the check runs
        // again on each call.
        if (_chartParameter.getLegendVizualizationType() != null) {
            // The first decision is cached for the lifetime of this service, and later calls
            // return it unchanged.
            if (_showLegendMenuItem == null) {
                switch (LegendVizualizationType.getType(_chartParameter.getLegendVizualizationType())) {
                    case Hide:
                        result = false;
                        break;
                    case OnChart:
                    case OnWindow:
                        result = canShowMenu();
                        break;
                }
                _showLegendMenuItem = result;
            } else
                result = _showLegendMenuItem;
        }
        return result;
    }

    private void buildView() {
        _contentLayout = new LinearLayout(_context);
        _contentLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _contentLayout.setOrientation(LinearLayout.HORIZONTAL);

        // Absent axes are replaced by 12 px spacers from createEmptyView, and their widths are
        // recorded so that getChartWindowWidth subtracts them.
        if (_leftLineChartAxis == null)
	        _leftLineChartAxisWidth = DisplayMeasure.getInstance().scalePixelLength(12);

        if (_rightLineChartAxis == null)
	        _rightLineChartAxisWidth = DisplayMeasure.getInstance().scalePixelLength(12);

        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(_context);
        // Weight 1 lets the scroll view take whatever width the two side strips leave.
        horizontalScrollView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        horizontalScrollView.setHorizontalScrollBarEnabled(false);
        // The chart may be wider than the scroll view, which is what makes it scroll.
        _lineChart.setLayoutParams(new LinearLayout.LayoutParams(calculateChartWidth(), LinearLayout.LayoutParams.MATCH_PARENT));
        horizontalScrollView.addView(_lineChart);
        
        if (_leftLineChartAxis != null){
        	_contentLayout.addView(_leftLineChartAxis, new LinearLayout.LayoutParams(_leftLineChartAxisWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        else{
            _contentLayout.addView(createEmptyView());
        }
        _contentLayout.addView(horizontalScrollView);

        if (_rightLineChartAxis != null){
        	_contentLayout.addView(_rightLineChartAxis, new LinearLayout.LayoutParams(_rightLineChartAxisWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        else{
            _contentLayout.addView(createEmptyView());
        }

    }

    /**
     * Combined width of all bar columns drawn side by side for one point: LineChart.BarColumnWidth
     * times the number of Y and Y2 columns whose form is Bar, so 0 means no bars.
     */
    private int calculateBarsWidth() {
        int count = 0;
        if (_axisYColumnMapping != null)
            for (Pair<String, ChartData> axisY : _axisYColumnMapping)
                if(axisY.second.getChartPresentationForm() != null && axisY.second.getChartPresentationForm().equals(ChartPresentationForm.Bar))
                    count++;
        if (_axisY2ColumnMapping != null)
            for (Pair<String, ChartData> axisY : _axisY2ColumnMapping)
                if(axisY.second.getChartPresentationForm() != null && axisY.second.getChartPresentationForm().equals(ChartPresentationForm.Bar))
                    count++;
        return LineChart.BarColumnWidth * count;
    }

    /**
     * The chart fills the window unless segments times points is wider. For example, 10 points at
     * 100 px give 1000 px, which is kept only if it exceeds the window width.
     */
    private int calculateChartWidth() {
        int width = getChartWindowWidth();
        if (_chartDataSegmentWidth != null) {
            int newWidth = _dataCount * _chartDataSegmentWidth;
            if (newWidth > width) {
                width = newWidth;
            }
        }
        return width;
    }

    private int getChartWindowWidth() {
        WindowManager wm = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Screen width minus both side strips and the right side image width given in the
        // parameters.
        return (display.getWidth() - ((_leftLineChartAxisWidth + _rightLineChartAxisWidth) + _chartParameter.getRightSideImageWidth()));
    }

    /**
     * The legend menu is offered only when there is at least one Y or Y2 column and none of them
     * is drawn as bars coloured per row from a color column.
     */
    private boolean canShowMenu() {
        boolean result = true;
        int count = 0;
        if (_axisYColumnMapping != null)
            for (Pair<String, ChartData> axisY : _axisYColumnMapping) {
                count++;
                if (axisY.second.getChartColumnColorMapping() != null && ChartPresentationForm.Bar.equals(axisY.second.getChartPresentationForm())) {
                    result = false;
                    break;
                }
            }

        // Once a disqualifying Y column is found, the Y2 list is skipped.
        if (result && _axisY2ColumnMapping != null)
            for (Pair<String, ChartData> axisY : _axisY2ColumnMapping) {
                count++;
                if (axisY.second.getChartColumnColorMapping() != null && ChartPresentationForm.Bar.equals(axisY.second.getChartPresentationForm())) {
                    result = false;
                    break;
                }
            }

        if (result && count >= 1)
            result = true;
        else
            result = false;
        return result;
    }

    private LinearLayout createEmptyView() {
        LinearLayout emptyView = new LinearLayout(_context);
        emptyView.setLayoutParams(new LinearLayout.LayoutParams(DisplayMeasure.getInstance().scalePixelLength(12), LinearLayout.LayoutParams.MATCH_PARENT));
        return emptyView;
    }

    /**
     * Searches from the last row back, so with duplicate item ids the last matching row becomes
     * the selection. The previous selection is replaced, never extended, and the chart parameter's
     * listener is told only after the list is updated.
     */
    private final LineChart.OnBarClickedListener onBarClickedListener = new LineChart.OnBarClickedListener() {
        @Override
        public void onClick(int indexId) {
            IDataSource dataSource = _chartParameter.getDataSource();
            if (dataSource != null) {
                DataRowCollection dataRowCollection = dataSource.getDataRowCollection();
                if (dataRowCollection != null) {
                    List<DataRow> dataRows = (List<DataRow>) dataRowCollection.filteredIterator();
                    for (int i = dataRows.size() - 1; i >= 0; i--) {
                        DataRow dataRow = dataRows.get(i);
                        Integer itemId = dataRow.getItemId();
                        if (itemId == indexId) {
                            _selectedItems.clear();
                            _selectedItems.add(dataRow);
                            if (_chartParameter._onChartSeriesClickListener != null)
                                _chartParameter._onChartSeriesClickListener.onClick(_lineChart);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * Column positions come from the first collection seen and are kept for later loads.
     */
    private void createIndexes(DataRowCollection dataRowCollection) {
        if (!_isIndexesCreated) {
            _valueXColumnIndex = dataRowCollection.getColumnIndex(_axisXColumnMapping.first);
            if (_groupByMapping != null)
                _groupByMappingColumnIndex = dataRowCollection.getColumnIndex(_groupByMapping);

            if (_indexColumnMapping != null)
                _indexColumnIndex = dataRowCollection.getColumnIndex(_indexColumnMapping);

            _isIndexesCreated = true;
        }
    }
    
    /**
     * Entries follow Y then Y2 column order, each holding its header and color, and are added only
     * when showLegendMenuItem allows the menu; otherwise the list stays empty.
     */
    private void initializeLegendData() {
        if (showLegendMenuItem()) {
            if (_axisYColumnMapping != null)
                for (Pair<String, ChartData> axisY : _axisYColumnMapping)
                    _legendData.add(Pair.create(axisY.second.getHeader(), axisY.second.getPrepareColor()));

            if (_axisY2ColumnMapping != null)
                for (Pair<String, ChartData> axisY : _axisY2ColumnMapping)
                    _legendData.add(Pair.create(axisY.second.getHeader(), axisY.second.getPrepareColor()));
        }
    }
}
