/*
 * Turns the data source's filtered rows into a flat list of display items split into sections by a
 * group column and, optionally, an outer over-group column. createItems first sorts the data
 * source by those columns. createGroupedView then walks the rows once, asking createSectionRow for
 * an over-group header (type 7) and a group header (type 0) whenever a value changes. It then adds
 * either one item per row or one item per shown column. Rows flagged as technical produce no data
 * item; their matching buttons wait in a pending list that is flushed before the next header or at
 * the end, optionally right after the most recent group header.
 */
package zallatia.controls.multirowlist.adapter.rowitemscreator;

import zallatia.common.ElementDescription;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.SortManager;
import zallatia.common.SortSpecification;
import zallatia.controls.multirowlist.ListButtonRow;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;

public class GroupedView
    implements IRowItemsCreator
{
    /**
     * Column whose change of value starts a new group header; it is read as a string from each
     * row.
     */
    private final String _groupBy;

    private final AdapterParameters _parameters;

    /**
     * When true, each row becomes one item typed by its layout level; when false, each row is
     * expanded into one item per column that is not in the index.
     */
    private boolean _isNormalPresesentation;
    /**
     * Buttons matched against technical rows; a button is emitted for a row when the row's value
     * in the button's mapping column equals the button's mapping value.
     */
    private final List<ListButtonRow> _listButtonRowCollection;
    /**
     * Layout levels in a fixed order; a level's position in this list, plus 1000, becomes the
     * display item type.
     */
    private List<Integer> _definedLayoutLevels;
    /**
     * Optional outer grouping column; when set, over-group headers are emitted around the group
     * headers.
     */
    private final String _overGroupBy;


    public GroupedView(String groupBy, AdapterParameters parameters, boolean isNormalPresesentation, List<ListButtonRow> listButtonRowCollection, List<Integer> definedLayoutLevels, String overGroupBy)
    {
        _groupBy = groupBy;
        _parameters = parameters;
        _isNormalPresesentation = isNormalPresesentation;
        _listButtonRowCollection = listButtonRowCollection;
        _definedLayoutLevels = definedLayoutLevels;
        _overGroupBy = overGroupBy;
    }

    /**
     * Sorts by the over-group column and then the group column, both in the same direction, so
     * equal values sit together. Section rows are only emitted when the value changes, so unsorted
     * data would repeat sections.
     */
    public void createItems(List<DisplayItem> displayItems) throws Exception
    {
        List<String> mappingList = new ArrayList<String>();
        if(_overGroupBy != null && !_overGroupBy.isEmpty())
            mappingList.add(_overGroupBy);
        mappingList.add(_groupBy);

        sortDataSourceByGroupColumn(mappingList, _parameters.sortDirection);
        createGroupedView(_groupBy, _overGroupBy, displayItems);
    }

    /**
     * Passing false keeps the data source's current order, so headers repeat if equal group values
     * are not already adjacent.
     */
    public void createItems(List<DisplayItem> displayItems, boolean sortDataSource) throws Exception
    {
        if(sortDataSource)
            createItems(displayItems);
        else
            createGroupedView(_groupBy, _overGroupBy, displayItems);
    }

    /**
     * No section index is built for grouped data; this returns null instead of a map.
     */
    public LinkedHashMap<Character, Integer> getSections()
    {
        return null;
    }

    /**
     * Moves the pending button rows into displayItems, at index when it is not -1 and at the end
     * otherwise. It then empties the pending list so the rows are not added twice. An empty list
     * changes nothing.
     */
    private void addTechnicalRows(List<DisplayItem> technicalRow, List<DisplayItem> displayItems, int index)
    {
        if(!technicalRow.isEmpty())
        {
            if(index != -1)
            {
                displayItems.addAll(index, technicalRow);
            }else
            {
                displayItems.addAll(technicalRow);
            }

            technicalRow.clear();
        }
    }

    private void createGroupedView(String mapping, String overGroupByMapping, List<DisplayItem> displayItems)
    {
        String lastSection = null, lastOverSection = null;
        DisplayItem lastRow = null;
        // Technical-row detection is on only when the parameters name a technical column.
        boolean hasTechnicalColumns = _parameters.technicalRowMapping != null;
        String columnLayoutMapping = _parameters.columnLayoutColumnMapping;
        DataRowCollection collection = _parameters.dataSource.getDataRowCollection();

        if(collection != null)
        {
            List<DisplayItem> technicalRow = new ArrayList<DisplayItem>();
            Iterable<DataRow> iterable = collection.filteredIterator();
            int technicalRowColumnIndex = collection.getColumnIndex(_parameters.technicalRowMapping);
            int columnLayoutColumnIndex = collection.getColumnIndex(columnLayoutMapping);

            for(DataRow item : iterable)
            {
                boolean isTechnicalRow = false;

                // A row counts as technical only when its technical column holds exactly 1; null
                // or any other value means an ordinary row.
                if(hasTechnicalColumns)
                    isTechnicalRow = Integer.valueOf(1).equals(item.getValueAsInt(technicalRowColumnIndex));

                // Over-group headers use type 7, so pending buttons flushed at their change always
                // go to the end of the list. When the over-group value changes, lastSection is
                // cleared so the inner group header repeats under the new outer header even if its
                // value equals the previous one.
                if(overGroupByMapping != null)
                {
                    String overSection = createSectionRow(lastOverSection, overGroupByMapping, technicalRow, item, lastRow, displayItems, 7);
                    if(overSection != null && !overSection.equals(lastOverSection))
                        lastSection = null;
                    lastOverSection = overSection;
                }

                // Headers are created before the technical check, so a technical row can also open
                // a new section.
                lastSection = createSectionRow(lastSection, mapping, technicalRow, item, lastRow, displayItems, 0);

                if(!isTechnicalRow)
                {
                    if(_isNormalPresesentation)
                    {
                        // Example with defined levels [2, -1, 5]: level 5 gives type 1002, an
                        // unknown level 7 takes the -1 slot and gives 1001, and a null level gives
                        // type 1.
                        Integer level = item.getValueAsInt(columnLayoutColumnIndex);
                        Integer type;
                        // Unknown layout levels fall back to the layout defined for -1
                        if(level != null)
                            type = (_definedLayoutLevels.contains(level) ? _definedLayoutLevels.indexOf(level) : _definedLayoutLevels.indexOf(-1)) + 1000;
                        else
                            type = 1;

                        DisplayItem dataRow = new DisplayItem(type, level);
                        dataRow.setDataRow(item);
                        displayItems.add(dataRow);
                        // Remembered so that the next header can hide this row's divider.
                        lastRow = dataRow;
                    }else
                    {
                        for(IColumnInfo column : _parameters.columnList)
                        {
                            // Columns marked as in the index are skipped; each other column
                            // becomes its own item holding its header and this row's value.
                            if(!column.isInIndex())
                            {
                                Object value = item.getValueAsObject(column.getFieldMapping());
                                int diplayItemType;

                                // Progress bar columns use type 4; every other column type uses 3.
                                switch (column.getColumnType())
                                {
                                    case ProgressBar:
                                        diplayItemType = 4;
                                        break;
                                    default:
                                        diplayItemType = 3;
                                        break;
                                }
                                DisplayItem dataRow = new DisplayItem(diplayItemType, column.getHeader(), value);
                                displayItems.add(dataRow);
                                lastRow = dataRow;
                            }
                        }
                    }
                }else
                {
                    // Matching buttons wait in technicalRow until the next header or the end of
                    // the data.
                    findTechnicalButtonRows(technicalRow, item);
                }
            }

            // Leftover buttons of the final section are flushed last; with
            // showListButtonsOnTheSectionTop they go right after the last group header instead of
            // at the end.
            int index = -1;
            if(_parameters.showListButtonsOnTheSectionTop)
                index = findLastSectionBeginIndex(displayItems);

            addTechnicalRows(technicalRow, displayItems, index);
        }
    }

    /**
     * Emits a header of the given type when the row's value is non-null and differs from
     * lastSection, and returns the value to compare against next time. A null value never opens a
     * header and keeps the previous lastSection. Before the header, pending buttons are flushed,
     * placed after the previous group header only for type 0 with showListButtonsOnTheSectionTop.
     * The row before the header also gets its divider hidden.
     */
    private String createSectionRow(String lastSection, String mapping, List<DisplayItem> technicalRow, DataRow item, DisplayItem lastRow, List<DisplayItem> displayItems, int displayItemType)
    {
        String value = item.getValueAsString(mapping);

        if(value != null && !value.equals(lastSection))
        {
            int index = -1;

            if(_parameters.showListButtonsOnTheSectionTop && displayItemType == 0)
                index = findLastSectionBeginIndex(displayItems);

            addTechnicalRows(technicalRow, displayItems, index);
            DisplayItem sectionRow = new DisplayItem(displayItemType, 0);
            sectionRow.setDataRow(item);
            displayItems.add(sectionRow);

            if(lastRow != null)
                lastRow.setHideDivider(true);

            lastSection = value;
        }
        return lastSection;
    }

    /**
     * Returns the position just after the last type 0 item, or -1 when there is none. Example: a
     * header at position 4 is returned by previous(), previousIndex() is then 3, and 3 + 2 gives
     * 5.
     */
    private int findLastSectionBeginIndex(List<DisplayItem> displayItems)
    {
        int index = -1;
        DisplayItem displayItem;
        ListIterator<DisplayItem> displayItemListIterator = displayItems.listIterator(displayItems.size());

        // Walk backwards to the most recent section row
        while(index == -1 && displayItemListIterator.hasPrevious())
        {
            displayItem = displayItemListIterator.previous();

            if(displayItem.getDisplayItemType() == 0)
                index = displayItemListIterator.previousIndex() + 2;
        }
        return index;
    }

    /**
     * Checks the row against every button, so one row can yield several type 2 button items, each
     * holding the row and its button.
     */
    private void findTechnicalButtonRows(List<DisplayItem> technicalRow, DataRow item)
    {
        Integer buttonValue, rowValue;
        String buttonMapping;

        for(ListButtonRow button : _listButtonRowCollection)
        {
            buttonMapping = button.getMapping();
            buttonValue = button.getMappingValue();

            rowValue = item.getValueAsInt(buttonMapping);
            if(rowValue != null && rowValue == buttonValue.intValue())
            {
                DisplayItem buttonRow = new DisplayItem(2, 0);
                buttonRow.setDataRow(item);
                buttonRow.setButton(button);
                technicalRow.add(buttonRow);
            }
        }
    }

    /**
     * A null direction means ascending. Sort specifications are added in list order, over-group
     * column first when present.
     */
    private void sortDataSourceByGroupColumn(List<String> mappingList, SortDirection direction) throws Exception
    {
        if(direction == null)
            direction = SortDirection.Ascending;

        SortManager sortManager = new SortManager();
        for(String mapping : mappingList)
        {
            ElementDescription element = new ElementDescription(mapping);
            SortSpecification specification = new SortSpecification(element, direction);
            sortManager.add(specification);
        }
        // Sorts the data source held in _parameters itself, which createGroupedView then reads
        // through getDataRowCollection.
        _parameters.dataSource.sort(sortManager);
    }
}
