/*
 * Groups the planner events of one column, together with its column info and index, keyed by
 * integer position in a SparseArray.
 */
package zallatia.common.planner;

import android.util.SparseArray;

import zallatia.common.IColumnInfo;

public class PlannerColumnData {

    private final IColumnInfo _columnInfo;
    private final SparseArray<PlannerEvent> _events = new SparseArray<PlannerEvent>();
    private final int _columnIndex;

    public PlannerColumnData(IColumnInfo column, int columnIndex){
        _columnInfo = column;
        _columnIndex = columnIndex;
    }

    /**
     * SparseArray.append is fastest when positions arrive in increasing order; a null position
     * throws NullPointerException on unboxing.
     */
    public void addEvent(Integer position, PlannerEvent properties){
             _events.append(position, properties);
    }

    public int getColumnIndex() {
        return _columnIndex;
    }

    public IColumnInfo getColumnInfo() {
        return _columnInfo;
    }

    /**
     * Returns the internal array itself, so changes made by callers affect this column.
     */
    public SparseArray<PlannerEvent> getEvents() {
        return _events;
    }
}
