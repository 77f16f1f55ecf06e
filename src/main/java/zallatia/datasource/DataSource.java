/*
 * Wraps a data table pulled from an IDataSourceProvider for one repository and source id, and
 * layers selection, default and ad hoc sorting, filtering and extra fixed rows over it. load()
 * builds a request from the repository id, source id and layout definition id, resets sort and
 * filter state, pulls fresh data, then reattaches filter columns and the row-change listener,
 * applies the default sort, adds the extra start and end rows, applies the default filter, and
 * finally notifies the OnLoaded listeners. Default sort and filter maps are filled from
 * specification lists before loading, while filter() and sort() apply managers to data already
 * loaded. Selected rows live in one list; when exactly one primary key column is set,
 * addSelectedItem and addAllSelectedItem also record that key's values in a second list.
 */
package zallatia.datasource;

import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import zallatia.common.ColumnType;
import zallatia.common.FilterManager;
import zallatia.common.FilterOperation;
import zallatia.common.FilterSpecification;
import zallatia.common.FilterValue;
import zallatia.common.SortDirection;
import zallatia.common.SortManager;
import zallatia.common.SortSpecification;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityDataRequest;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.common.repository.RequestContext;
import zallatia.common.validation.Binding;
import zallatia.data.Data;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.IDataRowChanged;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSource implements IDataSource {

    /**
     * Sentinel for "no last selected item", stored in _lastSelectedItemId whenever the selection
     * is cleared or replaced in bulk.
     */
    public final static int ITEM_ID_NONE = -1;

    /**
     * Listeners run in registration order by contentChanged(); the setOnLoaded overloads skip a
     * listener that is already registered (by equals).
     */
    private final List<OnLoaded> _loaded = new ArrayList<OnLoaded>();

    private final EntityDataRequest _request = null;

    /**
     * Passed to the provider's pullData on every load, so changing it affects the next load only.
     */
    private EntityData _contextData;

    private EntityData _currentData;

    private DataRow _currentItem;

    /**
     * Stored through setIsMultiselectable, reported by isMultiselectable and copied by the copy
     * constructor.
     */
    private boolean _isMultiselectable;

    private IDataSourceProvider _dataSourceProvider;

    /**
     * Set from the row's item id by addSelectedItem; bulk adds, clears and the copy constructor
     * reset it to ITEM_ID_NONE.
     */
    protected int _lastSelectedItemId = ITEM_ID_NONE;

    /**
     * Final list handed out as is by getSelectedItems, so callers see and can change the live
     * selection.
     */
    private final List<DataRow> _selectedItems = new ArrayList<>();

    private int _id;

    /**
     * Replaced on every load() and setItems(); most row helpers treat null as "no rows".
     */
    private IData _items;

    /**
     * Kept so load() can attach the same listener to each freshly pulled data object.
     */
    private IDataRowChanged _dataRowChanged;

    /**
     * Parsed pairs of [id, text] placed before the data rows; each entry is an Object[2] built by
     * createExtraItem.
     */
    private List<Object[]> _extraItems;

    /**
     * Two column mappings: index 0 names the column that receives the id, index 1 the column that
     * receives the text.
     */
    private String[] _extraItemsMapping;

    /**
     * Same format as _extraItems, but these rows go after the data rows.
     */
    private List<Object[]> _extraEndItems;

    private String[] _extraEndItemsMapping;

    /**
     * Rows built from _extraItems on the first load that has data, then reused on every later
     * load.
     */
    private DataRowCollection _extraRows;

    private DataRowCollection _extraEndRows;

    private RepositoryIdentity _repositoryId;

    /**
     * Column mapping to a map of operation to value; one value per operation per column. Applied
     * at the end of each load when not empty.
     */
    private Map<String, Map<FilterOperation, FilterValue>> _defaultFilterMap = new HashMap<>();

    /**
     * LinkedHashMap keeps the order in which sort specifications were added; the column type is
     * stored as ColumnType.Unknown by fillDefaultSortMap.
     */
    private LinkedHashMap<String, Pair<ColumnType, SortDirection>> _defaultSortMap = new LinkedHashMap<>();

    /**
     * Passed to the table's filterData by applyDefaultFilter, filter() and as given to
     * filterData().
     */
    private String _groupingLevelMapping;

    /**
     * Manager from the last sort() call; load() resets it to null.
     */
    private SortManager _sortManager;

    /**
     * Pushed to the current row collection after each load and each setFilterColumns(List) call.
     */
    private List<String> _filterColumns = new ArrayList<>();

    /**
     * Sent in the RequestContext of every load; may be null when the shorter constructors are
     * used.
     */
    private Integer _componentColumnLayoutDefinitionId;

    /**
     * True after load applied a non-empty default sort or after sort(); load() resets it first.
     */
    private boolean _isSorted;

    /**
     * Only the first entry is used, and only when the list has exactly one element, for the
     * single-key selection values.
     */
    private List<String> _primaryKeys = new ArrayList<>();

    /**
     * Key values of selected rows, kept only while there is exactly one primary key;
     * setSelectedSingleKeyValues rebuilds the selection from it.
     */
    private List<Object> _selectedSingleKeyValues = new ArrayList<>();

    /**
     * Active filter: null after load() until applyDefaultFilter or filterData sets it.
     * applyDefaultFilter stores the same map instance as _defaultFilterMap, not a copy.
     */
    private Map<String, Map<FilterOperation, FilterValue>> _filterMap;

    /**
     * Wraps the numeric repository id in a RepositoryIdentity and delegates.
     */
    public DataSource(int repositoryId, int sourceId, IDataSourceProvider dataSourceProvider) {
        this(new RepositoryIdentity(repositoryId), sourceId, dataSourceProvider);
    }

    public DataSource(RepositoryIdentity repositoryId, int sourceId, IDataSourceProvider dataSourceProvider) {
        _repositoryId = repositoryId;
        _id = sourceId;
        _dataSourceProvider = dataSourceProvider;
    }

    /**
     * A null list keeps the empty default; a non-null list is stored by reference, so later
     * changes by the caller show here.
     */
    public DataSource(RepositoryIdentity repositoryId, int sourceId, IDataSourceProvider dataSourceProvider, List<String> primaryKeys) {

        this(repositoryId, sourceId, dataSourceProvider);
        if (primaryKeys != null)
            _primaryKeys = primaryKeys;
    }

    /**
     * keyColumns become the primary keys; the layout definition id is sent with every load
     * request.
     */
    public DataSource(RepositoryIdentity repositoryId, int sourceId, IDataSourceProvider dataSourceProvider, List<String> keyColumns, Integer componentColumnLayoutDefinitionId) {

        this(repositoryId, sourceId, dataSourceProvider, keyColumns);

        this._componentColumnLayoutDefinitionId = componentColumnLayoutDefinitionId;
    }

    /**
     * Builds a source with the same columns as other but holding only newRows, and copies other's
     * selection, keys, extra items, defaults and sort state. other._items must be a non-null Data
     * or this throws. Lists and maps are copied shallowly, the extra row collections and sort
     * manager are shared, the last selected id is reset, and the OnLoaded listeners, row-change
     * listener and single-key values start empty.
     */
    public DataSource(DataSource other, List<DataRow> newRows) throws Exception {

        this._contextData = other._contextData;
        this._currentData = other._currentData;
        this._currentItem = other._currentItem;

        this._dataSourceProvider = other._dataSourceProvider;

        this._id = other._id;

        Data sourceData = (Data) other._items;

        DataTable dataTable = sourceData.getData();
        // A new column collection is filled from the source table's columns so the new table gets
        // its own collection holding the same column entries.
        DataColumnCollection columnCollection = new DataColumnCollection();
        columnCollection.addAll(dataTable.getColumns());
        DataTable dt = new DataTable();
        dt.loadColumns(columnCollection);

        dt.addRowsFromOtherSource(newRows);

        IData tmpData = new Data(dt);
        this._items = tmpData;
        this._repositoryId = other._repositoryId;

        this._isMultiselectable = other._isMultiselectable;
        this._selectedItems.addAll(other._selectedItems);
        this._lastSelectedItemId = ITEM_ID_NONE;

        this._primaryKeys.addAll(other._primaryKeys);

        this._extraItems = other._extraItems;
        this._extraItemsMapping = other._extraItemsMapping;
        this._extraEndItems = other._extraEndItems;
        this._extraEndItemsMapping = other._extraEndItemsMapping;
        this._extraRows = other._extraRows;
        this._extraEndRows = other._extraEndRows;

        this._filterColumns.addAll(other._filterColumns);

        this._componentColumnLayoutDefinitionId = other._componentColumnLayoutDefinitionId;

        this._defaultSortMap.putAll(other._defaultSortMap);
        this._defaultFilterMap.putAll(other._defaultFilterMap);
        this._groupingLevelMapping = other._groupingLevelMapping;

        this._isSorted = other._isSorted;
        this._sortManager = other._sortManager;

        // Copied only when set, so a null filter map on other stays null here.
        if (other._filterMap != null) {
            this._filterMap = new HashMap<>();
            this._filterMap.putAll(other._filterMap);
        }
    }

    /**
     * Inserts into the current row collection; does nothing when there is no data.
     */
    public void add(int index, DataRow row) {

        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null)
            dataRowCollection.add(index, row);
    }

    /**
     * Appends without checking for rows already selected, unlike addSelectedItem, and resets the
     * last selected id. Key values are recorded only with exactly one primary key.
     */
    @Override
    public final void addAllSelectedItem(List<DataRow> arrayList) {
        _selectedItems.addAll(arrayList);
        _lastSelectedItemId = ITEM_ID_NONE;
        if (_primaryKeys.size() == 1) {
            for (DataRow dataRow : arrayList) {
                _selectedSingleKeyValues.add(dataRow.getValueAsObject(_primaryKeys.get(0)));
            }
        }
    }

    /**
     * Adds one condition to the default filter. Two calls for the same column and operation keep
     * only the second value; different operations on one column accumulate in its inner map.
     */
    public void addDefaultFilter(String dataColumnMapping, FilterOperation filterOperation, FilterValue value) {

        Map<FilterOperation, FilterValue> filterValueMap;

        if (_defaultFilterMap.containsKey(dataColumnMapping))
            filterValueMap = _defaultFilterMap.get(dataColumnMapping);
        else {
            filterValueMap = new HashMap<>();
            _defaultFilterMap.put(dataColumnMapping, filterValueMap);
        }

        filterValueMap.put(filterOperation, value);
    }

    /**
     * Adds rows whose key column, read as an int, is in selectedIdItem, without clearing the
     * selection first. The caller's list is changed: each matched id is removed, and the scan
     * stops once it is empty. For ids [3, 7] and rows keyed 7, 3, 5, rows 7 and 3 are added and
     * row 5 is never read. Only Integer ids can match, and single-key values and the last selected
     * id are not updated.
     */
    @Override
    public void addSelectedIdItems(List<Object> selectedIdItem, String primaryKeyColumnMapping) {

        IData items = getItems();

        if (items != null) {

            DataTable dataTable = items.getData();
            if (dataTable != null && primaryKeyColumnMapping != null) {

                DataColumnCollection columns = dataTable.getColumns();
                Integer columnIndex = columns.get(primaryKeyColumnMapping).getIndex();

                int size = selectedIdItem.size();

                for (DataRow item : dataTable.getRows()) {

                    if (size <= 0)
                        break;

                    Integer valueAsInt = item.getValueAsInt(columnIndex);
                    if (selectedIdItem.contains(valueAsInt)) {
                        _selectedItems.add(item);
                        // valueAsInt is an Integer, so this calls remove(Object) and removes the
                        // id by value, not by index.
                        selectedIdItem.remove(valueAsInt);
                        size = selectedIdItem.size();
                    }
                }
            }
        }
    }

    /**
     * Records the row's item id as the last selected one (ITEM_ID_NONE for null), adds the row
     * unless already present, and appends its key value even when the row was already selected.
     */
    @Override
    public final void addSelectedItem(DataRow dataRow) {

        _lastSelectedItemId = dataRow != null ? dataRow.getItemId() : ITEM_ID_NONE;

        if (!_selectedItems.contains(dataRow))
            _selectedItems.add(dataRow);
        if (_primaryKeys.size() == 1 && dataRow != null) {
            _selectedSingleKeyValues.add(dataRow.getValueAsObject(_primaryKeys.get(0)));
        }
    }

    /**
     * Filters the current table with the default map and makes that same map the active filter; an
     * empty default map leaves both data and _filterMap untouched.
     */
    public void applyDefaultFilter() throws Exception {

        if (_defaultFilterMap.isEmpty() == false) {
            if (_items != null)
                _items.getData().filterData(_defaultFilterMap, _groupingLevelMapping);
            _filterMap = _defaultFilterMap;
        }
    }

    @Override
    public void clearDefaultSortMap() {
        _defaultSortMap.clear();
    }

    @Override
    public final void clearEditingItems() {
    }

    /**
     * Delegates to the row collection; does nothing without data.
     */
    @Override
    public void clearOrder() {

        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null)
            dataRowCollection.clearOrder();
    }

    /**
     * Clears both the selected rows and the single-key values so the two lists stay in step.
     */
    @Override
    public final void clearSelectedItems() {

        _lastSelectedItemId = ITEM_ID_NONE;

        _selectedItems.clear();
        _selectedSingleKeyValues.clear();
    }

    /**
     * Calls each registered listener in order; an exception from one stops the rest. The list is
     * iterated directly, so a listener must not register another during this call.
     */
    @Override
    public void contentChanged() throws Exception {

        for (OnLoaded loaded : this._loaded) {
            loaded.loaded();
        }
    }

    /**
     * Same value as getContextData().
     */
    public final EntityData contextData() {

        return _contextData;
    }

    public final EntityData currentData() {

        return _currentData;
    }

    public final DataRow currentItem() {

        return _currentItem;
    }

    /**
     * Removes from the selection the first row whose key column, read as an int, equals
     * selectedIdItem; the single-key values are left unchanged.
     */
    @Override
    public void deleteSelectedIdItem(Integer selectedIdItem, String primaryKeyColumnMapping) {

        IData items = getItems();

        if (items != null) {

            DataTable dataTable = items.getData();
            if (dataTable != null && primaryKeyColumnMapping != null) {

                DataColumnCollection columns = dataTable.getColumns();
                Integer columnIndex = columns.get(primaryKeyColumnMapping).getIndex();

                boolean valueFound = false;
                for (DataRow item : dataTable.getRows()) {

                    if (valueFound)
                        break;

                    Integer valueAsInt = item.getValueAsInt(columnIndex);
                    if (valueAsInt != null && valueAsInt.equals(selectedIdItem)) {

                        _selectedItems.remove(item);
                        valueFound = true;
                    }
                }
            }
        }
    }

    /**
     * Removes the row and, when exactly one primary key exists, its key value from the single-key
     * list; dataRow must then be non-null because its value is read.
     */
    @Override
    public final void deleteSelectedItem(DataRow dataRow) {

        _selectedItems.remove(dataRow);
        List<Object> selectedSingleKeyValues = getSelectedSingleKeyValues();
        if (selectedSingleKeyValues != null)
            selectedSingleKeyValues.remove(dataRow.getValueAsObject(_primaryKeys.get(0)));
    }

    /**
     * Groups the manager's specifications by column mapping into a fresh map and filters the
     * current table with it; a later specification with the same column and operation overwrites
     * an earlier one. Unlike filterData, _filterMap is not updated.
     */
    @Override
    public void filter(FilterManager filterManager) throws LibraryException {

        // A null manager is rejected with a translated LibraryException before any data is
        // touched.
        if (filterManager == null) {
            throw new LibraryException(
                    Dictionary.getInstance()
                            .translate("ea5153d6-b304-4ec8-bcee-2b9bcc911c65", "Filter manager cannot be null.",
                                    ContextType.Error));
        }

        if (_items != null) {

            int size = filterManager.size();
            Map<String, Map<FilterOperation, FilterValue>> dataFilter = new HashMap<>();

            for (int i = 0; i < size; i++) {
                FilterSpecification filter = filterManager.getElement(i);

                String mapping = filter.getElementDescription().getMapping();

                Map<FilterOperation, FilterValue> operationValueMap;

                if (dataFilter.containsKey(mapping)) {
                    operationValueMap = dataFilter.get(mapping);
                } else {
                    operationValueMap = new HashMap<>();
                }

                operationValueMap.put(filter.getFilterOperation(), filter.getFilterValue());
                dataFilter.put(mapping, operationValueMap);
            }

            this._items.getData().filterData(dataFilter, _groupingLevelMapping);
        }
    }

    /**
     * Stores the map as the active filter even when there is no data, then filters the table when
     * one exists.
     */
    @Override
    public void filterData(Map<String, Map<FilterOperation, FilterValue>> filterData, String groupingLevelMapping) throws LibraryException {

        _filterMap = filterData;
        IData iData = getItems();
        if (iData != null) {
            DataTable dataTable = iData.getData();
            if (dataTable != null) {
                dataTable.filterData(filterData, groupingLevelMapping);
            }
        }
    }

    /**
     * Clears the row collection's filter, applies every column and operation from the given map,
     * then applies the collection's own static filters the same way. The map must be non-null
     * whenever data is present.
     */
    @Override
    public void filterDataSource(Map<String, Map<FilterOperation, FilterValue>> temporaryFilterMap) {

        DataRowCollection dataRowCollection = getDataRowCollection();

        if (dataRowCollection != null) {

            dataRowCollection.clearFilter();

            Iterator<Map.Entry<String, Map<FilterOperation, FilterValue>>> temporaryFilterMapIterator = temporaryFilterMap.entrySet().iterator();

            while (temporaryFilterMapIterator.hasNext()) {

                Map.Entry<String, Map<FilterOperation, FilterValue>> dataColumnMapping = temporaryFilterMapIterator.next();

                Iterator<Map.Entry<FilterOperation, FilterValue>> iterator = dataColumnMapping.getValue().entrySet().iterator();

                while (iterator.hasNext()) {

                    Map.Entry<FilterOperation, FilterValue> operationFilterNextPairValue = iterator.next();

                    dataRowCollection.filter(dataColumnMapping.getKey(), operationFilterNextPairValue.getKey(), operationFilterNextPairValue.getValue(), null);
                }
            }

            Iterator<Map.Entry<String, Map<FilterOperation, FilterValue>>> staticFiltersIterator = dataRowCollection.getStaticFilters().entrySet().iterator();

            while (staticFiltersIterator.hasNext()) {

                Map.Entry<String, Map<FilterOperation, FilterValue>> next = staticFiltersIterator.next();

                Iterator<Map.Entry<FilterOperation, FilterValue>> filterValueIterator = next.getValue().entrySet().iterator();

                while (filterValueIterator.hasNext()) {

                    Map.Entry<FilterOperation, FilterValue> filterNext = filterValueIterator.next();

                    dataRowCollection.filter(next.getKey(), filterNext.getKey(), filterNext.getValue(), null);
                }
            }
        }
    }

    /**
     * Returns null when there is no data; otherwise the position is passed to the row collection
     * as is.
     */
    public DataRow get(int position) {

        DataRow item = null;

        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null)
            item = dataRowCollection.get(position);

        return item;
    }

    /**
     * Number of columns in the current table, or 0 when there is no data, table or column
     * collection.
     */
    @Override
    public int getColumnsCount() {

        int ret = 0;

        IData items = getItems();

        if (items != null) {

            DataTable dataTable = items.getData();
            if (dataTable != null) {

                DataColumnCollection dataColumnCollection = dataTable.getColumns();
                if (dataColumnCollection != null)
                    ret = dataColumnCollection.size();
            }
        }

        return ret;
    }

    @Override
    public EntityData getContextData() {

        return _contextData;
    }

    @Override
    public void setContextData(EntityData contextData) { this._contextData = contextData; }

    /**
     * Uses size() of the table rows, whereas getRealCount uses fullSize(); assumes getData() is
     * non-null whenever _items is set.
     */
    @Override
    public int getCount() {

        int ret = 0;

        if (_items != null) {

            DataRowCollection rows = _items.getData().getRows();
            ret = rows.size();
        }

        return ret;
    }

    @Override
    public EntityData getCurrentData() {

        return _currentData;
    }

    @Override
    public void setCurrentData(EntityData currentData) {

        this._currentData = currentData;
    }

    @Override
    public final DataRow getCurrentItem() {

        return _currentItem;
    }

    @Override
    public final void setCurrentItem(DataRow currentItem) {

        this._currentItem = currentItem;
    }

    /**
     * Null-safe path from items to table to rows, used by most row helpers here.
     */
    @Override
    public DataRowCollection getDataRowCollection() {

        DataRowCollection ret = null;

        IData items = getItems();

        if (items != null) {
            DataTable dataTable = items.getData();
            if (dataTable != null)
                ret = dataTable.getRows();
        }

        return ret;
    }

    /**
     * Returns the live map, so changes by the caller affect the next default filtering.
     */
    public Map<String, Map<FilterOperation, FilterValue>> getDefaultFilterMap() {
        return _defaultFilterMap;
    }

    /**
     * Null when the column is not part of the default sort.
     */
    @Override
    public SortDirection getDefaultSortDirection(String dataColumnMapping) {
        SortDirection sortDirection = null;

        if (_defaultSortMap.containsKey(dataColumnMapping))
            sortDirection = _defaultSortMap.get(dataColumnMapping).second;

        return sortDirection;
    }

    @Override
    public List<Object[]> getExtraEndItems() {
        return _extraEndItems;
    }

    @Override
    public String[] getExtraEndItemsMapping() {
        return this._extraEndItemsMapping;
    }

    @Override
    public List<Object[]> getExtraItems() {
        return _extraItems;
    }

    @Override
    public String[] getExtraItemsMapping() {
        return _extraItemsMapping;
    }

    /**
     * May be null, and after applyDefaultFilter it is the same instance as the default filter map.
     */
    public Map<String, Map<FilterOperation, FilterValue>> getFilterMap() {
        return this._filterMap;
    }

    @Override
    public int getId() {

        return _id;
    }

    @Override
    public void setId(int id) {

        _id = id;
    }

    @Override
    public IData getItems() {

        return _items;
    }

    /**
     * Replaces the data and notifies listeners; unlike load it does not reattach the row-change
     * listener or filter columns, nor apply defaults or extra rows.
     */
    @Override
    public void setItems(IData data) throws Exception {

        _items = data;

        contentChanged();
    }

    @Override
    public int getLastSelectedItemId() {

        return _lastSelectedItemId;
    }

    /**
     * Live list; edits change which key is used for single-key selection.
     */
    @Override
    public List<String> getPrimaryKeys() {

        return _primaryKeys;
    }

    @Override
    public int getRealCount() {

        int result = 0;

        DataRowCollection rowCollection = getDataRowCollection();
        if (rowCollection != null)
            result = rowCollection.fullSize();

        return result;
    }

    @Override
    public RepositoryIdentity getRepositoryId() {

        return _repositoryId;
    }

    @Override
    public void setRepositoryId(RepositoryIdentity repositoryId) {

        _repositoryId = repositoryId;
    }

    /**
     * Reads the row at the given position from the current table, or returns null when there is no
     * data.
     */
    @Override
    @Nullable
    public DataRow getRow(int rowPosition) {

        DataRow ret = null;

        if (_items != null) {

            DataTable dataTable = _items.getData();

            if (dataTable != null) {

                DataRowCollection dataRows = dataTable.getRows();

                if (dataRows != null)
                    ret = dataRows.get(rowPosition);
            }
        }

        return ret;
    }

    /**
     * Linear scan by item id returning the first match, or null when nothing matches or there is
     * no data.
     */
    @Override
    @Nullable
    public DataRow getRowById(long id) {

        DataRow item = null;

        if (_items != null) {

            DataTable dataTable = _items.getData();

            if (dataTable != null) {

                DataRowCollection rows = dataTable.getRows();

                if (rows != null) {

                    Iterator<DataRow> it = rows.iterator();

                    while (item == null && it.hasNext()) {

                        DataRow current = it.next();

                        if (current.getItemId() == id) {
                            item = current;
                            break;
                        }
                    }
                }
            }
        } else return null;

        return item;
    }

    /**
     * Linear scan comparing each row's key cell, read as an int, with value through
     * Binding.objectsEqual; the column index comes from the row collection's mapping lookup.
     */
    @Override
    @Nullable
    public DataRow getRowByValue(Integer value, String dataColumnMapping) {

        DataRow item = null;

        if (_items != null) {

            DataTable dataTable = _items.getData();

            if (dataTable != null) {

                DataRowCollection rows = dataTable.getRows();

                if (rows != null) {

                    Iterator<DataRow> it = rows.iterator();

                    int keyIdx = rows.getColumnIndex(dataColumnMapping);

                    while (item == null && it.hasNext()) {

                        DataRow current = it.next();
                        if (Binding.objectsEqual(current.getValueAsInt(keyIdx), value)) {
                            item = current;
                            break;
                        }
                    }
                }
            }
        } else return null;

        return item;
    }

    /**
     * Case-insensitive match on the cell read as a string; rows whose cell is null or empty never
     * match. A search for "abc" finds a cell holding "ABC".
     */
    @Override
    @Nullable
    public DataRow getRowByValue(String value, String dataColumnMapping) {

        DataRow item = null;

        if (_items != null) {

            DataTable dataTable = _items.getData();

            if (dataTable != null) {

                DataRowCollection rows = dataTable.getRows();

                if (rows != null) {

                    Iterator<DataRow> it = rows.iterator();

                    int keyIdx = rows.getColumnIndex(dataColumnMapping);

                    while (item == null && it.hasNext()) {

                        DataRow current = it.next();

                        String valueAsString = current.getValueAsString(keyIdx);

                        if (!TextUtils.isEmpty(valueAsString) && valueAsString.equalsIgnoreCase(value)) {
                            item = current;
                            break;
                        }
                    }
                }
            }
        } else return null;

        return item;
    }

    @Override
    public int getSelectedItemCount() {

        return _selectedItems.size();
    }

    @Override
    public final List<DataRow> getSelectedItems() {

        return _selectedItems;
    }

    public SortManager getSortManager() {
        return _sortManager;
    }

    /**
     * Relies on totalRowCount of the data rather than the filtered row collection.
     */
    @Override
    public boolean hasElements() {

        return _items != null && _items.totalRowCount() > 0;
    }

    public final int id() {

        return _id;
    }

    @Override
    public boolean isAnySelectedItem() {

        int size = _selectedItems.size();
        return size > 0;
    }

    @Override
    public boolean isColumnInDefaultSort(String dataColumnMapping) {

        return _defaultSortMap.containsKey(dataColumnMapping);
    }

    @Override
    public boolean isMultiselectable() {

        return _isMultiselectable;
    }

    @Override
    public boolean isSelected(DataRow row) {

        return _selectedItems.contains(row);
    }

    @Override
    public boolean isSorted() {

        return _isSorted;
    }

    public final IData items() {

        return _items;
    }

    @Override
    public final void load() throws Exception {

        load(true);
    }

    /**
     * Pulls fresh data and rebuilds derived state in a fixed order. Sorting runs before extra rows
     * are added, so those rows stay at the start and end rather than being sorted in; the default
     * filter runs last and sees them too. A null result from the provider is tolerated, since
     * every later step checks for data. Passing false skips listener notification so the caller
     * can fire contentChanged() itself.
     */
    @Override
    public final void load(boolean contentChanged) throws Exception {

        ClientRequestInfo clientRequestInfo = new ClientRequestInfo(this._repositoryId.getId(),
                new RequestContext(this._id, _componentColumnLayoutDefinitionId));

        // Sort and filter state is reset before pulling so it never describes the previous data.
        _isSorted = false;
        _sortManager = null;
        _filterMap = null;

        this._items = _dataSourceProvider.pullData(clientRequestInfo, this._repositoryId, this._contextData);

        // Filter columns and the row-change listener were attached to the old data object, so both
        // are set again on the new one.
        setFilterColumns();

        setDataRowChanged(_dataRowChanged);

        if (_defaultSortMap.isEmpty() == false) {
            if (_items != null)
                _items.getData().sortData(_defaultSortMap);

            _isSorted = true;
        }

        // Cached extra rows are reused when present, so they are built from the first loaded
        // table's columns.
        fillWithExtraItems(this._items);

        applyDefaultFilter();

        if (contentChanged)
            contentChanged();
    }

    /**
     * Removes from the current row collection; does nothing without data.
     */
    public void remove(DataRow row) {

        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null)
            dataRowCollection.remove(row);
    }

    public final RepositoryIdentity repositoryId() {

        return this._repositoryId;
    }

    public final EntityDataRequest request() {

        return _request;
    }

    /**
     * Delegates to the row collection, usually paired with saveOrder(); no-op without data.
     */
    @Override
    public void restoreOrder() {

        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null)
            dataRowCollection.restoreOrder();
    }

    @Override
    public void saveOrder() {

        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null)
            dataRowCollection.saveOrder();
    }

    /**
     * Replaces the selection with the first row, or leaves it empty; the single-key values and
     * last selected id are not changed.
     */
    @Override
    public void selectFirstRow() {

        _selectedItems.clear();

        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null) {
            if (!dataRowCollection.isEmpty()) {
                DataRow firstRow = dataRowCollection.get(0);
                _selectedItems.add(firstRow);
            }
        }
    }

    /**
     * Selects the first row whose key cell is null. An extra item parsed from "#null#,None" with
     * the key column as mapping[0] produces such a row, since its id cell is null.
     */
    @Override
    public void selectNullRow(String primaryKeyColumnMapping) {

        _selectedItems.clear();

        IData items = getItems();

        if (items != null) {

            DataTable dataTable = items.getData();

            if (dataTable != null && primaryKeyColumnMapping != null) {

                DataColumnCollection columns = dataTable.getColumns();

                Integer columnIndex = columns.get(primaryKeyColumnMapping).getIndex();

                boolean valueFound = false;

                for (DataRow item : dataTable.getRows()) {

                    if (valueFound)
                        break;

                    Object valueAsInt = item.getValueAsObject(columnIndex);
                    if (valueAsInt == null) {
                        _selectedItems.add(item);
                        valueFound = true;
                    }
                }
            }
        }
    }

    /**
     * Remembers the listener for later loads and attaches it to the current data when present.
     */
    @Override
    public void setDataRowChanged(IDataRowChanged dataRowChanged) {

        _dataRowChanged = dataRowChanged;

        if (this._items != null)
            this._items.setDataRowChanged(dataRowChanged);
    }

    /**
     * Copies the outer entries, so later changes to the caller's outer map do not affect defaults;
     * the inner maps are shared.
     */
    @Override
    public void setDefaultFilter(Map<String, Map<FilterOperation, FilterValue>> hashMap) {
        this._defaultFilterMap.clear();
        this._defaultFilterMap.putAll(hashMap);
    }

    /**
     * A null string keeps the previous end items; already built end rows are kept and reused on
     * the next load.
     */
    @Override
    public void setExtraEndItems(String extraEndItems, String[] extraItemsMapping) {

        if (extraEndItems != null) {

            _extraEndItemsMapping = extraItemsMapping;
            _extraEndItems = parseItems(extraEndItems);
        }
    }

    /**
     * Same as setExtraEndItems for the rows placed before the data.
     */
    @Override
    public void setExtraItems(String extraItems, String[] extraItemsMapping) {

        if (extraItems != null) {

            _extraItemsMapping = extraItemsMapping;
            _extraItems = parseItems(extraItems);
        }
    }

    /**
     * Copies the list, then pushes it to the current row collection at once.
     */
    @Override
    public void setFilterColumns(List<String> filterColumns) {

        _filterColumns.clear();
        _filterColumns.addAll(filterColumns);

        setFilterColumns();
    }

    /**
     * A null list leaves the default filter unchanged; otherwise the default map is rebuilt from
     * scratch.
     */
    public void setFilterSpecification(List<FilterSpecification> filterSpecificationList) {
        if (filterSpecificationList != null)
            fillDefaultFilterMap(filterSpecificationList);
    }

    @Override
    public void setGroupingLevelMapping(String groupingLevelMapping) {
        _groupingLevelMapping = groupingLevelMapping;
    }

    @Override
    public void setIsMultiselectable(boolean isMultiselectable) {

        _isMultiselectable = isMultiselectable;
    }

    @Override
    public void setOnLoaded(OnLoaded onLoaded) {
        if (_loaded.contains(onLoaded) == false) {
            _loaded.add(onLoaded);
        }
    }

    /**
     * Inserts the listener at position; an out-of-range position throws IndexOutOfBoundsException
     * from the list.
     */
    public void setOnLoaded(OnLoaded onLoaded, int position) {
        if (_loaded.contains(onLoaded) == false) {
            _loaded.add(position, onLoaded);
        }
    }

    /**
     * Clears the selection and selects the first row whose key column, read as an int, equals
     * selectedIdItem; a null id never matches.
     */
    @Override
    public void setSelectedIdItem(Integer selectedIdItem, String primaryKeyColumnMapping) {

        _selectedItems.clear();

        IData items = getItems();

        if (items != null) {

            DataTable dataTable = items.getData();

            if (dataTable != null && primaryKeyColumnMapping != null) {

                DataColumnCollection columns = dataTable.getColumns();

                Integer columnIndex = columns.get(primaryKeyColumnMapping).getIndex();

                boolean valueFound = false;

                for (DataRow item : dataTable.getRows()) {

                    if (valueFound)
                        break;

                    Integer valueAsInt = item.getValueAsInt(columnIndex);
                    if (valueAsInt != null && valueAsInt.equals(selectedIdItem)) {

                        _selectedItems.add(item);
                        valueFound = true;
                    }
                }
            }
        }

    }

    /**
     * Same matching as addSelectedIdItems but clears the selection first; matched ids are removed
     * from the caller's list.
     */
    @Override
    public void setSelectedIdItems(List<Object> selectedIdItem, String primaryKeyColumnMapping) {

        _selectedItems.clear();

        IData items = getItems();

        if (items != null) {

            DataTable dataTable = items.getData();
            if (dataTable != null && primaryKeyColumnMapping != null) {

                DataColumnCollection columns = dataTable.getColumns();
                Integer columnIndex = columns.get(primaryKeyColumnMapping).getIndex();

                int size = selectedIdItem.size();

                for (DataRow item : dataTable.getRows()) {

                    if (size <= 0)
                        break;

                    Integer valueAsInt = item.getValueAsInt(columnIndex);
                    if (selectedIdItem.contains(valueAsInt)) {
                        _selectedItems.add(item);
                        selectedIdItem.remove(valueAsInt);
                        size = selectedIdItem.size();
                    }
                }
            }
        }
    }

    /**
     * Clears the selection and selects the first row with this item id, walking fullIterator()
     * instead of the iterator() used by the other lookups.
     */
    @Override
    public void setSelectedItemId(int itemId) {

        _selectedItems.clear();

        DataRowCollection items = getDataRowCollection();
        if (items != null) {

            boolean valueFound = false;
            Iterator<DataRow> iterator = items.fullIterator();

            while (iterator.hasNext() && valueFound == false) {

                DataRow next = iterator.next();

                int itemItemId = next.getItemId();
                if (itemItemId == itemId) {
                    _selectedItems.add(next);
                    valueFound = true;
                }
            }
        }
    }

    /**
     * A null list leaves the default sort unchanged; otherwise the default map is rebuilt in list
     * order.
     */
    public void setSortSpecification(List<SortSpecification> sortSpecificationList) {
        if (sortSpecificationList != null)
            fillDefaultSortMap(sortSpecificationList);
    }

    /**
     * Builds an ordered column-to-direction map from the manager, stores the manager and marks the
     * source as sorted even when there is no data to sort.
     */
    @Override
    public void sort(SortManager sortManager) throws LibraryException {
        if (sortManager == null)
            throw new LibraryException(
                    Dictionary.getInstance()
                            .translate("a1c91fa8-15b0-476a-b257-fc99ba2f9201", "Sort manager cannot be null.",
                                    ContextType.Error));

        _sortManager = sortManager;
        int size = sortManager.size();
        LinkedHashMap<String, Pair<ColumnType, SortDirection>> onSort = new LinkedHashMap<>();

        for (int i = 0; i < size; i++) {
            SortSpecification sort = sortManager.get(i);
            String mapping = sort.getElementDescription().getMapping();
            SortDirection sortDirection = sort.getSortDirection();
            onSort.put(mapping, Pair.create(ColumnType.Unknown, sortDirection));
        }

        this._isSorted = true;
        if (_items != null)
            _items.getData().sortData(onSort);
    }

    /**
     * Turns a split "id,text" entry into [id, text]. Entries that do not split into exactly two
     * parts give null and are skipped. "5,Other" yields [5, "Other"] and "#null#,Other" yields
     * [null, "Other"]; a non-numeric id throws NumberFormatException.
     */
    private Object[] createExtraItem(String[] tmp) {

        Object[] ret;

        if (tmp.length != 2) {
            ret = null;
        } else {

            ret = new Object[2];
            String value = tmp[1];
            // "#null#" stands for an extra item without an id
            Integer id = tmp[0].equals("#null#") ? null : Integer.parseInt(tmp[0]);

            ret[0] = id;
            ret[1] = value;
        }
        return ret;
    }

    /**
     * Builds one row per extra item with every cell null except the id and text cells. Needs
     * loaded data. With four columns and mapping ["Id", "Name"] at indices 0 and 2, item [5,
     * "Other"] becomes [5, null, "Other", null]. Column indices are looked up once, on the first
     * item.
     */
    private DataRowCollection createExtraRows(List<Object[]> extraItems, String[] extraItemsMapping) {

        DataTable table = this._items.getData();
        int columnsAmount = table.getColumns().size();

        DataRowCollection extraRows = new DataRowCollection();

        int dataColumnIndex = -1;
        int valueColumnIndex = -1;

        for (Object[] extraRow : extraItems) {

            Object[] items = new Object[columnsAmount];

            if (valueColumnIndex == -1) {
                String valueColumnMapping = extraItemsMapping[0];
                valueColumnIndex = table.getColumns().get(valueColumnMapping).getIndex();
            }

            if (dataColumnIndex == -1) {
                String dataColumnMapping = extraItemsMapping[1];
                dataColumnIndex = table.getColumns().get(dataColumnMapping).getIndex();
            }

            items[valueColumnIndex] = extraRow[0];
            items[dataColumnIndex] = extraRow[1];

            DataRow newRow = table.newRow(items);
            extraRows.add(newRow);
        }

        return extraRows;
    }

    /**
     * Rebuilds the default filter through addDefaultFilter, so repeated column and operation pairs
     * keep the last value.
     */
    private void fillDefaultFilterMap(List<FilterSpecification> filterSpecificationList) {
        _defaultFilterMap.clear();
        for (FilterSpecification item : filterSpecificationList) {
            String mapping = item.getElementDescription().getMapping();
            FilterOperation filterOperation = item.getFilterOperation();
            FilterValue filterValue = item.getFilterValue();
            addDefaultFilter(mapping, filterOperation, filterValue);
        }
    }

    /**
     * Rebuilds the default sort in list order; a repeated mapping keeps its first position but
     * takes the later direction.
     */
    private void fillDefaultSortMap(List<SortSpecification> sortSpecificationList) {
        _defaultSortMap.clear();
        for (SortSpecification item : sortSpecificationList) {
            String mapping = item.getElementDescription().getMapping();
            SortDirection sortDirection = item.getSortDirection();
            _defaultSortMap.put(mapping, Pair.create(ColumnType.Unknown, sortDirection));
        }
    }

    /**
     * Replaces the table's rows with a new collection of extra start rows, then the data rows,
     * then extra end rows. Nothing changes when there is no data or neither extra list has
     * entries.
     */
    private void fillWithExtraItems(IData items) {

        boolean extraItems = _extraItems != null && !_extraItems.isEmpty();
        boolean extraEndItems = _extraEndItems != null && !_extraEndItems.isEmpty();

        if ((extraItems || extraEndItems) && items != null) {

            DataTable table = items.getData();
            DataColumnCollection columns = table.getColumns();

            DataRowCollection collection = new DataRowCollection();
            collection.setColumns(columns);

            // Rows are built only once; later loads reuse the cached collection.
            if (extraItems && _extraRows == null) {
                _extraRows = createExtraRows(_extraItems, _extraItemsMapping);
            }
            if (_extraRows != null)
                collection.addAll(_extraRows);

            collection.addAll(table.getRows());

            if (extraEndItems && _extraEndRows == null) {
                _extraEndRows = createExtraRows(_extraEndItems, _extraEndItemsMapping);
            }
            if (_extraEndRows != null)
                collection.addAll(_extraEndRows);

            table.setRows(collection);
        }
    }

    /**
     * The single-key list is exposed only when there is exactly one primary key; otherwise null.
     */
    private List<Object> getSelectedSingleKeyValues() {
        List<Object> selectedSingleKeyValues = null;
        if (getPrimaryKeys().size() == 1)
            selectedSingleKeyValues = _selectedSingleKeyValues;
        return selectedSingleKeyValues;
    }

    /**
     * Throws when no primary key is set, then replaces the selection with rows whose first key
     * column matches one of the given values. Only Integer values can match. Rows are added in
     * table order, not list order: values [2, 9] with rows keyed 9, 4, 2 select row 9 then row 2.
     * A value listed twice adds its row twice.
     */
    @Override
    public void setSelectedSingleKeyValues(List<Object> selectedSingleKeyValues) throws LibraryException {

        if (this._primaryKeys.size() < 1) {
            throw new LibraryException(
                    Dictionary.getInstance()
                            .translate("9f12bb8f-69dd-43eb-b0ec-f677fb5db921", "Brak mappingu klucza g\u0142\u00f3wnego repozytorium.",
                                    ContextType.Error));
        }

        clearSelectedItems();
        _selectedSingleKeyValues.addAll(selectedSingleKeyValues);

        if (_items != null) {

            DataTable dataTable = _items.getData();

            if (dataTable != null) {

                DataRowCollection dataRows = dataTable.getRows();

                if (dataRows != null) {

                    Iterator<DataRow> dataRowsIterator = dataRows.iterator();

                    int primaryKeysColumnIndex = dataRows.getColumnIndex(_primaryKeys.get(0));

                    while (dataRowsIterator.hasNext()) {
                        DataRow next = dataRowsIterator.next();

                        Iterator<Object> selectedListIterator = _selectedSingleKeyValues.iterator();
                        while (selectedListIterator.hasNext()) {
                            Object selectedValue = selectedListIterator.next();

                            if (selectedValue instanceof Integer) {

                                Integer intValue = next.getValueAsInt(primaryKeysColumnIndex);
                                if (intValue != null) {
                                    boolean bothEquals = intValue.equals((Integer) selectedValue);
                                    if (bothEquals) {
                                        _selectedItems.add(next);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits on ";" into entries and each entry on ",". "1,Yes;0,No" gives two items, while
     * entries such as "a,b,c" or an empty piece are dropped by createExtraItem.
     */
    private List<Object[]> parseItems(String extraItems) {

        List<Object[]> extraItemList = new ArrayList<>();

        String[] split = extraItems.split(";");

        for (String item : split) {

            String[] tmp = item.split(",");

            Object[] extraItem = createExtraItem(tmp);

            if (extraItem != null)
                extraItemList.add(extraItem);
        }

        return extraItemList;
    }

    /**
     * Does nothing without data; the list itself is handed to the row collection.
     */
    private void setFilterColumns() {

        DataRowCollection dataRowCollection = getDataRowCollection();
        if (dataRowCollection != null)
            dataRowCollection.setFilterColumns(_filterColumns);
    }
}
