/*
 * Orders display items by their top coordinate beginY. Ascending false makes the multiplier -1,
 * which turns Float.compare's natural order into descending; for example, tops 10 and 40 give -1
 * ascending and 1 descending.
 */
package zallatia.controls.calendar.items;

import java.util.Comparator;

public class DisplayItemByStartComparator implements Comparator<DisplayItem>
{
    private final int _multiplier;

    public DisplayItemByStartComparator(boolean ascending)
    {
        _multiplier = ascending ? 1 : -1;
    }

    @Override
    public int compare(DisplayItem lhs, DisplayItem rhs)
    {
        float lhsBegin = lhs.getBeginY();
        float rhsBegin = rhs.getBeginY();

        return Float.compare(lhsBegin, rhsBegin) * _multiplier;
    }
}
