/*
 * Emits one display item per filtered data row, typed 1000 plus the row's value in the
 * layout-level column. Rows with no level are skipped, nothing is produced outside normal
 * presentation, no sorting happens and no section index is built.
 */
package zallatia.controls.multirowlist.adapter.rowitemscreator;

import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.util.LinkedHashMap;
import java.util.List;

public class LeveledView
    implements IRowItemsCreator
{
    private final AdapterParameters _parameters;

    private final boolean _isNormalPresesentation;
    private String _columnLayoutColumnMapping;


    public LeveledView(AdapterParameters parameters, String columnLayoutColumnMapping, boolean isNormalPresesentation)
    {
        _parameters = parameters;
        _isNormalPresesentation = isNormalPresesentation;
        _columnLayoutColumnMapping = columnLayoutColumnMapping;
    }

    public void createItems(List<DisplayItem> displayItems) throws Exception
    {
        createView(displayItems);
    }

    /**
     * The sort flag is ignored; both overloads build the same list.
     */
    public void createItems(List<DisplayItem> displayItems, boolean sortDataSource) throws Exception
    {
        createItems(displayItems);
    }

    /**
     * Returns null because no letter index is built.
     */
    public LinkedHashMap<Character, Integer> getSections()
    {
        return null;
    }

    private void createView(List<DisplayItem> displayItems)
    {
        DataRowCollection collection = _parameters.dataSource.getDataRowCollection();
        if(collection != null)
        {
            int columnLayoutIndex = collection.getColumnIndex(_columnLayoutColumnMapping);
            if(_isNormalPresesentation)
            {
                Iterable<DataRow> iterable = collection.filteredIterator();
                for(DataRow row : iterable)
                {
                    Integer level = row.getValueAsInt(columnLayoutIndex);
                    // Example: level 3 yields type 1003 and keeps 3 as the item's level.
                    if(level != null)
                    {
                        int displayItemType = level + 1000;
                        DisplayItem item = new DisplayItem(displayItemType, level);
                        item.setDataRow(row);
                        displayItems.add(item);
                    }
                }
            }
        }
    }
}
