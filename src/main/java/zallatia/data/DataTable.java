/*
 * A named table that owns one column collection and one DataRowCollection. newRow builds a row
 * with a running index and the table's change listener, and loadDataRow and emptyRow also add that
 * row to the rows. Filtering and sorting delegate to the rows: filterData first clears the
 * previous filter and then applies each condition in turn, and sortData builds a comparator chain
 * from an ordered map. Tables compare equal and hash by name only.
 */
package zallatia.data;

import android.util.Pair;

import zallatia.common.ColumnType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.SortDirection;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataTable {

    /**
     * Final, and shared with the rows through loadColumns, so the rows see column changes made
     * later.
     */
    private final DataColumnCollection _columns = new DataColumnCollection();
    private IDataRowChanged _dataRowChanged;
    /**
     * Incremented by every newRow call and never reset, so the rows created by this table get
     * distinct indexes even after removals.
     */
    private int _lastIndex;
    private String _name;
    private DataRowCollection _rows = new DataRowCollection();
    private String _query;

    public DataTable(String name){

        _name = name;
    }

    public DataTable(){

        this("");
    }

    /**
     * Grows each row by one value slot after a column has been added. It walks the full list,
     * because DataRowCollection iterates all rows.
     */
    public void addColumnToDataRowCollection(){

        for (DataRow dataRow : _rows){
            dataRow.addNewColumn(1);
        }
    }

    /**
     * Copies values by column name into new rows. The source columns are read once, from the first
     * row's table, so all source rows are treated as having that layout. Source columns missing
     * here are skipped, and target columns missing in the source stay null. An empty source gives
     * an empty list.
     */
    public List<DataRow> addRowsFromOtherSource(Collection<DataRow> sourceRowsCollection) throws Exception {

        int columnsCount;
        Iterator<DataRow> sourceRowsIterator;
        List<DataRow> result;

        columnsCount = _columns.size();

        result = new ArrayList<DataRow>(sourceRowsCollection.size());

        sourceRowsIterator = sourceRowsCollection.iterator();
        DataColumnCollection sourceColumns = null;

        while(sourceRowsIterator.hasNext()){
            DataRow targetDataRow;
            Iterator<DataColumn> columnIterator;
            Object[] row;
            DataRow sourceDataRow;
            IDataRowChanged dataRowListener;

            sourceDataRow = sourceRowsIterator.next();

            row = new Object[columnsCount];
            // The row is added to the table before its values are set.
            targetDataRow = this.loadDataRow(row);
            result.add(targetDataRow);

            dataRowListener = targetDataRow.getDataRowChanged();
            // The listener is detached while values are copied, so setValue cannot fire a change
            // per column, and it is reattached afterwards.
            targetDataRow.setDataRowChanged(null);

            if(sourceColumns == null){
                DataTable parentDataTable = sourceDataRow.getTable();
                sourceColumns = parentDataTable.getColumns();

            }
            columnIterator = sourceColumns.iterator();

            while(columnIterator.hasNext()){
                DataColumn column;

                column = columnIterator.next();

                final String name = column.getName();
                if(_columns.containsColumn(name)){
                    final Object value = sourceDataRow.getValueAsObject(column);
                    targetDataRow.setValue(name, value);
                }
            }

            targetDataRow.setDataRowChanged(dataRowListener);
        }

        return result;
    }

    public void clearColumns(){

        _columns.clear();
    }

    /**
     * Creates a row of nulls sized to the current column count and appends it.
     */
    public DataRow emptyRow(){

        int columnsCount;
        Object[] content;
        DataRow result;

        columnsCount = _columns.size();

        content = new Object[columnsCount];

        result = newRow(content);

        _rows.add(result);

        return result;
    }

    /**
     * Two tables with the same name are equal whatever their columns and rows.
     */
    @Override
    public final boolean equals(Object o) {

        return o instanceof DataTable ? _name.equals(((DataTable)o)._name) : false;
    }

    /**
     * Null throws LibraryException. restoreData runs first, so filters from earlier calls do not
     * stack, while all conditions within one call combine. For extra items only the key text
     * before the first "__" is used as the mapping, so "Price__x" filters on "Price". A key
     * without "__" is skipped.
     */
    public void filterData(Map<String, Map<FilterOperation, FilterValue>> filters, String levelMapping) throws LibraryException {

        if(filters == null)
            throw new LibraryException(Dictionary.getInstance().
                    translate("8f0ee7fb-6cbb-4953-b42f-2b8749386b9c", "Mapa warunków filtrowania nie może być nullowa.", ContextType.Error));

        restoreData();

        Iterator<Map.Entry<String, Map<FilterOperation, FilterValue>>> filtersIterator;

        filtersIterator = filters.entrySet().iterator();

        while(filtersIterator.hasNext()){
            Map.Entry<String, Map<FilterOperation, FilterValue>> entry;
            Set<Map.Entry<FilterOperation, FilterValue>> filterOperationFilterValueSet;
            Iterator<Map.Entry<FilterOperation, FilterValue>> iteratorFilterOperationFilterValue;

            entry = filtersIterator.next();
            filterOperationFilterValueSet = entry.getValue().entrySet();
            iteratorFilterOperationFilterValue = filterOperationFilterValueSet.iterator();

            while(iteratorFilterOperationFilterValue.hasNext()){
                Map.Entry<FilterOperation, FilterValue> item;
                FilterValue filterValue;
                boolean isExtraItem;

                item = iteratorFilterOperationFilterValue.next();

                filterValue = item.getValue();

                isExtraItem = filterValue.isExtraItem();

                if(isExtraItem){
                    String[] split = entry.getKey().split("__");
                    if(split.length > 1) {
                        this._rows.filter(split[0], item.getKey(), item.getValue(), levelMapping);
                    }
                }
                else{
                    this._rows.filter(entry.getKey(), item.getKey(), item.getValue(), levelMapping);
                }
            }
        }
    }

    public final DataColumnCollection getColumns(){

        return _columns;
    }

    public final String getName() {

        return _name;
    }

    public final void setName(String name) {

        _name = name;
    }

    public String getQuery() {
        return _query;
    }

    public void setQuery(String query) {
        _query = query;
    }

    public final DataRowCollection getRows(){

        return _rows;
    }

    /**
     * Does not call setColumns, so the new collection keeps whatever columns it already had.
     */
    public void setRows(DataRowCollection rows) {
        _rows = rows;
    }

    @Override
    public final int hashCode() {

        return _name.hashCode();
    }

    /**
     * Appends the columns and links this table's column collection to the rows.
     */
    public final void loadColumns(DataColumnCollection dataColumnCollection){

        _columns.addAll(dataColumnCollection);

        _rows.setColumns(_columns);
    }

    /**
     * Returns null if the rows reject the add.
     */
    public final DataRow loadDataRow(Object[] values){

        DataRow row;

        row = newRow(values);

        boolean result = _rows.add(row);

        if(result != true)
            row = null;

        return row;
    }

    /**
     * The index is a position in the full row list.
     */
    public final DataRow loadDataRow(Object[] values, int index){

        DataRow row;

        row = newRow(values);

        boolean result = _rows.add(index, row);

        if(result != true)
            row = null;

        return row;
    }

    /**
     * Builds a row without adding it to the rows.
     */
    public final DataRow newRow(Object[] values) {

        DataRow dataRow;

        dataRow = new DataRow(this, values, _lastIndex++);

        dataRow.setDataRowChanged(_dataRowChanged);

        return dataRow;
    }

    public void removeRow(DataRow dataRow){

        _rows.remove(dataRow);
    }

    public void removeRows(Collection<DataRow> dataRows){

        for (DataRow dataRow : dataRows){
            _rows.remove(dataRow);
        }
    }

    public void restoreData() {

        _rows.clearFilter();
    }

    /**
     * A null listener is stored but not pushed to existing rows, so those rows keep their previous
     * listener. A non-null listener is set on every row in the full list.
     */
    public void setDataRowChanged(IDataRowChanged dataRowChanged){

        _dataRowChanged = dataRowChanged;

        if(_dataRowChanged != null){

            for(DataRow dataRow: _rows){

                dataRow.setDataRowChanged(_dataRowChanged);
            }
        }
    }

    /**
     * The map's insertion order sets sort priority, so the first entry is the primary key. Each
     * pair holds the column type first and the direction second. Null throws LibraryException.
     */
    public final void sortData(LinkedHashMap<String, Pair<ColumnType, SortDirection>> sort) throws LibraryException {

        if(sort == null){
            throw new LibraryException(Dictionary.getInstance().
                    translate("c0cdc9b4-8bc4-40cd-a569-04f79012e830", "Mapa warunków filtrowania nie może być nullowa.", ContextType.Error));
        }

        _rows.beginSort();

        for (Map.Entry<String, Pair<ColumnType, SortDirection>> entry : sort.entrySet()) {
            this._rows.sort(entry.getKey(), entry.getValue().second, entry.getValue().first);
        }

        _rows.endSort();
    }
}
