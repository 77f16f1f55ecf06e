/*
 * Shows one progress value as a two-slice pie: slice 0 holds the progress, slice 1 the remainder
 * up to the maximum, and slice 0's color comes from comparing a value with the range bounds. The
 * constructor creates both slices, so the setters can write to them at once. setColumnInfo reads
 * optional attributes into mapping strings, series colors and format. The numeric setters update
 * the series and redraw through refreshSeries, while setProgressValueToCalculateColor only stores
 * a value for the next setProgress to use.
 */
package zallatia.controls.progress;

import android.content.Context;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.CustomColor;
import zallatia.common.IColumnInfo;
import zallatia.common.RoundUtils;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.IProgressControl;
import zallatia.controls.chart.ChartValuePresentation;
import zallatia.controls.chart.piechart.CategorySeries;
import zallatia.controls.chart.piechart.PieView;
import zallatia.controls.wizard.ProgressVisualizationType;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ProgressPie
        extends PieView
        implements IProgressControl {

    public ProgressPie(Context context) {
        super(context);

        initialize();
    }

    private final double Epsilon = 0.0001f;

    /**
     * Indexed by the slot setProgress picks: lowest red, middle yellow, highest green.
     */
    private final Integer[] _colors = {CustomColor.TargetRed, CustomColor.TargetYellow, CustomColor.TargetGreen};

    private double _max = 100.0;
    private double _progress;
    /**
     * Ascending slot bounds; setProgress never compares against the last entry, so by default only
     * 33 and 66 decide the color.
     */
    private double[] _ranges = {33.0, 66.0, 100.0};
    private String _progressValueToCalculateColorColumnMapping;
    private String _mappingOfIncrementColumnsInChart;
    private String _mappingColumnWithColorChartIncrement;
    private String _mappingColumnWithThresholdInChart;
    private String _backgroundColorValueMapping;

    private Double _progressValueToCalculateColor;

    @Override
    public String getBackgroundColorValueMapping() {
        return _backgroundColorValueMapping;
    }

    @Override
    public String getMappingColumnWithColorChartIncrement() {
        return _mappingColumnWithColorChartIncrement;
    }

    @Override
    public String getMappingColumnWithThresholdInChart() {
        return _mappingColumnWithThresholdInChart;
    }

    @Override
    public String getMappingOfIncrementColumnsInChart() {
        return _mappingOfIncrementColumnsInChart;
    }

    @Override
    public String getProgressValueToCalculateColorColumnMapping() {
        return _progressValueToCalculateColorColumnMapping;
    }

    @Override
    public ProgressVisualizationType getProgressVisualizationType() {
        return ProgressVisualizationType.Pie;
    }

    @Override
    public void setColumnInfo(IColumnInfo columnInfo) {
        loadAttributes(columnInfo);
    }

    @Override
    public void setIncrementValue(double incrementValue) {
        // FLOOR rounds toward negative infinity, so 7.9 becomes 7 and -1.2 becomes -2;
        // setThresholdValue rounds the same way.
        BigDecimal decimalIncrementValue = BigDecimal.valueOf(incrementValue).setScale(0, RoundingMode.FLOOR);

        _series.setIncrementValue(decimalIncrementValue);

        refreshSeries();
    }

    @Override
    public void setIncrementValueColor(Integer incrementValueColor) {
        // A null color leaves the previous increment color in place and skips the redraw.
        if (incrementValueColor != null) {
            _series.setIncrementValueColor(CustomColor.addAlpha(incrementValueColor));

            refreshSeries();
        }
    }

    @Override
    public void setMax(double max) {
        // A zero or negative maximum is ignored. Progress above the new maximum by more than
        // Epsilon is clamped, so progress 150 with max 100 redraws as 100 with an empty remainder.
        // Otherwise setProgress reruns with the same value just to recompute the remainder.
        if (max > 0) {
            _max = max;
            if (_progress - _max > Epsilon) {
                setProgress(_max);
            } else {
                setProgress(_progress);
            }
        }
    }

    @Override
    public void setProgress(double value) {
        int index = _ranges.length - 1;

        _progress = value;

        double valueToCompare;

        // The stored color value replaces the progress only when its mapping attribute was loaded
        // too.
        if (_progressValueToCalculateColorColumnMapping != null && _progressValueToCalculateColor != null) {
            valueToCompare = _progressValueToCalculateColor;
        } else {
            valueToCompare = _progress;
        }

        // Steps down while the value does not exceed the bound below it by Epsilon. With ranges
        // {33, 66, 100}, 80 stays at slot 2, 50 drops to slot 1, and 33 drops to slot 0, so a
        // value exactly on a bound takes the lower color.
        while (index > 0 && (valueToCompare - _ranges[index - 1]) < Epsilon) {
            index--;
        }

        // Both slices are floored to four decimals, and the remainder is taken from the larger of
        // max and progress so it never goes negative. With max 100, progress 40.123456 gives
        // 40.1234 and 59.8766, and progress 120 gives 120 and 0.
        BigDecimal progress = BigDecimal.valueOf(_progress).setScale(4, RoundingMode.FLOOR);
        BigDecimal rest = BigDecimal.valueOf(Math.max(_max, _progress)).subtract(progress, RoundUtils.RoundMathContext);
        rest = rest.setScale(4, RoundingMode.FLOOR);

        _series.setValue(0, progress);
        _series.setColor(0, _colors[index]);
        _series.setValue(1, rest);

        refreshSeries();
    }

    @Override
    public void setProgressValueToCalculateColor(double value) {
        // Scaled by 100 so a fraction meets the ranges on their own scale, e.g. 0.5 is compared as
        // 50; nothing is redrawn here.
        _progressValueToCalculateColor = value * 100;
    }

    @Override
    public void setRanges(double[] ranges) {
        // New bounds change the color only at the next setProgress call.
        _ranges = ranges;
    }

    @Override
    public void setThresholdValue(double thresholdValue) {
        BigDecimal decimalThresholdValue = BigDecimal.valueOf(thresholdValue).setScale(0, RoundingMode.FLOOR);

        _series.setThresholdValue(decimalThresholdValue);

        refreshSeries();
    }

    private void initialize() {
        _chartValuePresentation = ChartValuePresentation.Percent;
        _innerRadiusPercent = 0.75f;
        _drawPercentInner = true;
        _isOnlyOneValue = true;

        // Slice 0 is the progress and slice 1 the remainder; setProgress writes both indexes, so
        // they must exist before its first call.
        _series = new CategorySeries();
        _series.add(null, BigDecimal.ZERO, CustomColor.LighGrey, null);
        _series.add(null, BigDecimal.ZERO, CustomColor.LighGrey, null);
    }

    /**
     * Attributes are optional and applied only when present, so absent ones keep earlier values;
     * the format is set whenever columnInfo is not null, even without attributes.
     */
    private void loadAttributes(IColumnInfo columnInfo) {
        if (columnInfo != null) {
            ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();
            if (columnAttributes != null) {

                ColumnAttribute attribute = columnAttributes.getAttribute(ColumnAttributeType.ProgressValueToCalculateColorColumnMapping.getValue());
                if (attribute != null) {
                    _progressValueToCalculateColorColumnMapping = attribute.getValue();
                }

                attribute = columnAttributes.getAttribute(ColumnAttributeType.MappingOfIncrementColumnsInChart.getValue());
                if (attribute != null) {
                    _mappingOfIncrementColumnsInChart = attribute.getValue();
                }

                attribute = columnAttributes.getAttribute(ColumnAttributeType.MappingColumnWithColorChartIncrement.getValue());
                if (attribute != null) {
                    _mappingColumnWithColorChartIncrement = attribute.getValue();
                }

                attribute = columnAttributes.getAttribute(ColumnAttributeType.ColorPresentationsIncrementOnChart.getValue());
                if (attribute != null && attribute.getValue() != null) {
                    // Integer.parseInt throws NumberFormatException on non-numeric text; this
                    // color reaches the series without refreshSeries, unlike in
                    // setIncrementValueColor.
                    Integer incrementValueColorPresent = Integer.parseInt(attribute.getValue());

                    _series.setIncrementValueColor(CustomColor.addAlpha(incrementValueColorPresent));
                }

                attribute = columnAttributes.getAttribute(ColumnAttributeType.MappingColumnWithThresholdInChart.getValue());
                if (attribute != null) {
                    _mappingColumnWithThresholdInChart = attribute.getValue();
                }

                attribute = columnAttributes.getAttribute(ColumnAttributeType.BackgroundColor.getValue());
                if (attribute != null) {
                    // Zero is passed through as is; any other color first gets alpha added by
                    // CustomColor.addAlpha.
                    Integer color = Integer.parseInt(attribute.getValue());
                    if (color != 0) {
                        color = CustomColor.addAlpha(color);
                    }
                    this.setBackgroundColor(color);
                }

                attribute = columnAttributes.getAttribute(ColumnAttributeType.BackgroundColorValueMapping.getValue());
                if (attribute != null) {
                    _backgroundColorValueMapping = attribute.getValue();
                }
            }

            String format = columnInfo.getFormat();
            _series.setFormat(format);
        }
    }
}
