/*
 * Tells the planner whether zooming is allowed for the current view.
 */
package zallatia.controls.planner;

public interface IZoomEnabled
    {
    boolean isZoomEnabled(boolean isCurrentMonthlyView);
    }
