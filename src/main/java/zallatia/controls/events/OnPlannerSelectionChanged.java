/*
 * Callback given the selected data row and its planner column data when the selection changes.
 */
package zallatia.controls.events;

import zallatia.common.planner.PlannerColumnData;
import zallatia.data.DataRow;

public interface OnPlannerSelectionChanged
{
	void selectionChanged(DataRow p_dataRow, PlannerColumnData p_plannerColumnData) throws Exception;
}
