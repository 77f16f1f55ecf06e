/*
 * Orders columns by ascending ordinal. A null ordinal sorts after any set one, and ties are broken
 * by column id. Each argument must be a Column, or the cast throws.
 */
package zallatia.controls.table.configuration;

import zallatia.common.IColumnInfo;
import zallatia.controls.columns.Column;

import java.util.Comparator;

public class ColumnInfoComparator implements Comparator<IColumnInfo> {

	@Override
	public int compare(IColumnInfo lhs, IColumnInfo rhs) {
		Integer order1 = ((Column)lhs).getOrdinal();
		Integer order2 = ((Column)rhs).getOrdinal();
		
		int result = 0;
		
		if (order1 == null && order2 != null)
			result = 1;
		else if (order2 == null && order1 != null)
			result = -1;
		else if (order1 != null && order1 > order2)
			result = 1;
		else if (order1 != null && order2 > order1)
			result = -1;
		else {
			// Reached when the ordinals are equal or both null. For example, ordinals 3 and 3 with
			// ids 5 and 7 give -1.
			Integer id1 = lhs.getColumnId();
			Integer id2 = rhs.getColumnId();
			
			result = id1.compareTo(id2);
		}
		
		return result;
	}

}
