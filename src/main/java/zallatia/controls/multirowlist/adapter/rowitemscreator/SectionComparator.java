/*
 * Orders section index characters for getSections: '#' and '?' are pinned to the ends, and all
 * other characters are compared by the default locale's Collator.
 */
package zallatia.controls.multirowlist.adapter.rowitemscreator;

import zallatia.common.SortDirection;

import java.text.Collator;
import java.util.Comparator;

public class SectionComparator implements Comparator<Character>
{
    final Collator _collator;
    private SortDirection _sortDirection;

    public SectionComparator(SortDirection sortDirection)
    {
        _collator = Collator.getInstance();
        // Primary strength compares base letters only, ignoring differences of case and accent.
        _collator.setStrength(Collator.PRIMARY);
        _sortDirection = sortDirection;
    }

    @Override
    public int compare(Character first, Character second)
    {
        int result;

        // '#' sorts before, and '?' after, every other character.
        if (first.equals(second))
        {
            result = 0;
        }
        else if (first.equals('#') || second.equals('?'))
        {
            result = -1;
        }
        else if (first.equals('?') || second.equals('#'))
        {
            result = 1;
        }
        else
        {
            result = _collator.compare(first.toString(), second.toString());
        }

        // Any direction other than Ascending reverses every result, so descending order puts '?'
        // first and '#' last.
        if (_sortDirection != SortDirection.Ascending)
            result = -result;

        return result;
    }
}
