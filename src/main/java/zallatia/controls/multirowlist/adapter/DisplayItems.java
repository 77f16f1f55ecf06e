/*
 * An ArrayList of display items that also keeps a map from item id to data row, kept in step by
 * the overridden add and clear.
 */
package zallatia.controls.multirowlist.adapter;

import zallatia.data.DataRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DisplayItems extends ArrayList<DisplayItem>
{
    private Map<Integer, DataRow> _dataRowMap = new HashMap<Integer, DataRow>();

    @Override
    public boolean add(DisplayItem object)
    {
        boolean result = super.add(object);

        int displayItemItemTypeId = object.getDisplayItemType();

        // Each other kind is keyed by getItemId, so every section and every row-less item shares
        // key -1, each overwriting the previous entry; for any duplicate id the last add wins.
        if (displayItemItemTypeId != DisplayItemType.Fake && displayItemItemTypeId != DisplayItemType.Summary)
        {
            DataRow row = object.getDataRow();
            Integer id = object.getItemId();

            _dataRowMap.put(id, row);
        }

        return result;
    }

    @Override
    public void clear()
    {
        super.clear();

        _dataRowMap.clear();
    }

    public DataRow getDataRowByItemId(Integer displayItemId)
    {
        return _dataRowMap.get(displayItemId);
    }
}
