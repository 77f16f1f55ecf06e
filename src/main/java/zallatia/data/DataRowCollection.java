/*
 * Holds a table's rows as two lists: a full list and a visible list. The visible list is the same
 * object as the full list until a filter runs, and then it becomes a separate list. Mutators
 * change the full list, copy the change into the visible list when that list is separate, and mark
 * the cached count as stale. Sorting needs beginSort, then one sort call per key column, then
 * endSort. Filters narrow the visible list cumulatively until clearFilter. contains, iterator,
 * isEmpty, get and toArray read the full list, while size counts only the visible rows.
 */
package zallatia.data;

import zallatia.common.ColumnType;
import zallatia.common.Date;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.Logger;
import zallatia.common.SortDirection;
import zallatia.common.SpannableTextUtils;
import zallatia.data.comparator.BigDecimalComparator;
import zallatia.data.comparator.ComparableComparator;
import zallatia.data.comparator.ComparatorChain;
import zallatia.data.comparator.DateComparator;
import zallatia.data.comparator.IDataRowComparator;
import zallatia.data.comparator.IntegerComparator;
import zallatia.data.comparator.RealComparator;
import zallatia.data.comparator.TextComparator;
import zallatia.data.filter.Filter;
import zallatia.data.filter.FilterFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class DataRowCollection implements Collection<DataRow> {

    /**
     * Type codes that findType infers from a column's data to choose a comparator. The codes
     * shared with DbType (Integer 1, Real 2, Text 3, NULL 5, DateTime 6) have the same numbers
     * there.
     */
    private static class SortColumnType {

        public static final int BigDecimal = 8;
        public static final int Comparable = 9;
        public static final int DateTime = 6;
        public static final int Integer = 1;
        public static final int NULL = 5;
        public static final int Real = 2;
        public static final int Text = 3;
    }

    private DataColumnCollection _columns;
    private ComparatorChain<DataRow> _comparator;
    /**
     * Becomes the visible list on the first filter and is reused after that. It is cleared and
     * refilled on every filter, so a reference from getFilteredCollection follows those changes.
     */
    private final List<DataRow> _filteredCollectionTemplate = new ArrayList<DataRow>();
    /**
     * Snapshot of the full list's order taken by saveOrder. restoreOrder swaps it in, and
     * clearOrder discards it.
     */
    private List<DataRow> _realCollectionBackup;
    /**
     * Scratch buffer for filter. It holds the filter result while the visible list, which is also
     * the filter's input, is cleared and refilled.
     */
    private final List<DataRow> _tmpList = new ArrayList<DataRow>();
    private List<Integer> _filterColumnIndexes = new ArrayList<Integer>();
    private List<DataRow> _realCollection = new ArrayList<DataRow>();
    /**
     * Starts as an alias of the full list. The identity test _filteredCollection !=
     * _realCollection throughout the class is how "a filter is active" is detected.
     */
    private List<DataRow> _filteredCollection = _realCollection;
    /**
     * Maps a mapping to its operations and values. It is only stored and exposed through
     * getStaticFilters, and is never applied here. Adding the same operation twice for one mapping
     * replaces the earlier value.
     */
    private Map<String, Map<FilterOperation, FilterValue>> _staticFilters = new HashMap<String, Map<FilterOperation, FilterValue>>();
    /**
     * Cached count of visible rows. Null means stale, and every mutator resets it to null.
     */
    private Integer _rowsCount;

    @Override
    public final boolean add(DataRow dataRow) {
        boolean result;

        result = _realCollection.add(dataRow);

        // Copies the row only when a filter is active; otherwise the same list would get it twice.
        // The row is appended to the visible list without testing it against the filter.
        if(_filteredCollection != null && _filteredCollection != _realCollection){
            _filteredCollection.add(dataRow);
        }

        clearRowsCount();

        return result;
    }

    public final boolean add(int index, DataRow dataRow) {
        _realCollection.add(index, dataRow);

        if(_filteredCollection != null && _filteredCollection != _realCollection){
            // index refers to the full list, so it only approximates a position in the shorter
            // visible list. For example, with 10 rows of which 3 are visible, adding at index 5
            // appends to the visible list, which avoids an IndexOutOfBoundsException.
            if(index < _filteredCollection.size()){
                _filteredCollection.add(index, dataRow);
            }
            else{
                _filteredCollection.add(dataRow);
            }
        }

        clearRowsCount();

        // Always returns true, because List.add(int, E) signals failure by throwing rather than by
        // returning false.
        return true;
    }

    @Override
    public final boolean addAll(Collection<? extends DataRow> collection) {
        boolean result;

        result = _realCollection.addAll(collection);

        if(_filteredCollection != null && _filteredCollection != _realCollection){
            _filteredCollection.addAll(collection);
        }

        // Adding another DataRowCollection also replaces this collection's columns with the
        // source's columns, which changes later getColumnIndex and sort lookups.
        if(collection instanceof  DataRowCollection){
            this._columns = ((DataRowCollection) collection)._columns;
        }

        clearRowsCount();

        return result;
    }

    /**
     * Appends without a duplicate check. These indexes are passed to FilterFactory on every filter
     * call.
     */
    public void addFilterColumn(int columnIndex) {

        _filterColumnIndexes.add(columnIndex);
    }

    public void addStaticFilter(String mapping, FilterOperation filterOperation, FilterValue filterValue){

        Map<FilterOperation, FilterValue> mapOp = _staticFilters.get(mapping);

        if (mapOp == null) {
            mapOp = new HashMap<FilterOperation, FilterValue>();
            _staticFilters.put(mapping, mapOp);
        }

        mapOp.put(filterOperation, filterValue);
    }

    public void beginSort() {

        _comparator = new ComparatorChain<DataRow>();
    }

    @Override
    public final void clear() {

        _realCollection.clear();
        if(_filteredCollection != null && _filteredCollection != _realCollection){
            _filteredCollection.clear();
        }

        clearRowsCount();
    }

    /**
     * Turns the visible list back into an alias of the full list. The count can be set directly
     * because it now equals the full size.
     */
    public void clearFilter() {

        _filteredCollection = _realCollection;
        _rowsCount = fullSize();
    }

    /**
     * Drops the snapshot without restoring it, so a later restoreOrder does nothing.
     */
    public void clearOrder() {

        _realCollectionBackup = null;
    }

    @Override
    public final boolean contains(Object object) {

        return _realCollection.contains(object);
    }

    @Override
    public final boolean containsAll(Collection<?> objects) {
        return _realCollection.containsAll(objects);
    }

    /**
     * Linear scan of the full list that stops at the first row where equalsByColumn matches. A
     * null row or null column name gives false.
     */
    public boolean containsByColumn(DataRow dataRow, String columnName) {

        boolean result;

        result = false;

        if (dataRow != null && columnName != null) {
            Iterator<DataRow> iterator = _realCollection.iterator();

            while (iterator.hasNext() && result == false) {
                DataRow currentDataRow;

                currentDataRow = iterator.next();

                if (currentDataRow.equalsByColumn(dataRow, columnName)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Same scan as containsByColumn, but over the visible rows only.
     */
    public boolean containsFilteredByColumn(DataRow dataRow, String columnName) {

        boolean result;

        result = false;

        if (dataRow != null && columnName != null) {
            Iterator<DataRow> iterator = _filteredCollection.iterator();

            while (iterator.hasNext() && result == false) {
                DataRow currentDataRow;

                currentDataRow = iterator.next();

                if (currentDataRow.equalsByColumn(dataRow, columnName)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Does nothing unless beginSort created a chain. The chain is kept afterwards, so calling
     * endSort again re-sorts with the same keys. Collections.sort is stable, so rows that compare
     * equal keep their relative order. The count is not reset because sorting does not change it.
     */
    public void endSort() {

        if (_comparator != null) {

            Collections.sort(_realCollection, _comparator);

            if(_filteredCollection != null && _filteredCollection != _realCollection){
                Collections.sort(_filteredCollection, _comparator);
            }
        }
    }

    /**
     * Narrows the current visible list, so successive calls combine as AND until clearFilter. The
     * first call switches the visible list from the full-list alias to the reusable template.
     */
    public void filter(String mapping, FilterOperation filterOperation, FilterValue value, String levelMapping) {

        Filter<DataRow> filter;
        Iterator<DataRow> iterator;

        filter = FilterFactory.getFilter(mapping, filterOperation, value, _filterColumnIndexes, levelMapping);

        iterator = filter.filter(_filteredCollection).iterator();

        _tmpList.clear();

        while (iterator.hasNext()) {
            DataRow dataRow;

            dataRow = iterator.next();

            _tmpList.add(dataRow);
        }

        // Without this switch, clearing the visible list below would empty the full list.
        if (_filteredCollection == _realCollection) {
            _filteredCollection = _filteredCollectionTemplate;
        }

        _filteredCollection.clear();
        _filteredCollection.addAll(_tmpList);

        clearRowsCount();
    }

    /**
     * Returns the visible list itself as an Iterable. A null visible list is first repaired back
     * to the full-list alias.
     */
    public Iterable<DataRow> filteredIterator() {

        if (_filteredCollection == null) {
            _filteredCollection = _realCollection;
        }

        return _filteredCollection;
    }

    public final Iterator<DataRow> fullIterator() {

        return _realCollection.iterator();
    }

    public final ListIterator<DataRow> fullListIterator() {

        return _realCollection.listIterator();
    }

    public int fullSize() {
        return _realCollection.size();
    }

    /**
     * The index is a position in the full list, not in the visible list.
     */
    public final DataRow get(int index) {
        return _realCollection.get(index);
    }

    public int getColumnIndex(String column) {

        int result;

        result = _columns.getColumnIndex(column);


        return result;
    }

    /**
     * Returns the live list, which is the full list itself while no filter is active.
     */
    public List<DataRow> getFilteredCollection() {
        return _filteredCollection;
    }

    public List<DataRow> getRealCollection() {

        return _realCollection;
    }

    public Map<String, Map<FilterOperation, FilterValue>> getStaticFilters() {
        return _staticFilters;
    }

    public int indexOf(DataRow dataRow) {
        return _realCollection.indexOf(dataRow);
    }

    @Override
    public final boolean isEmpty() {
        return _realCollection.isEmpty();
    }

    @Override
    public final Iterator<DataRow> iterator() {

        return _realCollection.iterator();
    }

    public final DataRow remove(int index) {

        DataRow result;

        // The index refers to the full list. The removed row is then removed from the visible list
        // by equality.
        result = _realCollection.remove(index);

        if(_filteredCollection != null && _filteredCollection != _realCollection){
            _filteredCollection.remove(result);
        }

        clearRowsCount();

        return result;
    }

    @Override
    public final boolean remove(Object object) {

        boolean result;

        result = _realCollection.remove(object);

        if(_filteredCollection != null && _filteredCollection != _realCollection){
            _filteredCollection.remove(object);
        }

        // The count is reset only when the full list actually changed.
        if (result == true) {
            clearRowsCount();
        }

        return result;
    }

    @Override
    public final boolean removeAll(Collection<?> collection) {

        boolean result;

        result = _realCollection.removeAll(collection);

        if(_filteredCollection != null && _filteredCollection != _realCollection){
            _filteredCollection.removeAll(collection);
        }

        if (result == true) {
            clearRowsCount();
        }

        return result;
    }

    /**
     * Swaps in the snapshot list object. If no filter is active, the visible list follows it as an
     * alias; otherwise the visible list keeps its current order. Rows added or removed after
     * saveOrder are not in the snapshot.
     */
    public void restoreOrder() {

        if (_realCollectionBackup != null) {
            if (_filteredCollection == _realCollection) {
                _filteredCollection = _realCollectionBackup;
            }
            _realCollection = _realCollectionBackup;
            _realCollectionBackup = null;
        }
    }

    @Override
    public final boolean retainAll(Collection<?> objects) {

        boolean result;

        result = _realCollection.retainAll(objects);

        if(_filteredCollection != null && _filteredCollection != _realCollection){
            _filteredCollection.retainAll(objects);
        }

        if (result == true) {
            clearRowsCount();
        }

        return result;
    }

    /**
     * Shallow copy: the same row objects, in the current order.
     */
    public void saveOrder() {

        _realCollectionBackup = new ArrayList<DataRow>(_realCollection);
    }

    public void setColumns(DataColumnCollection columns) {
        _columns = columns;
    }

    /**
     * Rebuilds the filter column indexes from names and logs the source column count and the
     * filtered column count at debug level. Columns must be set first, because
     * collectFilterColumns looks names up in _columns.
     */
    public void setFilterColumns(List<String> columnNames) {

        collectFilterColumns(columnNames);

        Logger.logMessage(Logger.LogType.Debug, SpannableTextUtils.joinAsText("Ilość kolumn w źródle: ",
                getColumnsCount(), ", ilość filtrowanych: ", _filterColumnIndexes.size()));
    }

    /**
     * Counts visible rows, computing the value lazily and caching it. For example, with 10 rows
     * and a filter that leaves 3, size returns 3 while isEmpty and iterator still see all 10.
     */
    @Override
    public final int size() {

        if(_rowsCount == null)
            calculateRowsCount();

        return _rowsCount;
    }

    /**
     * Recomputes the count even when the cached value is current.
     */
    public final int sizeAfterCalculation() {

        calculateRowsCount();

        return _rowsCount;
    }

    /**
     * Adds one key to the chain and must follow beginSort, since _comparator is null until then.
     * An unknown mapping or unset columns adds nothing. The comparator follows the type found in
     * the data, and columnType only sets the checkbox flag for text columns.
     */
    public void sort(String referenceMapping, SortDirection sortDirection, ColumnType columnType) {

        DataColumn column;

        if (_columns != null) {

            column = _columns.get(referenceMapping);

            if (column != null) {
                int columnIndex;
                int columnType_;

                columnIndex = column.getIndex();

                columnType_ = findType(columnIndex);

                IDataRowComparator comparator = null;

                // A NULL code, meaning the column has no non-null value or there are no rows,
                // matches no case, so the comparator stays null.
                switch (columnType_) {
                    case SortColumnType.DateTime:
                        comparator = new DateComparator(sortDirection, columnIndex);
                        break;
                    case SortColumnType.Integer:
                        comparator = new IntegerComparator(sortDirection, columnIndex);
                        break;
                    case SortColumnType.Real:
                        comparator = new RealComparator(sortDirection, columnIndex);
                        break;
                    case SortColumnType.Text:
                        boolean isCheckBox = columnType != null && columnType.equals(ColumnType.CheckBox) ? true : false;
                        comparator = new TextComparator(sortDirection, columnIndex, isCheckBox);
                        break;
                    case SortColumnType.BigDecimal:
                        comparator = new BigDecimalComparator(sortDirection, columnIndex);
                        break;
                    case SortColumnType.Comparable:
                        comparator = new ComparableComparator(sortDirection, columnIndex);
                        break;
                }

                _comparator.addComparator(comparator);
            }
        }
    }

    @Override
    public final Object[] toArray() {

        return _realCollection.toArray();
    }

    @Override
    public final <T> T[] toArray(T[] array) {

        return _realCollection.toArray(array);
    }

    /**
     * Uses the visible size while a filter is active and the full size otherwise.
     */
    private void calculateRowsCount(){
        int rowsCount;

        if(_filteredCollection != null && _filteredCollection != _realCollection)
            rowsCount = _filteredCollection.size();
        else
            rowsCount = fullSize();

        this._rowsCount = rowsCount;
    }

    private void clearRowsCount(){

        _rowsCount = null;
    }

    /**
     * Unknown names and the special __allColumns column are skipped. The index list is cleared
     * first, so the result replaces any earlier indexes.
     */
    private void collectFilterColumns(List<String> columnNames) {

        _filterColumnIndexes.clear();

        for (String columnName : columnNames) {
            DataColumn column;

            column = _columns.get(columnName);

            if (column != null && !column.getName().equals("__allColumns")) {
                Integer columnIndex;

                columnIndex = column.getIndex();

                _filterColumnIndexes.add(columnIndex);
            }
        }
    }

    /**
     * Decides the type from the first non-null value in the full list. The checks run in order:
     * Integer, Float, Date, BigDecimal, any other Comparable except String, and otherwise Text.
     * For example, a Double value gives Comparable, not Real, because only Float maps to Real. A
     * column with no non-null value returns NULL.
     */
    private int findType(int columnIndex){
        int result;

        result = SortColumnType.NULL;

        Iterator<DataRow> iterator = _realCollection.iterator();

        while (iterator.hasNext() && result == SortColumnType.NULL) {

            DataRow dataRow = iterator.next();

            Object value = dataRow.getValueAsObject(columnIndex);

            if(value != null){
                if(value instanceof Integer){
                    result = SortColumnType.Integer;
                }
                else if (value instanceof Float)
                    result = SortColumnType.Real;
                else if(value instanceof Date)
                    result = SortColumnType.DateTime;
                else if(value instanceof BigDecimal)
                    result = SortColumnType.BigDecimal;
                else if(value instanceof Comparable && !(value instanceof String))
                    result = SortColumnType.Comparable;
                else
                    result = SortColumnType.Text;
            }
        }

        return Integer.valueOf(result);
    }

    /**
     * Returns 0 when no columns are set, so the debug log never dereferences null.
     */
    private int getColumnsCount(){
        return _columns != null ? this._columns.size() : 0;
    }

}
