/*
 * Orders all-day events by their inclusive span end - begin + 1, shortest first; for example,
 * begin 2 and end 4 give 3, which sorts before a span of 5.
 */
package zallatia.controls.calendar.items;

import java.util.Comparator;

public class AllDayEventComparator implements Comparator<AllDayEvent>
{
    @Override
    public int compare(AllDayEvent lhs, AllDayEvent rhs)
    {
        int lLength = lhs.getEnd() - lhs.getBegin() + 1;
        int rLength = rhs.getEnd() - rhs.getBegin() + 1;
        return lLength > rLength ? 1 : lLength < rLength ? -1 : 0;
    }
}
