/*
 * Presents a SpeedometerView as a progress control: every numeric setter does nothing, and the
 * four mapping getters for chart increment, threshold, increment columns and color value return
 * null. setColumnInfo stores the color selection mapping, the colors list mapping and the
 * background mapping, and applies the background color. getSelectColorColumnMapping and
 * getColorsListColumnMapping expose the first two of these.
 */
package zallatia.controls.progress;

import android.content.Context;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.CustomColor;
import zallatia.common.IColumnInfo;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.IProgressControl;
import zallatia.controls.chart.speedometerchart.SpeedometerView;
import zallatia.controls.wizard.ProgressVisualizationType;

public class ProgressSpeedometer
        extends SpeedometerView
        implements IProgressControl {

    public ProgressSpeedometer(Context context) {
        super(context);
    }

    /**
     * All three mappings stay null until setColumnInfo finds the matching attribute.
     */
    private String _backgroundColorValueMapping;
    private String _colorsListColumnMapping;
    private String _selectColorColumnMapping;

    @Override
    public String getBackgroundColorValueMapping() {
        return _backgroundColorValueMapping;
    }

    /**
     * Value of the ColorsListColumnMapping attribute, or null when it was absent.
     */
    public String getColorsListColumnMapping() {
        return _colorsListColumnMapping;
    }

    @Override
    public String getMappingColumnWithColorChartIncrement() {
        return null;
    }

    @Override
    public String getMappingColumnWithThresholdInChart() {
        return null;
    }

    @Override
    public String getMappingOfIncrementColumnsInChart() {
        return null;
    }

    /**
     * Unlike ProgressShield, the speedometer keeps no color-value mapping, so this is always null.
     */
    @Override
    public String getProgressValueToCalculateColorColumnMapping() {
        return null;
    }

    @Override
    public ProgressVisualizationType getProgressVisualizationType() {
        return ProgressVisualizationType.Speedometer;
    }

    /**
     * Holds the value of the ChartColumnColorMapping attribute, although the getter is named
     * differently, or null when that attribute was absent.
     */
    public String getSelectColorColumnMapping() {
        return _selectColorColumnMapping;
    }

    /**
     * The only setter here with an effect; the others ignore their arguments.
     */
    @Override
    public void setColumnInfo(IColumnInfo columnInfo) {
        loadAttributes(columnInfo);
    }

    @Override
    public void setIncrementValue(double incrementValue) {
        // Brak możliwości ustawienia tej wartości dla tego rodzaju wizualizacji
    }

    @Override
    public void setIncrementValueColor(Integer incrementValueColor) {
        // Brak możliwości ustawienia tej wartości dla tego rodzaju wizualizacji
    }

    @Override
    public void setMax(double max) {
        // Brak możliwości ustawienia tej wartości dla tego rodzaju wizualizacji
    }

    @Override
    public void setProgress(double value) {
        // Brak możliwości ustawienia tej wartości dla tego rodzaju wizualizacji
    }

    @Override
    public void setProgressValueToCalculateColor(double value) {
        // Brak możliwości ustawienia tej wartości dla tego rodzaju wizualizacji
    }

    @Override
    public void setRanges(double[] ranges) {
        // Brak możliwości ustawienia tej wartości dla tego rodzaju wizualizacji
    }

    @Override
    public void setThresholdValue(double thresholdValue) {
        // Brak możliwości ustawienia tej wartości dla tego rodzaju wizualizacji
    }

    /**
     * Null columnInfo or attributes change nothing; an absent attribute keeps the previous value.
     */
    private void loadAttributes(IColumnInfo columnInfo) {
        if (columnInfo != null) {
            ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();
            if (columnAttributes != null) {

                ColumnAttribute attribute = columnAttributes.getAttribute(ColumnAttributeType.ChartColumnColorMapping.getValue());
                if (attribute != null) {
                    _selectColorColumnMapping = attribute.getValue();
                }

                attribute = columnAttributes.getAttribute(ColumnAttributeType.ColorsListColumnMapping.getValue());
                if (attribute != null) {
                    _colorsListColumnMapping = attribute.getValue();
                }

                attribute = columnAttributes.getAttribute(ColumnAttributeType.BackgroundColor.getValue());
                if (attribute != null) {
                    // Integer.parseInt throws NumberFormatException for non-numeric text; zero is
                    // applied unchanged, other colors get alpha added first.
                    Integer color = Integer.parseInt(attribute.getValue());
                    if (color != null) {
                        if (color != 0) {
                            color = CustomColor.addAlpha(color);
                        }
                        this.setBackgroundColor(color);
                    }
                }
                attribute = columnAttributes.getAttribute(ColumnAttributeType.BackgroundColorValueMapping.getValue());
                if (attribute != null) {
                    _backgroundColorValueMapping = attribute.getValue();
                }
            }
        }
    }
}
