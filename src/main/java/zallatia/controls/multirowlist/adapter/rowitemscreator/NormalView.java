/*
 * Turns the data source's filtered rows into the flat list of DisplayItem entries that the list
 * shows, and records where alphabetical sections start so getSections can build a fast-scroll
 * index. createItems resets the section state and walks the rows once. In row presentation it may
 * add a header row, then one item per row, opening a section whenever the first letter of the
 * group column changes. In other presentations it adds one item per non-index column of every row.
 * Unmapped list buttons are appended last. getSections reads the state left by the latest
 * createItems, and RowItemsFactory.createRowCreator must fill the defined layout levels first for
 * leveled rows to get their own types.
 */
package zallatia.controls.multirowlist.adapter.rowitemscreator;

import zallatia.common.ColumnType;
import zallatia.common.IColumnInfo;
import zallatia.common.component.ComponentPresentationType;
import zallatia.controls.multirowlist.ListButtonRow;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NormalView implements IRowItemsCreator
{
    /**
     * Maps each section character to the displayItems index where it starts; when a character
     * opens a section again, the later index replaces the earlier one.
     */
    private Map<Character, Integer> _sectionIndexes;
    /**
     * Section characters in the order they were opened; a character can appear more than once, for
     * example '?' for each separate run of rows without a group value.
     */
    private ArrayList<Character> _sections;

    private final AdapterParameters _parameters;
    private final boolean _isNormalPresesentation;
    private final List<ListButtonRow> _listButtonRowCollection;
    /**
     * Shared with RowItemsFactory, which refills it in place; the position of a row's level in
     * this list plus 1000 becomes that row's item type.
     */
    private final List<Integer> _definedLayoutLevels;

    private static final List<Character> Sections;

    static
    {
        // Base index, so '#' and every letter from A to Z appear in getSections even when no row
        // opens them.
        Sections = Arrays.asList('#', 'A', 'B', 'C', 'D', 'E', 'F',
                'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q',
                'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z');
    }

    public NormalView(AdapterParameters parameters, boolean isNormalPresesentation, List<ListButtonRow> listButtonRowCollection, List<Integer> definedLayoutLevels)
    {
        _sectionIndexes = new HashMap<>();
        _sections = new ArrayList<>();

        _parameters = parameters;
        _isNormalPresesentation = isNormalPresesentation;
        _listButtonRowCollection = listButtonRowCollection;
        _definedLayoutLevels = definedLayoutLevels;
    }

    @Override
    public void createItems(List<DisplayItem> displayItems) throws Exception
    {
        // Section state is cleared so an earlier build does not leak into the new index;
        // displayItems itself is not cleared, so recorded indexes count from whatever the caller's
        // list already holds.
        _sections.clear();
        _sectionIndexes.clear();

        createNormalView(displayItems);
    }

    @Override
    public void createItems(List<DisplayItem> displayItems, boolean sortDataSource) throws Exception
    {
        // The sort flag is ignored; rows come in the order the filtered iterator yields them.
        createItems(displayItems);
    }

    @Override
    public LinkedHashMap<Character, Integer> getSections()
    {
        LinkedHashMap<Character, Integer> result = new LinkedHashMap<>();

        // Characters outside the base set, such as '?' or an accented capital, are added once
        // each.
        List<Character> tmpList = new ArrayList<Character>(Sections);

        for (Character item : _sections)
        {
            if (!tmpList.contains(item))
                tmpList.add(item);
        }

        // Collections.sort is stable, so characters the comparator calls equal keep their order in
        // tmpList.
        Collections.sort(tmpList, new SectionComparator(_parameters.sortDirection));

        // A character with no section of its own takes the index of the nearest recorded one
        // before it in sort order, or 0 if there is none; ascending with A at 1 and C at 5 gives
        // '#' 0, A 1, B 1, C 5 and D to Z 5.
        int lastIndex = 0;

        for (Character item : tmpList)
        {
            if (_sectionIndexes.containsKey(item))
            {
                lastIndex = _sectionIndexes.get(item);
            }

            result.put(item, lastIndex);
        }

        return result;
    }

    private void createNormalView(List<DisplayItem> displayItems)
    {
        DataRowCollection collection = _parameters.dataSource.getDataRowCollection();

        // With no row collection nothing is added, not even the list buttons.
        if (collection != null)
        {
            String columnLayoutMapping = _parameters.columnLayoutColumnMapping;
            boolean groupBy = _parameters.isGrouping;
            // For choose-from-the-list sort columns, section titles show the full group value
            // instead of its initial.
            boolean groupByDict = _parameters.sortColumnType == ColumnType.ChooseFromTheList;

            Iterable<DataRow> iterable = collection.filteredIterator();

            createStandardView(displayItems, columnLayoutMapping, iterable, groupBy, groupByDict);
        }
    }

    private void createSection(List<DisplayItem> displayItems, String sectionName)
    {
        // Type 5 is the section title item built by this class.
        DisplayItem sectionRow = new DisplayItem(5, 0, sectionName);

        displayItems.add(sectionRow);
    }

    private void createStandardView(List<DisplayItem> displayItems, String columnLayoutMapping, Iterable<DataRow> iterable,
                                    boolean groupBy, boolean groupByDict)
    {
        // Char code 1 is neither '?' nor a letter, so the first row with a group value normally
        // opens a section.
        Character lastChar = 1;
        Character firstChar;
        String lastSection = "";
        String value;
        Integer type;
        String character;
        // Set once a '#' section exists; the '#' index entry is not opened again in this build,
        // even after letter sections.
        boolean wasHash = false;
        // -1 in the defined levels marks the fallback layout; if it is absent this is -1 and rows
        // with unknown levels get type 999.
        int DefaultLayoutLevelIndex = _definedLayoutLevels.indexOf(-1);

        if (_isNormalPresesentation)
        {
            // Header row (type 6) built from column headers: on screen above a multi-row list's
            // rows (a table draws its own), in print mode unless hidden. It uses the first row's
            // table, or a null table when there are no rows.
            if (_parameters.isPrintMode ? !_parameters.hideHeaderInPrintMode
                    : _parameters.componentPresentationTypeId == ComponentPresentationType.MultiRowList.getValue() && iterable.iterator().hasNext())
            {
                List<IColumnInfo> columns = _parameters.columnList;
                Object[] objects = new Object[columns.size()];
                int i = 0;

                for (IColumnInfo column : _parameters.columnList)
                {
                    objects[i] = column.getHeader();

                    i++;
                }

                DataTable dataTable = null;

                if (iterable.iterator().hasNext())
                {
                    DataRow dataRow = iterable.iterator().next();

                    if (dataRow != null)
                    {
                        dataTable = dataRow.getTable();
                    }
                }

                DisplayItem section = new DisplayItem(6, null);

                // Its id is not -1, the adapter's "no row" that a tap writes to the selected and
                // marked ids, so the titles are never painted as the selected or marked row.
                DataRow item = new DataRow(dataTable, objects, -2);

                section.setDataRow(item);

                displayItems.add(section);
            }

            int columnLayoutIdx = -1;
            int groupColumnIdx = -1;

            for (DataRow item : iterable)
            {
                // The layout and group column indexes are looked up from the first row and reused,
                // so every row must share that row's columns.
                if (columnLayoutIdx == -1 && columnLayoutMapping != null)
                    columnLayoutIdx = item.getColumnId(columnLayoutMapping);

                Integer level = item.getValueAsInt(columnLayoutIdx);

                if (level != null)
                {
                    // With defined levels [0, 1, -1], level 1 gives type 1001, and an undefined
                    // level 5 falls back to index 2, giving type 1002.
                    int indexOfLevel = _definedLayoutLevels.indexOf(level);

                    if (indexOfLevel == -1)
                        indexOfLevel = DefaultLayoutLevelIndex;

                    // Leveled rows use item types offset by 1000
                    type = indexOfLevel + 1000;
                }
                else
                    type = 1;

                // Sections are only tracked when a group column is mapped; without one, no section
                // is recorded and getSections maps every character to 0.
                if (_parameters.groupColumnMapping != null)
                {
                    if (groupColumnIdx == -1)
                        groupColumnIdx = item.getColumnId(_parameters.groupColumnMapping);

                    // For values "apple", "Avocado", "7up", "banana", "" with grouping on, no
                    // dictionary column and no header row, the items are title A, apple, Avocado,
                    // title #, 7up, title B, banana, title ?, and the empty row, with A at 0, # at
                    // 3, B at 5 and ? at 7.
                    value = item.getValueAsString(groupColumnIdx);
                    firstChar = null;

                    if (value != null && !value.isEmpty())
                        firstChar = java.lang.Character.toUpperCase(value.charAt(0));

                    if (firstChar == null)
                    {
                        // A run of rows without a value opens '?' once; a later run after other
                        // sections opens it again and adds '?' to _sections a second time.
                        if (!lastChar.equals('?'))
                        {
                            character = "?";
                            lastChar = '?';

                            // Recorded before the title is added, so the index points at the title
                            // when grouping and at the section's first data row otherwise.
                            int index = displayItems.size();

                            _sections.add(lastChar);
                            _sectionIndexes.put(lastChar, index);

                            if (groupBy)
                            {
                                createSection(displayItems, groupByDict ? value : character);
                            }
                        }
                    }
                    else if (!lastChar.equals(firstChar))
                    {
                        // Every non-letter initial shares the single '#' section.
                        if (!Character.isLetter(firstChar))
                        {
                            character = "#";
                            lastChar = '#';

                            if (!wasHash)
                            {
                                int index = displayItems.size();

                                _sections.add(lastChar);
                                _sectionIndexes.put(lastChar, index);

                                if (groupBy)
                                {
                                    createSection(displayItems, groupByDict ? value : character);
                                }

                                if (groupByDict)
                                    lastSection = value;
                            }
                            else
                            {
                                // Later non-letter runs only add titles for new dictionary values
                                // and leave the section index untouched.
                                if (groupByDict && !lastSection.equals(value))
                                {
                                    if (groupBy)
                                        createSection(displayItems, value);

                                    lastSection = value;
                                }
                            }

                            wasHash = true;
                        }
                        else
                        {
                            if (!lastSection.equals(value) || !Character.isLetter(lastChar))
                            {
                                character = firstChar.toString();
                                lastChar = firstChar;

                                int index = displayItems.size();

                                _sections.add(firstChar);
                                _sectionIndexes.put(firstChar, index);

                                if (groupBy)
                                {
                                    createSection(displayItems, groupByDict ? value : character);
                                }

                                lastSection = value;
                            }
                        }
                    }
                    else
                    {
                        // Same initial as the previous row: only a dictionary column can open a
                        // new title, and that title is not indexed, so fast scroll still lands on
                        // the letter's first title.
                        if (groupByDict && !lastSection.equals(value))
                        {
                            if (groupBy)
                                createSection(displayItems, value);

                            lastSection = value;
                        }
                    }
                }

                // type is 1 for a row without a level, or the leveled type computed above.
                DisplayItem section = new DisplayItem(type, level);

                section.setDataRow(item);

                displayItems.add(section);
            }
        }
        else
        {
            // Non-row presentation: each row becomes one item per column not in the index, type 4
            // for progress bars and 3 otherwise, carrying the header and the value; no sections
            // are recorded.
            for (DataRow item : iterable)
            {
                for (IColumnInfo column : _parameters.columnList)
                {
                    if (!column.isInIndex())
                    {
                        String fieldMapping = column.getFieldMapping();
                        Object fieldValue = item.getValueAsObject(fieldMapping);
                        int diplayItemType;

                        switch (column.getColumnType())
                        {
                            case ProgressBar:
                                diplayItemType = 4;
                                break;

                            default:
                                diplayItemType = 3;
                                break;
                        }

                        DisplayItem dataRow = new DisplayItem(diplayItemType, column.getHeader(), fieldValue);

                        displayItems.add(dataRow);
                    }
                }

            }
        }

        if (_parameters.showListButtons)
        {
            for (ListButtonRow button : _listButtonRowCollection)
            {
                String buttonMapping = button.getMapping();
                Integer buttonValue = button.getMappingValue();

                // Only buttons with neither a mapping nor a mapping value are appended here, as
                // type 2 items with no data row, after all row items.
                if ((buttonMapping == null || buttonMapping.isEmpty()) && buttonValue == null)
                {
                    DisplayItem buttonRow = new DisplayItem(2, 0);
                    buttonRow.setDataRow(null);
                    buttonRow.setButton(button);

                    displayItems.add(buttonRow);
                }
            }
        }
    }
}
