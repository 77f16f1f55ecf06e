/*
 * Orders choice rows by display text using the default locale's collator, with null text first,
 * and reverses the order for a descending sort.
 */
package zallatia.controls.choicelist;

import zallatia.common.SortDirection;

import java.text.Collator;
import java.util.Comparator;

public class ChoiceListRowComparator implements Comparator<ChoiceListRow>
{
    final Collator _collator = Collator.getInstance();

    private final SortDirection _direction;

    public ChoiceListRowComparator(final SortDirection direction)
    { 
        this._direction = direction;
        // Primary strength counts only base-letter differences, so "apple" and "Apple" compare
        // equal.
        this._collator.setStrength(Collator.PRIMARY);
    }

    @Override
    public int compare(final ChoiceListRow firstChoiceRow,final ChoiceListRow secondChoiceRow)
    {
        int result = 0;

        String firstRowColumn;
        String secondRowColumn;

        firstRowColumn = firstChoiceRow.getDisplayValue();
        secondRowColumn = secondChoiceRow.getDisplayValue();

        // Two null display values compare equal, and a null sorts before any text.
        if(firstRowColumn != null && secondRowColumn != null)
        {
            result = this._collator.compare(firstRowColumn, secondRowColumn);
        }
        else if(firstRowColumn == null && secondRowColumn != null)
        {
            result = -1;
        }
        else if(firstRowColumn != null)
        {
            result = 1;
        }

        // Negating flips every result, so "a" before "b" becomes "b" before "a" and null text
        // moves to the end.
        if(this._direction == SortDirection.Descending)
        {
            result *= -1;
        }

        return result;
    }
}
