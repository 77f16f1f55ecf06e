/*
 * Lays out rows that form a tree, given by a level column and a parent-key column, as a flat list
 * of display items in depth-first order. createItems clears the recorded sections, optionally
 * sorts by the group-by column and calls createHierarchicalShitView. That method buckets the
 * filtered rows by level, inserts each level's rows under their parents, then walks the result
 * emitting letter headers, optional group-by headers, data rows typed level + 1000 and technical
 * button rows. The position of each letter header is stored in _sections and _sectionIndexes,
 * which getSections turns into a full alphabetical index, so that index reflects the last
 * createItems call.
 */
package zallatia.controls.multirowlist.adapter.rowitemscreator;

import zallatia.common.ColumnType;
import zallatia.common.ElementDescription;
import zallatia.common.SortDirection;
import zallatia.common.SortManager;
import zallatia.common.SortSpecification;
import zallatia.controls.multirowlist.ListButtonRow;
import zallatia.controls.multirowlist.adapter.AdapterParameters;
import zallatia.controls.multirowlist.adapter.DisplayItem;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HierarchicalView
    implements IRowItemsCreator
{
    /**
     * Level value of top-level rows; only these rows seed the ordered list and only they get
     * letter headers.
     */
    private final static int MasterLevel = 0;
    /**
     * Default index entries, '#' followed by A to Z, always present in getSections even when no
     * row uses them.
     */
    private final static List<Character> Sections = Arrays.asList('#', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z');

    /**
     * Position in displayItems of each recorded section letter; a repeated letter keeps its latest
     * position.
     */
    private Map<Character, Integer> _sectionIndexes = new HashMap<>();
    /**
     * Section letters in the order they were met, possibly repeated, and possibly '?' or letters
     * outside A to Z.
     */
    private ArrayList<Character> _sections = new ArrayList<>();
    private final AdapterParameters _parameters;

    private final String _groupingLevelMapping;
    private final String _groupingParentMapping;
    /**
     * When false, createHierarchicalShitView adds nothing to displayItems.
     */
    private final boolean _isNormalPresesentation;
    private final List<ListButtonRow> _listButtonRowCollection;


    public HierarchicalView(AdapterParameters parameters, String groupingLevelMapping, String groupingParentMapping, boolean isNormalPresesentation, List<ListButtonRow> listButtonRowCollection)
    {
        _parameters = parameters;
        _groupingLevelMapping = groupingLevelMapping;
        _groupingParentMapping = groupingParentMapping;
        _isNormalPresesentation = isNormalPresesentation;
        _listButtonRowCollection = listButtonRowCollection;
    }

    public void createItems(List<DisplayItem> displayItems) throws Exception
    {
        // Clearing first keeps an earlier build's letters out of getSections.
        _sections.clear();
        _sectionIndexes.clear();

        // The sort is only by the group-by column; the tree order itself comes from the parent
        // links, not from the sort.
        if(_parameters.groupBy != null)
            sortDataSourceByGroupColumn(_parameters.groupBy);

        createHierarchicalShitView(displayItems);
    }

    public void createItems(List<DisplayItem> displayItems, boolean sortDataSource) throws Exception
    {
        if(sortDataSource)
            createItems(displayItems);
        else
        {
            _sections.clear();
            _sectionIndexes.clear();

            createHierarchicalShitView(displayItems);
        }
    }

    /**
     * Merges the default letters with any extra recorded ones and orders them with
     * SectionComparator for the current sort direction. Each letter then maps to the position of
     * the last recorded letter at or before it in that order, or 0 before any. Example, with the
     * order #, A, B, C and A recorded at 0 and C at 5: '#', A and B map to 0, and C and every
     * later letter map to 5.
     */
    public LinkedHashMap<Character, Integer> getSections()
    {
        LinkedHashMap<Character, Integer> result = new LinkedHashMap<>();
        ArrayList<Character> tmpList = new ArrayList<Character>(Sections);
        for(Character item : _sections)
        {
            // The contains check keeps a repeated recorded letter from appearing twice.
            if(!tmpList.contains(item))
                tmpList.add(item);
        }
        Collections.sort(tmpList, new SectionComparator(_parameters.sortDirection));

        Integer lastIndex = 0;
        for(Character item : tmpList)
        {
            if(_sectionIndexes.containsKey(item))
                lastIndex = _sectionIndexes.get(item);

            result.put(item, lastIndex);
        }

        return result;
    }

    /**
     * Appends the pending button rows and empties the list so they are not added again.
     */
    private void addTechnicalRows(List<DisplayItem> technicalRow, List<DisplayItem> displayItems)
    {
        if(!technicalRow.isEmpty())
        {
            displayItems.addAll(technicalRow);
            technicalRow.clear();
        }
    }

    private void createHierarchicalShitView(List<DisplayItem> displayItems)
    {
        DataRowCollection collection = _parameters.dataSource.getDataRowCollection();
        if(collection != null)
        {
            int levelIndex = collection.getColumnIndex(_groupingLevelMapping);
            int parentIndex = collection.getColumnIndex(_groupingParentMapping);
            // Parent links are compared against the first primary key column only.
            int primaryKeyIndex = collection.getColumnIndex(_parameters.dataSource.getPrimaryKeys().get(0));

            if(_isNormalPresesentation)
            {
                boolean hasTechnicalColumns = _parameters.technicalRowMapping != null;
                List<DisplayItem> technicalRow = new ArrayList<DisplayItem>();
                Iterable<DataRow> iterable = collection.filteredIterator();
                // Rows grouped by level, keeping data order within each level and first-seen order
                // of levels.
                LinkedHashMap<Integer, List<DataRow>> sortedMap = new LinkedHashMap<>();

                for(DataRow item : iterable)
                {
                    Integer level = item.getValueAsInt(levelIndex);
                    List<DataRow> list;

                    if(sortedMap.containsKey(level))
                    {
                        list = sortedMap.get(level);
                    } else
                    {
                        list = new ArrayList<DataRow>();
                        sortedMap.put(level, list);
                    }
                    list.add(item);
                }

                // Without any level 0 row no tree row is shown; only the general buttons below may
                // still be added.
                if (!sortedMap.isEmpty() && sortedMap.containsKey(MasterLevel))
                {
                    ArrayList<DataRow> destList = new ArrayList<>();
                    destList.addAll(sortedMap.get(MasterLevel));
                    Map<Object, Integer> childCountCollection = new HashMap<>();

                    Object parentKey;
                    // Levels are visited as 1 to size minus 1, with parents taken from level i -
                    // 1, so placement expects levels numbered consecutively from 0; an absent
                    // level or parent level is skipped.
                    int levels = sortedMap.size();
                    List<DataRow> list, parentList;

                    // Insert each child right after its parent and the siblings already placed
                    for (int i = 1; i < levels; i ++)
                    {
                        list = sortedMap.get(i);
                        parentList = sortedMap.get(i - 1);
                        if (list == null || parentList == null)
                            continue;

                        for (DataRow item : list)
                        {
                            parentKey = item.getValueAsObject(parentIndex);
                            // A row whose parent is not found among the previous level's rows gets
                            // -1 and is left out of the display.
                            int index = findIndex(destList, parentList, parentKey, primaryKeyIndex);
                            if (index > -1)
                            {
                                Integer childCount = childCountCollection.get(parentKey);

                                if (childCount == null)
                                {
                                    childCount = 1;
                                } else
                                {
                                    childCount = childCount + 1;
                                }
                                childCountCollection.put(parentKey, childCount);

                                // childCount is the number of children already placed for this
                                // parent, so the new row lands right after them. Example: for a
                                // parent at 2, the first child goes to 3 and the second to 4.
                                // Grandchildren are only inserted on the next pass, so siblings
                                // stay adjacent here.
                                destList.add(childCount + index, item);
                            }
                        }
                    }

                    Integer lastLevel = -1;
                    DisplayItem lastRow = null;
                    String lastSection = "";
                    String lastIndexSection = "";
                    // A start value that matches neither '?', '#' nor a letter, so the first
                    // master row opens a header.
                    Character lastChar = (char)1;

                    // isGrouping only decides whether headers are added to the list; section
                    // positions are recorded either way.
                    boolean groupBy = _parameters.isGrouping;
                    // For ChooseFromTheList sort columns, the letter header shows the row's full
                    // value instead of the letter.
                    boolean groupByDict = _parameters.sortColumnType == ColumnType.ChooseFromTheList;
                    // Makes '#' a single section for the whole build, even when non-letter values
                    // reappear after letters.
                    boolean wasHash = false;

                    for (DataRow row : destList) {
                        Integer level = row.getValueAsInt(levelIndex);
                        // Letter headers come only from master rows and only when a group column
                        // is set; child rows stay under their parent's header.
                        if (level.equals(MasterLevel) && _parameters.groupColumnMapping != null) {
                            String value = row.getValueAsString(_parameters.groupColumnMapping);
                            Character firstChar = null;

                            if (value != null && !value.isEmpty()) {
                                firstChar = Character.toUpperCase(value.charAt(0));
                            }

                            // An empty or missing value goes to a '?' section, opened once per run
                            // of such rows.
                            if (firstChar == null) {
                                if (!lastChar.equals('?')) {
                                    String character = "?";
                                    lastChar = '?';
                                    // The recorded position is the current list size, which is
                                    // where the header goes when isGrouping is on, and where the
                                    // next row goes otherwise.
                                    int index = displayItems.size();
                                    _sections.add(lastChar);
                                    _sectionIndexes.put(lastChar, index);
                                    if (groupBy)
                                        createSection(displayItems, character);
                                }
                            } else if (!lastChar.equals(firstChar)) {
                                if (!Character.isLetter(firstChar)) {
                                    if (!lastChar.equals(firstChar)) {
                                        String character = "#";
                                        lastChar = '#';
                                        if (!wasHash) {
                                            int index = displayItems.size();
                                            _sections.add(lastChar);
                                            _sectionIndexes.put(lastChar, index);
                                            if (groupBy)
                                                createSection(displayItems, character);
                                        }
                                        wasHash = true;
                                    }
                                } else {
                                    // A letter opens a new section when it differs from the
                                    // previous first character; with dictionary grouping the
                                    // header text is the value of the first row starting with that
                                    // letter.
                                    if (!lastIndexSection.equals(value) || !Character.isLetter(lastChar)) {
                                        String s = firstChar.toString();
                                        lastChar = firstChar;
                                        int index = displayItems.size();
                                        _sections.add(firstChar);
                                        _sectionIndexes.put(firstChar, index);

                                        if (groupBy) {
                                            if (groupByDict)
                                                s = value;
                                            createSection(displayItems, s);
                                        }

                                        lastIndexSection = value;
                                    }
                                }
                            }
                        }

                        boolean isTechnicalRow = false;
                        // Technical rows and their buttons are only handled when a group-by column
                        // is set.
                        if (hasTechnicalColumns && _parameters.groupBy != null)
                            isTechnicalRow = Integer.valueOf(1).equals(row.getValueAsInt(_parameters.technicalRowMapping));

                        if(_parameters.groupBy != null)
                            lastSection = createSectionRow(lastSection, _parameters.groupBy, technicalRow, row, lastRow, displayItems);

                        if(!isTechnicalRow)
                        {
                            // Type 1000 plus the level gives one item type per depth; for example,
                            // level 2 gives 1002.
                            int displayItemType = level + 1000;
                            DisplayItem item = new DisplayItem(displayItemType, level);
                            item.setDataRow(row);
                            displayItems.add(item);
                            // The first row of a run at a new level above 0 is shadowed and the
                            // row above it loses its divider; level 0 rows never are.
                            if(level > 0 && !level.equals(lastLevel))
                            {
                                item.setShowShadow(true);
                                lastRow.setHideDivider(true);
                            }

                            lastLevel = level;
                            lastRow = item;
                        }else
                        {
                            if(_parameters.groupBy != null)
                                findTechnicalButtonRows(technicalRow, row);
                        }
                    }

                    // Buttons from technical rows after the last group header are flushed at the
                    // end.
                    if(_parameters.groupBy != null)
                        addTechnicalRows(technicalRow, displayItems);
                }

                // Buttons with neither a mapping nor a value are not tied to rows; they are
                // appended once at the end, with no data row.
                if(_parameters.showListButtons)
                {
                    String buttonMapping;
                    Integer buttonValue;
                    for(ListButtonRow button : _listButtonRowCollection)
                    {
                        buttonMapping = button.getMapping();
                        buttonValue = button.getMappingValue();

                        if(buttonMapping == null && buttonValue == null)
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
    }

    /**
     * A letter header is type 5 and carries its text rather than a data row.
     */
    private void createSection(List<DisplayItem> displayItems, String string)
    {
        DisplayItem sectionRow = new DisplayItem(5, 0, string);
        displayItems.add(sectionRow);
    }

    /**
     * The comparison allows for null, so a change between null and a value also opens a type 0
     * header. Because lastSection starts as an empty string, the first row opens one unless its
     * value is itself empty. Pending buttons are flushed before the header, and the row before it
     * hides its divider.
     */
    private String createSectionRow(String lastSection, String mapping, List<DisplayItem> technicalRow, DataRow item, DisplayItem lastRow, List<DisplayItem> displayItems)
    {
        String value = item.getValueAsString(mapping);

        if(value == null ? lastSection != null : !value.equals(lastSection))
        {
            addTechnicalRows(technicalRow, displayItems);
            DisplayItem sectionRow = new DisplayItem(0, 0);
            sectionRow.setDataRow(item);
            displayItems.add(sectionRow);

            if(lastRow != null)
                lastRow.setHideDivider(true);

            lastSection = value;
        }
        return lastSection;
    }

    /**
     * Stops at the first row in the previous level's list whose primary key equals parentKey and
     * returns that row's position in destList, or -1 when no row matches.
     */
    private int findIndex(List<DataRow> destList, List<DataRow> parentList, Object parentKey, Integer primaryKeyIndex)
    {
        DataRow row = null;
        Object primaryKey;

        for(Iterator<DataRow> iterator = parentList.iterator(); iterator.hasNext() && row == null;)
        {
            DataRow item = iterator.next();
            primaryKey = item.getValueAsObject(primaryKeyIndex.intValue());
            if (primaryKey.equals(parentKey))
                row = item;
        }
        int result = destList.indexOf(row);

        return result;
    }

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
     * The sort is always ascending, whatever _parameters.sortDirection holds.
     */
    private void sortDataSourceByGroupColumn(String mapping) throws Exception
    {
        SortManager sortManager = new SortManager();
        ElementDescription element = new ElementDescription(mapping);
        SortSpecification specification = new SortSpecification(element, SortDirection.Ascending);
        sortManager.add(specification);
        _parameters.dataSource.sort(sortManager);
    }
}
