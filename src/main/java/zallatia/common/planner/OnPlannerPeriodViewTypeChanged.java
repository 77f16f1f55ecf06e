/*
 * Callback invoked with the new planner period view type.
 */
package zallatia.common.planner;

public interface OnPlannerPeriodViewTypeChanged {

    void onPeriodViewTypeChanged(int value) throws Exception;
}
