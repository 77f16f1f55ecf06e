/*
 * Carries the per-series settings of one chart column: header, data format, color, and several
 * mapping column names. All are fixed at construction except the derived display color.
 * prepareColor computes that color once, from the configured color or else the theme palette, and
 * getPrepareColor returns it afterwards.
 */
package zallatia.controls.chart;

import zallatia.common.ChartPresentationForm;
import zallatia.common.CustomColor;

public class ChartData {
    private final String _header;
    private String _dataFormat;
    private Integer _chartPresentationColor;
    private String _chartColumnColorMapping;
    /**
     * Derived by prepareColor and null until that method runs, since the constructor never sets
     * it.
     */
    private Integer _prepareColor;
    private ChartPresentationForm _chartPresentationForm;
    private String _progressValueToCalculateColorColumnMapping;
    private String _mappingOfIncrementColumnsInChart;
    private String _mappingColumnWithColorChartIncrement;
    private Integer _colorPresentationsIncrementOnChart;
    private String _mappingColumnWithThresholdInChart;

    public ChartData(String header, String dataFormat, Integer chartPresentationColor, String chartColumnColorMapping,
                     ChartPresentationForm chartPresentationForm, String progressValueToCalculateColorColumnMapping,
                     String mappingOfIncrementColumnsInChart, String mappingColumnWithColorChartIncrement,
                     Integer colorPresentationsIncrementOnChart, String mappingColumnWithThresholdInChart) {
        _header = header;
        _dataFormat = dataFormat;
        _chartPresentationColor = chartPresentationColor;
        _chartColumnColorMapping = chartColumnColorMapping;
        _chartPresentationForm = chartPresentationForm;
        _progressValueToCalculateColorColumnMapping = progressValueToCalculateColorColumnMapping;
        _mappingOfIncrementColumnsInChart = mappingOfIncrementColumnsInChart;
        _mappingColumnWithColorChartIncrement = mappingColumnWithColorChartIncrement;
        _colorPresentationsIncrementOnChart = colorPresentationsIncrementOnChart;
        _mappingColumnWithThresholdInChart = mappingColumnWithThresholdInChart;
    }

    public String getChartColumnColorMapping() {
        return _chartColumnColorMapping;
    }

    public Integer getChartPresentationColor() {
        return _chartPresentationColor;
    }

    public ChartPresentationForm getChartPresentationForm() {
        return _chartPresentationForm;
    }

    public Integer getColorPresentationsIncrementOnChart() {
        return _colorPresentationsIncrementOnChart;
    }

    public String getDataFormat() {
        return _dataFormat;
    }

    public String getHeader() {
        return _header;
    }

    public String getMappingColumnWithColorChartIncrement() {
        return _mappingColumnWithColorChartIncrement;
    }

    public String getMappingColumnWithThresholdInChart() {
        return _mappingColumnWithThresholdInChart;
    }

    public String getMappingOfIncrementColumnsInChart() {
        return _mappingOfIncrementColumnsInChart;
    }

    public Integer getPrepareColor() {
        return _prepareColor;
    }

    public String getProgressValueToCalculateColorColumnMapping() {
        return _progressValueToCalculateColorColumnMapping;
    }

    /**
     * Only the first call does any work; once _prepareColor is set, later calls keep it even if
     * seriesIndex differs. The configured presentation color wins, then the palette color for the
     * series index, and the chosen value always goes through CustomColor.addAlpha before being
     * stored.
     */
    public void prepareColor(int seriesIndex) {
        Integer result = _prepareColor;

        if (result == null) {
            result = _chartPresentationColor;
            if (result == null) {
                result = SeriesRenderer.getSeriesColor(seriesIndex);
            }

            _prepareColor = CustomColor.addAlpha(result);
        }
    }
}
