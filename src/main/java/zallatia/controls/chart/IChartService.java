/*
 * Contract for a chart implementation: ChartPageView loads data into it from a ChartParameter,
 * places the view it returns and asks whether a legend menu is needed.
 */
package zallatia.controls.chart;

import android.util.Pair;
import android.view.View;

import zallatia.data.DataRow;

import java.util.List;
import java.util.Map;

public interface IChartService {
    public View getChartView();

    public void loadDataSet(ChartParameter chartParameter);

    public ChartParameter getChartParameter();

    boolean showLegendMenuItem();

    List<DataRow> getSelectedItems();

    List<Pair<String, Integer>> getLegendData();

    void relayout(View chart);

    Map<String, Integer> getColumnColors();

}
