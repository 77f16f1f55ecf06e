/*
 * Orders filter items for display by ordinal, where a business item's ordinal is read in hundreds:
 * its value divided by 100 is compared with a column item's plain ordinal, and ties are then
 * broken by item kind.
 */
package zallatia.controls.multirowlist.filter;

import java.util.Comparator;

public class FilterDisplayItemComparator implements Comparator<FilterDisplayItem>
{
	@Override
	public int compare(FilterDisplayItem  first, FilterDisplayItem second)
	{
		int result = 0;

        Integer ordinal0 = first.getOrdinal();
        Integer ordinal1 = second.getOrdinal();

		// Items without an ordinal sort after those with one; two items without one compare as
		// equal.
		if (ordinal0 != null && ordinal1 != null)
		{
            // For example, a business item with 305 and a column item with 3 both give 3; that tie
            // is settled below and puts the column item first.
            Integer primaryOrdinal0 = first.isBusinessFilter() ? ordinal0 / 100 : ordinal0;
            Integer primaryOrdinal1 = second.isBusinessFilter() ? ordinal1 / 100 : ordinal1;

            result = primaryOrdinal0.compareTo(primaryOrdinal1);
            if (result == 0)
            {
                // Two business items with the same hundreds fall back to their full ordinals, so
                // 305 sorts before 310; two column items with equal ordinals stay equal.
                if ( first.isBusinessFilter() && second.isBusinessFilter() )
                {
                    result = ordinal0.compareTo(ordinal1);
                }
                else if ( first.isBusinessFilter() && !second.isBusinessFilter() )
                {
                    result = 1;
                }
                else if ( !first.isBusinessFilter() && second.isBusinessFilter() )
                {
                    result = -1;
                }
            }
		}
		else if (ordinal0 != null)
		{
			result = -1;
		}
		else if (ordinal1 != null)
		{
			result = 1;
		}

		return result;
	}
}
