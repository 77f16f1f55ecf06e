/*
 * Holds a grid's column descriptions with its filter and sort specifications, a layout definition
 * id fixed at construction, a mapping string and a cache of dropped columns. Columns keep
 * insertion order without equal duplicates. getMainColumns and setupMainColumn pick the main
 * column per grouping level or for the whole list, preferring a column already marked main, else
 * the first Text or ChooseFromTheList column. List getters return the internal lists, so callers'
 * changes show here.
 */
package zallatia.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColumnsData {
    @SuppressWarnings("FieldCanBeLocal")
    private final static int ColumnAttributeTypeMainColumnValue = 490;

    private String _columnLayoutColumnMapping;
    private final List<IColumnInfo> _columnColumnInfo;
    private final List<FilterSpecification> _filterSpecification;
    private final Integer _componentColumnLayoutDefinitionId;
    private List<IColumnInfo> _droppedColumnCache;

    private final List<SortSpecification> _sortSpecification;

    public ColumnsData(Integer componentColumnLayoutDefinitionId) {
        _columnColumnInfo = new ArrayList<>();
        _filterSpecification = new ArrayList<>();
        _sortSpecification = new ArrayList<>();
        _componentColumnLayoutDefinitionId = componentColumnLayoutDefinitionId;
    }

    public ColumnsData() {
        // Leaves the layout definition id null.
        this(null);
    }

    public void addDataGridColumnInfo(IColumnInfo item) {

        // Duplicates are found with equals, so adding the same column twice keeps one entry at its
        // first position.
        if(!_columnColumnInfo.contains(item))
            _columnColumnInfo.add(item);
    }

    public void addDataGridColumnInfo(int position, IColumnInfo item) {

        // position must lie between 0 and the current size or ArrayList throws
        // IndexOutOfBoundsException; a column already present is ignored, not moved.
        if(!_columnColumnInfo.contains(item))
            _columnColumnInfo.add(position, item);
    }

    public void addFilterSpecification(FilterSpecification item) {
        _filterSpecification.add(item);
    }

    public void addSortSpecification(SortSpecification item) {
        _sortSpecification.add(item);
    }

    public List<IColumnInfo> getColumnColumnInfoList() {
        return _columnColumnInfo;
    }

    public String getColumnLayoutColumnMapping() {
        return _columnLayoutColumnMapping;
    }

    public void setColumnLayoutColumnMapping(String layoutColumnMapping) {
        this._columnLayoutColumnMapping = layoutColumnMapping;
    }

    public Integer getComponentColumnLayoutDefinitionId() {
        return _componentColumnLayoutDefinitionId;
    }

    public IColumnInfo getDataGridColumnInfo(int columnNumber) {
        return _columnColumnInfo.get(columnNumber);
    }

    public List<IColumnInfo> getDroppedColumnCache() {
        return _droppedColumnCache;
    }

    public void setDroppedColumnCache(List<IColumnInfo> cache) {
        this._droppedColumnCache = cache;
    }

    public List<FilterSpecification> getFilterSpecification() {
        return _filterSpecification;
    }

    /**
     * Returns the first column whose field mapping equals mapping, or null; columns with a null
     * mapping never match, and a null argument matches nothing.
     */
    public IColumnInfo getFirstColumnByMapping (String mapping) {
        IColumnInfo result = null;

        for(IColumnInfo column : _columnColumnInfo) {
            if (result != null) {
              break;
            }

            String test = column.getFieldMapping();
            if (test!= null && test.equals(mapping)){
               result = column;
            }
        }

        return result;
    }

    public Collection<IColumnInfo> getMainColumns() {
        Map<Integer ,IColumnInfo > resultMap = new HashMap<>();
        for(IColumnInfo item:_columnColumnInfo) {
            Integer groupingLevel;

            // A null grouping level is keyed as -1, so ungrouped columns share one slot.
            if(item.getGroupingLevel() == null)
                groupingLevel =  -1;
            else
                groupingLevel = item.getGroupingLevel();

            // A main column overwrites what its level held, while a Text or ChooseFromTheList
            // column only fills an empty level: with A (Text, level 0) then B (main, level 0), B
            // is returned, and the last main column of a level wins.
            if(item.isMainColumn()){
                resultMap.put(groupingLevel, item);
            }
            else {
                ColumnType tmp = item.getColumnType();

                if(!resultMap.containsKey(groupingLevel) &&
                   (tmp.equals(ColumnType.ChooseFromTheList) ||
                    tmp.equals(ColumnType.Text)))
                    resultMap.put(groupingLevel==null ? -1 : groupingLevel, item);
            }
        }
        // Values come out in HashMap order, not column order.
        return resultMap.values();
    }

    public List<SortSpecification> getSortSpecification() {
        return _sortSpecification;
    }

    /**
     * Oznacza pierwszą kolumnę tekstową lub listową jako główną, jeśli żadna kolumna nie jest jeszcze główna.
     */
    public void setupMainColumn() {
        IColumnInfo bestColumn = null;
        for(IColumnInfo item:_columnColumnInfo) {
            if (item.isMainColumn()){
                // A column already marked main cancels the choice, even when a candidate was found
                // before it, so nothing is added.
                bestColumn = null;
                break;
            }

            ColumnType tmp ;
            tmp = item.getColumnType();
            // Only the first candidate is kept: for columns Date, Text, ChooseFromTheList the Text
            // column is marked.
            if(bestColumn == null && (tmp.equals(ColumnType.ChooseFromTheList) || tmp.equals(ColumnType.Text))) {
                bestColumn = item;
            }
        }

        if (bestColumn!=null) {
            ColumnAttribute columnAttribute = new ColumnAttribute(ColumnAttributeTypeMainColumnValue, "1");
            ColumnAttributes columnAttributes = bestColumn.getColumnAttributes();
            // A column without an attribute set gets a new one attached before the marker is
            // added.
            if (columnAttributes ==null) {
                columnAttributes = new ColumnAttributes();
                bestColumn.setColumnAttributes(columnAttributes);
            }
            columnAttributes.add(columnAttribute);
        }
    }
}
