package zallatia.controls.multirowlist.filter;

import zallatia.common.IColumnInfo;

import java.util.Comparator;

public class ColumnFilterItemComparator implements Comparator<IColumnInfo>
{
    @Override
    public int compare(IColumnInfo first, IColumnInfo second)
    {
        int result = 0;

        Integer filterOrdinal0 = first.getFilterOrdinal();
        Integer filterOrdinal1 = second.getFilterOrdinal();

        // Items without an ordinal sort after those with one; two items without one count as equal,
        // so such items keep their relative place under a stable sort.
        if(filterOrdinal0 != null && filterOrdinal1 != null)
        {
            result = filterOrdinal0.compareTo(filterOrdinal1);
        }
        else if(filterOrdinal0 != null)
        {
            result = -1;
        }
        else if(filterOrdinal1 != null)
        {
            result = 1;
        }

        return result;
    }
}
