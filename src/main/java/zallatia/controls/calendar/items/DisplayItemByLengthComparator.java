/*
 * Orders display items by vertical height, endY minus beginY. Ascending false flips the sign of
 * Float.compare to give descending order; for example, heights 30 and 50 give -1 ascending and 1
 * descending.
 */
package zallatia.controls.calendar.items;

import java.util.Comparator;

public class DisplayItemByLengthComparator implements Comparator<DisplayItem>
{
    private final int _multiplier;

    public DisplayItemByLengthComparator(boolean ascending)
    {
        _multiplier = ascending ? 1 : -1;
    }

    @Override
    public int compare(DisplayItem lhs, DisplayItem rhs)
    {
        float lLength = lhs.getEndY() - lhs.getBeginY();
        float rLength = rhs.getEndY() - rhs.getBeginY();

        return Float.compare(lLength, rLength) * _multiplier;
    }
}
