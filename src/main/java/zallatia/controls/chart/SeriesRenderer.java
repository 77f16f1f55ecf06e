/*
 * Picks a series color from the chart theme's color palette.
 */
package zallatia.controls.chart;

import zallatia.common.theme.ControlStyle;
import zallatia.common.theme.ThemeManager;
import zallatia.common.theme.enums.ControlType;
import zallatia.common.theme.enums.PropertyType;

import java.util.List;

public class SeriesRenderer {
    /**
     * Cycles through the palette by remainder: with five colors, series index 7 gets entry 7 % 5 =
     * 2.
     */
    public static int getSeriesColor(int seriesIndex) {
        ControlStyle controlStyle = ThemeManager.getInstance().getControlStyle(ControlType.Chart, 1);
        List<Integer> colorSeries = (List<Integer>) controlStyle.getProperty(PropertyType.Colors);
        int size = colorSeries.size();
        int index = seriesIndex % size;
        return (int) colorSeries.toArray()[index];
    }
}
