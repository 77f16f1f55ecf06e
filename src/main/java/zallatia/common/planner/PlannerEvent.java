/*
 * Holds one planner cell event, located by row id and a date used as the column key. It also
 * carries an optional icon id and a current-user visit flag.
 */
package zallatia.common.planner;

import zallatia.common.Date;

public class PlannerEvent {
    private final Integer _rowId;
    private final Date _columnId;
    private Integer _iconId;
    private Integer _isCurrentUserVisit;

    /**
     * Icon id and visit flag stay null with this constructor.
     */
    public PlannerEvent(Integer rowId, Date columnId) {
        _rowId = rowId;
        _columnId = columnId;
    }

    /**
     * Delegates to the two-argument constructor first, so the row and column are set before the
     * optional fields.
     */
    public PlannerEvent(Integer rowId, Date columnId, Integer iconId, Integer isCurrentUserVisit) {
        this(rowId, columnId);
        setIconId(iconId);
        _isCurrentUserVisit = isCurrentUserVisit;
    }

    public Date getColumnId(){
        return _columnId;
    }

    public Integer getIconId() {
        return _iconId;
    }

    public void setIconId(Integer value) {
        _iconId = value;
    }

    public Integer getIsCurrentUserVisit() {
        return _isCurrentUserVisit;
    }

    public void setIsCurrentUserVisit(Integer value) {
        _isCurrentUserVisit = value;
    }

    public Integer getRowId() {
        return _rowId;
    }
}
