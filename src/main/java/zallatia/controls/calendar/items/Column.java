/*
 * Holds the non-overlapping items of one lane inside a Block. add records an item and points the
 * item back at this column. canAdd checks a candidate against each item already held.
 */
package zallatia.controls.calendar.items;

import java.util.ArrayList;
import java.util.List;

public class Column
{
    private final int _id;
    private List<DisplayItem> _items = new ArrayList<>();


    public Column(int id)
    {
        _id = id;
    }

    public void add(DisplayItem item)
    {
        _items.add(item);
        // This back-reference lets an item report its lane through getColumn and getId.
        item.setColumn(this);
    }

    public boolean canAdd(DisplayItem event)
    {
        // return true if given event is not overlapping with current events in this column

        boolean result = true;

        for (DisplayItem current : _items)
        {
            // Once one overlap is found, the remaining items are walked but no longer tested.
            if (result)
            {
                if (current.overlapsWith(event))
                {
                    result = false;
                }
            }
        }

        return result;
    }

    public int getId()
    {
        return _id;
    }

}
