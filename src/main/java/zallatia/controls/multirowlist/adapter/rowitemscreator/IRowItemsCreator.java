/*
 * Common contract of the list builders: append display items, with or without re-sorting the data
 * source, and report a letter-to-position index, which may be null.
 */
package zallatia.controls.multirowlist.adapter.rowitemscreator;

import zallatia.controls.multirowlist.adapter.DisplayItem;

import java.util.LinkedHashMap;
import java.util.List;

public interface IRowItemsCreator
{
    void createItems(List<DisplayItem> displayItems) throws Exception;
    void createItems(List<DisplayItem> displayItems, boolean sortDataSource) throws Exception;
    LinkedHashMap<Character, Integer> getSections();
}
