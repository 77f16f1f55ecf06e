/*
 * Contract for a progress control that takes its maximum, progress, threshold, increment and
 * colour ranges as doubles, plus column info.
 */
package zallatia.controls;

import zallatia.common.IColumnInfo;
import zallatia.controls.wizard.ProgressVisualizationType;

public interface IProgressControl {

	ProgressVisualizationType getProgressVisualizationType();
	void setColumnInfo(IColumnInfo columnInfo);
	void setMax(double maxValue);
	void setProgress(double progress);
	void setThresholdValue(double thresholdValue);
	void setIncrementValue(double incrementValue);
	void setIncrementValueColor(Integer incrementValueColor);
	void setRanges(double[] ranges);
	void setProgressValueToCalculateColor(double calculateColorValue);
	void setBackgroundColor(int baseBackgroundColor);
    /**
     * The five String getters return mapping names for the threshold, increment, colour and
     * background values.
     */
    String getMappingColumnWithThresholdInChart();
    String getMappingColumnWithColorChartIncrement();
	String getMappingOfIncrementColumnsInChart();
	String getProgressValueToCalculateColorColumnMapping();
	String getBackgroundColorValueMapping();

}
