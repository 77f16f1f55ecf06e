/*
 * Presents the concentric-circle drawing of ShielView as a progress control whose state never
 * changes: every numeric setter does nothing, and the three chart mapping getters return null.
 * Only setColumnInfo has an effect, storing the color-value and background mapping strings and
 * applying the background color.
 */
package zallatia.controls.progress;

import android.content.Context;

import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.CustomColor;
import zallatia.common.IColumnInfo;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.IProgressControl;
import zallatia.controls.wizard.ProgressVisualizationType;

public class ProgressShield
        extends ShielView
        implements IProgressControl {

    public ProgressShield(Context context) {
        super(context);
    }

    /**
     * Both mapping strings stay null until setColumnInfo finds the matching attribute.
     */
    private String _backgroundColorValueMapping;
    private String _progressValueToCalculateColorColumnMapping;

    @Override
    public String getBackgroundColorValueMapping() {
        return _backgroundColorValueMapping;
    }

    /**
     * The shield keeps no chart increment, threshold or increment-column mapping, so this and the
     * next two getters always return null.
     */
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

    @Override
    public String getProgressValueToCalculateColorColumnMapping() {
        return _progressValueToCalculateColorColumnMapping;
    }

    @Override
    public ProgressVisualizationType getProgressVisualizationType() {
        return ProgressVisualizationType.Shield;
    }

    /**
     * The only configuring call with an effect; until it runs, both mapping getters return null.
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
     * Null columnInfo or attributes change nothing; each attribute is read only when present, so
     * an absent one keeps the previous value.
     */
    private void loadAttributes(IColumnInfo columnInfo) {
        if (columnInfo != null) {
            ColumnAttributes columnAttributes = columnInfo.getColumnAttributes();
            if (columnAttributes != null) {

                ColumnAttribute attribute = columnAttributes.getAttribute(ColumnAttributeType.ProgressValueToCalculateColorColumnMapping.getValue());
                if (attribute != null) {
                    _progressValueToCalculateColorColumnMapping = attribute.getValue();
                }

                attribute = columnAttributes.getAttribute(ColumnAttributeType.BackgroundColor.getValue());
                if (attribute != null) {
                    // Integer.parseInt throws NumberFormatException for non-numeric text. Zero
                    // goes through unchanged, other values get alpha added before
                    // ShielView.setBackgroundColor, which also recolors the background-painted
                    // rings.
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
        }
    }
}
