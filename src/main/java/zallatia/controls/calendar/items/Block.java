/*
 * Groups display items whose vertical spans collide and lays them out in side-by-side columns.
 * Items are added first. process then gives each item, in list order, to the first column where it
 * overlaps nothing, and creates a new column when none fits. The resulting column count tells how
 * many lanes the block needs. overlapsWith tests an item against the block's combined span, from
 * the smallest top to the largest bottom of its items.
 */
package zallatia.controls.calendar.items;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Block
{

    private final List<Column> _columns = new ArrayList<>();
    private final List<DisplayItem> _items = new ArrayList<>();

    public void addDisplayItem(DisplayItem item)
    {
        _items.add(item);
    }

    public int getColumnCount()
    {
        return _columns.size();
    }

    public Iterator<DisplayItem> itemIterator()
    {
        return _items.iterator();
    }

    public boolean overlapsWith(DisplayItem event)
    {
        // return true if the vertical span of this block overlaps with the given event
        if (_items.isEmpty())
        {
            // An empty block has no span, so it overlaps no item.
            return false;
        }
        else
        {
            float blockTop = getBeginY();
            float blockBottom = getEndY();
            float eventTop = event.getBeginY();
            float eventBottom = event.getEndY();

            // The comparisons are strict, so an item that starts exactly at the block's bottom
            // does not overlap: block 0-10 and item 10-20 give 10 > 10, which is false.
            return blockTop < eventBottom && blockBottom > eventTop;
        }
    }

    public void process()
    {
        // For the first item, findColumnToAdd returns this empty column, so it is used rather than
        // left over as an extra lane.
        Column col = createColumn();
        for (DisplayItem event : _items)
        {
            // With ten items that all overlap each other, every search fails after the first, so
            // ten columns with ids 0 to 9 result.
            col = findColumnToAdd(event);

            if (col == null)
            {
                col = createColumn();
            }

            col.add(event);
        }
    }


    private Column createColumn()
    {
        // A column's id equals its index in _columns, starting at 0.
        int id = _columns.size();

        Column col = new Column(id);

        _columns.add(col);

        return col;
    }

    /**
     * Returns the earliest-created column that accepts the item, or null when every column rejects
     * it.
     */
    private Column findColumnToAdd(DisplayItem event)
    {
        Column result = null;

        for (Column column : _columns)
        {
            if (result == null)
            {
                if (column.canAdd(event))
                {
                    result = column;
                }
            }
        }
        return result;
    }

    private float getBeginY()
    {
        float minBegin = Float.MAX_VALUE;

        for (DisplayItem displayItem : _items)
        {
            float begin = displayItem.getBeginY();

            if (begin < minBegin)
            {
                minBegin = begin;
            }
        }

        return minBegin;
    }

    private float getEndY()
    {
        float maxEnd = Float.MIN_VALUE;

        for (DisplayItem displayItem : _items)
        {
            float end = displayItem.getEndY();

            if (end > maxEnd)
            {
                maxEnd = end;
            }

        }

        return maxEnd;
    }
}
