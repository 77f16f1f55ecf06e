/*
 * Exposes the planner's state: the current period's date range, the view type, user filters keyed
 * by name and then by operation, and the distance range with three circle colours given as integer
 * pairs.
 */
package zallatia.common.planner;

import android.util.Pair;

import zallatia.common.Date;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.entity.EntityData;

import java.util.Map;

public interface IPlannerManagerProperties {

    Date getBeginDateForCurrentPeriod();

    Date getEndDateForCurrentPeriod();

    int getDaysBeforeCount();

    void setPlannerPeriodViewType(int value);

    int getPlannerPeriodViewType();

    void setWeeklyPlannerPeriodViewPresentation(int value);

    Date getBeginDate();

    void setBeginDate(Date value);

    Date getEndDate();

    void setEndDate(Date value);

    Map<String, Map<FilterOperation, FilterValue>> getCurrentPlannerManagerFilters();

    void setCurrentContextData(EntityData contextData);

    boolean hasShowProgress();

    Pair<Integer, Integer> getCloseCircleColor();

    Pair<Integer, Integer> getMediumCircleColor();

    Pair<Integer, Integer> getFarCircleColor();

    Integer getMinDistance();

    Integer getMaxDistance();

    Integer getCurrentDistance();

    /**
     * Declared to throw, so callers must handle a rejected or failing distance change.
     */
    void setCurrentDistance(Integer value) throws Exception;

}
