/*
 * Holds a table name and an ordered list of column descriptions.
 */
package zallatia.data;

import java.util.ArrayList;
import java.util.List;

public class TableInfo {

    /**
     * Columns keep the order in which add was called. getColumnInfo reads by that position and
     * throws IndexOutOfBoundsException outside 0 to size() - 1.
     */
    private final List<ColumnInfo> _columnList = new ArrayList<ColumnInfo>();
    private String _name;

    public TableInfo(String name){

        _name = name;
    }

    public final void add(ColumnInfo columnInfo){

        _columnList.add(columnInfo);
    }

    public final ColumnInfo getColumnInfo(int index){

        return _columnList.get(index);
    }

    public final String getName() {

        return _name;
    }

    public final void setName(String name) {

        _name = name;
    }

    public final int size(){

        return _columnList.size();
    }
}
