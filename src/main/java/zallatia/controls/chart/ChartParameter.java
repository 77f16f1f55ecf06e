/*
 * Mutable settings shared between a chart page and its chart service. They cover column mappings
 * for the X axis and both Y axes, the data source, style, legend options and layout hints. Setters
 * store values as given, except setColorXYAxes, which passes the color through
 * CustomColor.addAlpha first. ChartPageView reads the axis mappings to decide whether rows can be
 * plotted, and writes the right-side image width after the chart data is loaded.
 */
package zallatia.controls.chart;

import android.util.Pair;

import zallatia.common.CustomColor;
import zallatia.common.theme.ControlStyle;
import zallatia.controls.events.OnSingleClickListener;
import zallatia.datasource.IDataSource;

import java.util.List;

public class ChartParameter {
    /**
     * ChartPageView reads only first, as the name of the column holding each row's X value.
     */
    private Pair<String, String> _axisXColumnData;
    /**
     * Each pair maps a column name to its series settings. A null list makes existXYPair treat
     * that axis as always having a value.
     */
    private List<Pair<String, ChartData>> _axisY2ColumnData;
    private List<Pair<String, ChartData>> _axisYColumnData;
    private Integer _chartDataSegmentWidth;
    private String _chartLegendDescription;
    /**
     * Public and without accessors, so callers read and write it directly.
     */
    public ChartValuePresentation _chartValuePresentation;
    private Integer _colorXYAxes;
    private ControlStyle _controlStyle;
    private IDataSource _dataSource;
    private Float _distinguishedLineValue;
    private String _groupBy;
    private String _inIndexColumnMapping;
    /**
     * Stored as an Integer code; ChartPageView compares it with LegendVizualizationType.OnChart's
     * value when deciding on the legend menu button.
     */
    private Integer _legendVizualizationType;
    public OnSingleClickListener _onChartSeriesClickListener;
    /**
     * Width in scaled pixels taken by the trend icon panel; it stays 0 unless ChartPageView shows
     * an icon.
     */
    private int _rightSideImageWidth;
    private boolean _hideYAxes;
    private boolean _presentDataInContrastToDataSource;
    private boolean _showTabButtons;

    public Pair<String, String> getAxisXColumnData() {
        return _axisXColumnData;
    }

    public void setAxisXColumnData(Pair<String, String> axisXColumnMapping) {
        _axisXColumnData = axisXColumnMapping;
    }

    public List<Pair<String, ChartData>> getAxisY2ColumnData() {
        return _axisY2ColumnData;
    }

    public void setAxisY2ColumnData(List<Pair<String, ChartData>> axisY2ColumnMapping) {
        _axisY2ColumnData = axisY2ColumnMapping;
    }

    public List<Pair<String, ChartData>> getAxisYColumnData() {
        return _axisYColumnData;
    }

    public void setAxisYColumnData(List<Pair<String, ChartData>> axisYColumnMapping) {
        _axisYColumnData = axisYColumnMapping;
    }

    public Integer getChartDataSegmentWidth() {
        return _chartDataSegmentWidth;
    }

    public void setChartDataSegmentWidth(Integer chartDataSegmentWidth) {
        _chartDataSegmentWidth = chartDataSegmentWidth;
    }

    public String getChartLegendDescription() {
        return _chartLegendDescription;
    }

    public void setChartLegendDescription(String chartLegendDescription) {
        _chartLegendDescription = chartLegendDescription;
    }

    public Integer getColorXYAxes() {
        return _colorXYAxes;
    }

    /**
     * Stores the result of CustomColor.addAlpha, so getColorXYAxes can return a value other than
     * the one passed in.
     */
    public void setColorXYAxes(Integer colorXYAxes) {
        _colorXYAxes = CustomColor.addAlpha(colorXYAxes);
    }

    public ControlStyle getControlStyle() {
        return _controlStyle;
    }

    public void setControlStyle(ControlStyle controlStyle) {
        _controlStyle = controlStyle;
    }

    public IDataSource getDataSource() {
        return _dataSource;
    }

    public void setDataSource(IDataSource dataSource) {
        _dataSource = dataSource;
    }

    public Float getDistinguishedLineValue() {
        return _distinguishedLineValue;
    }

    public void setDistinguishedLineValue(Float distinguishedLineValue) {
        _distinguishedLineValue = distinguishedLineValue;
    }

    public String getGroupBy() {
        return _groupBy;
    }

    public void setGroupBy(String groupBy) {
        _groupBy = groupBy;
    }

    public String getInIndexColumnMapping() {
        return _inIndexColumnMapping;
    }

    public void setInIndexColumnMapping(String inIndexColumnMapping) {
        _inIndexColumnMapping = inIndexColumnMapping;
    }

    public Integer getLegendVizualizationType() {
        return _legendVizualizationType;
    }

    public void setLegendVizualizationType(Integer legendVizualizationType) {
        _legendVizualizationType = legendVizualizationType;
    }

    public int getRightSideImageWidth() {
        return _rightSideImageWidth;
    }

    public void setRightSideImageWidth(int rightSideImageWidth) {
        _rightSideImageWidth = rightSideImageWidth;
    }

    public boolean isHideYAxes() {
        return _hideYAxes;
    }

    public void setHideYAxes(boolean hideYAxes) {
        _hideYAxes = hideYAxes;
    }

    public boolean isPresentDataInContrastToDataSource() {
        return _presentDataInContrastToDataSource;
    }

    public void setPresentDataInContrastToDataSource(boolean presentDataInContrastToDataSource) {
        _presentDataInContrastToDataSource = presentDataInContrastToDataSource;
    }

    public boolean isShowTabButtons() {
        return _showTabButtons;
    }

    public void setShowTabButtons(boolean showTabButtons) {
        _showTabButtons = showTabButtons;
    }
}
