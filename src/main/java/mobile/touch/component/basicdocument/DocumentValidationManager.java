/*
 * Tracks which validators fail under each validation definition of a document, and shows those
 * failures in list UI as a per-definition flag column, row background colours and filterable
 * checkbox columns. The public addToValidate adds the flag column to the source table on first
 * use. It then records each failing validator in _elements (definition to validators) and in _rows
 * (row id to definitions), and recolours the row. getNextDefinition walks the sorted failing
 * definitions with the _position cursor, and filterList limits a list to rows flagged for one
 * definition. positionsAreValid runs the same bookkeeping for a whole document without rows.
 */
package mobile.touch.component.basicdocument;

import android.annotation.SuppressLint;

import zallatia.common.ColumnType;
import zallatia.common.CustomColor;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.IControl;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.validation.ValidationType;
import zallatia.controls.columns.TextColumn;
import zallatia.controls.multirowlist.IListWithQuickFilter;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.table.FilteredTableView;
import zallatia.controls.table.adapter.TableViewAdapter;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.pricereduction.PriceReductionDocument;

public class DocumentValidationManager
{
    /**
     * Column read from each DataRow to key _rows; putRow, removeFromRows and getDefinition all
     * look rows up by it.
     */
    private static final String ROW_ID_COLUMN_NAME = "RowId";
    /**
     * Filter column name of the document's error definition, translated once when the class loads.
     * On this column a non-zero row value is kept: addToValidate only overwrites it while it is
     * null or 0.
     */
    public static final String ERROR_VALIDATOR_FILTER_NAME = Dictionary.getInstance().translate("94ecdd94-169a-4af3-9dec-25ad1d9e8e9e", "Błędne pozycje", ContextType.UserMessage);


    /**
     * Checkbox filter column built by refreshFilter for each definition, cached so that repeated
     * refreshes reuse the same column and id.
     */
    private Map<ValidatorDefinition, IColumnInfo> _columns = new HashMap<ValidatorDefinition, IColumnInfo>();
    /**
     * Failing validators per definition. getNextDefinition sorts the keys, so navigation order
     * comes from ValidatorDefinition's ordering and not from insertion. The remove paths drop a
     * definition once its list is empty.
     */
    private Map<ValidatorDefinition, ArrayList<IValidator>> _elements = new LinkedHashMap<ValidatorDefinition, ArrayList<IValidator>>();
    @SuppressLint("UseSparseArrays")
	private Map<String, List<ValidatorDefinition>> _rows = new HashMap<String, List<ValidatorDefinition>>();

    /**
     * Last id given to a filter column; it is pre-incremented, so the first column gets id 1.
     */
    private int _columnLastId;
    /**
     * Index into the sorted failing definitions, read by getNextDefinition and positionsAreValid.
     * Only resetCounter, addCounter and setPosition move it.
     */
    private int _position = 0;
    /**
     * True only while the public addToValidate fills a newly added filter column with initial
     * values; isInitializeInProgress reports it.
     */
    private boolean _isInitializeInProgress;
    /**
     * When false, zero-quantity lines, or availability-check lines with no Availability value, are
     * taken out of validation instead of being checked.
     */
    private boolean _isSaveItemWithAmountZero;

    //region Private methods
    private Boolean addToValidate(ValidatorDefinition definition,IValidator item,boolean noDataRow) throws Exception
    {
    	// Tri-state result: true when the item passes, false when it fails and is newly recorded,
    	// null when it fails and an equal validator is already recorded. Example: the first
    	// failing call for a row returns false, and a repeat call with an equal validator returns
    	// null.
    	Boolean result = true;
    	if(!item.validate())
    	{
            result = false;
            // The list is stored only when an item is added, so a passing item never creates an
            // entry here.
            ArrayList<IValidator> list = _elements.get(definition);
            if (list == null)
            {
                list = new ArrayList<IValidator>();
            }
            if (!list.contains(item))
            {
                list.add(item);
                _elements.put(definition, list);
                // noDataRow is set for validators built without a DataRow, as in
                // positionsAreValid. putRow reads the row id through getDataRow, so it is skipped
                // for them.
                if(!noDataRow)
                {
                    putRow(item, definition);
                }
            }
            else
            {
                result = null;
            }
        }
        else if (definition != null && definition.isRemoveWhenCorrect())
        {
            // A passing item is withdrawn from an earlier failure only when its definition allows
            // it. Otherwise the recorded failure stays and the result is still true.
            ArrayList<IValidator> list = _elements.get(definition);
            if (list == null)
            {
                list = new ArrayList<IValidator>();
            }
            if (list.contains(item))
            {
                list.remove(item);
                if(!noDataRow)
                {
                    removeFromRows(item, definition);
                }
            }

			// Definitions with no failing validators left are dropped, so getNextDefinition and
			// refreshFilter no longer see them.
			if (list.isEmpty())
			{
			    _elements.remove(definition);
			}
        }
    	
    	return result;
    }

    /**
     * Validates item against definition and shows the outcome on selectedRow in the definition's
     * flag column and in BackgroundColor. Returns the row-less overload's tri-state, false for a
     * line skipped as empty, and null when any argument is null.
     */
    private Boolean addToValidate(ValidatorDefinition definition, IValidator item, DataRow selectedRow) throws Exception
    {
        Boolean result = null;

        if (definition != null && item != null && selectedRow != null)
        {
            if (!_isSaveItemWithAmountZero)
            {
                // Quantity and Availability are read from the list row, not from the validated
                // object.
                BigDecimal quantity = selectedRow.getValueAsReal("Quantity");
                if(quantity == null)
                {
                    quantity = BigDecimal.ZERO;
                }

                Boolean availability = selectedRow.getValueAsBoolean("Availability");
                Object validateObject = item.getValidateObject();
                // Availability-check lines count as empty when Availability is missing. Every
                // other line counts as empty when its quantity is zero or absent.
                boolean isGenericMechanismAvailabilityCheck = validateObject instanceof AvailabilityCheckDocumentLine ||
                        validateObject instanceof AvailabilityCheckDocumentLineEx;

                // Example: a regular line with Quantity 0 takes this branch, and one with Quantity
                // 2 falls through to normal validation.
                if ((!isGenericMechanismAvailabilityCheck && (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0))
                        || (isGenericMechanismAvailabilityCheck  && availability == null))
                {
                    // Fetched before the removal below, but it is the same list object held in
                    // _rows, so the colour is computed after this definition has been taken out.
                    List<ValidatorDefinition> definitions = getDefinition(item);
                    ArrayList<IValidator> list = _elements.get(definition);
                    if (list != null && list.contains(item))
                    {
                        list.remove(item);
                    }

                    boolean isMapRemoved = removeFromRows(item, definition);
                    if (isMapRemoved)
                    {
                        // The row is recoloured only when it actually carried this definition; the
                        // first remaining definition after sorting decides the colour.
                        Integer backgroundColor = getNextColor(definitions);
                        selectedRow.setValue("BackgroundColor", backgroundColor);
                    }

                    result = false;
                }
            }

            String filterName = definition.getFilterName();
            // -1 when the row has no flag column for this definition yet, in which case the column
            // writes below are skipped.
            int dataSelectedColumnIndex = selectedRow.getColumnId(filterName);
            if (result == null)
            {
                // noDataRow is false here, so a new failure is also recorded in _rows.
                Boolean validation = addToValidate(definition, item, false);
                if (dataSelectedColumnIndex > -1)
                {
                    Integer errorNumber = null;
                    // For the error column a non-zero value already on the row is left as is;
                    // every other flag column is rewritten.
                    if (filterName.equals(ERROR_VALIDATOR_FILTER_NAME))
                    {
                        errorNumber = selectedRow.getValueAsInt(dataSelectedColumnIndex);
                    }

                    if(errorNumber == null || errorNumber == 0)
                    {
                        // The flag is 1 for a new failure (false) or an already recorded one
                        // (null), and 0 when the item passes (true).
                        selectedRow.setValue(dataSelectedColumnIndex, validation == null ? 1 : !validation ? 1 : 0);
                    }
                }
                List<ValidatorDefinition> definitions = getDefinition(item);
                // A null result means nothing changed, so the row keeps its current colour.
                if (validation != null && definitions != null)
                {
                    Integer backgroundColor = getNextColor(definitions);
                    selectedRow.setValue("BackgroundColor", backgroundColor);
                }
                result = validation;
            }
            else
            {
                if (dataSelectedColumnIndex > -1)
                {
                    // A line skipped as empty is always unflagged for this definition.
                    selectedRow.setValue(dataSelectedColumnIndex, 0);
                }

                ArrayList<IValidator> list = _elements.get(definition);
                // Only an existing empty list is removed; a missing entry needs nothing.
                if (list != null && list.isEmpty())
                {
                    _elements.remove(definition);
                }
            }
        }

        return result;
    }
    //endregion

	//region Public Methods
	public void resetCounter()
    {
        _position = 0;
    }

    public void addCounter()
    {
    	// There is no upper bound here; once the cursor passes the last definition,
    	// getNextDefinition returns null.
    	_position++;
    }
    
    public void setPosition(int value)
    {
    	_position = value;
    }

    public void setIsSaveItemWithAmountZero(boolean isSaveItemWithAmountZero)
    {
        _isSaveItemWithAmountZero = isSaveItemWithAmountZero;
    }

    public void clearErrorValidators(DataRow dataRow) throws Exception
    {
        // Writes 0 into this row's error filter column, whatever the current value.
        final int columnIndex = dataRow.getColumnId(ERROR_VALIDATOR_FILTER_NAME);
        dataRow.setValue(columnIndex, 0);
    }

	public void filterList(IControl listControl, ValidatorDefinition currentDefinition) throws Exception
    {
        // Stays empty when the definition is not filter-include, so setFilterMap below receives no
        // conditions.
        Map<String, Map<FilterOperation, FilterValue>> filterData = new HashMap<String, Map<FilterOperation, FilterValue>>();
        if(currentDefinition.isFilterInclude())
        {
            Map<FilterOperation, FilterValue> filterStruct = new HashMap<FilterOperation, FilterValue>();
            // Rows whose flag column holds 1 match, and setOnlyOnMasterRows(false) applies the
            // condition to non-master rows as well.
            FilterValue filterValue = new FilterValue("1");
            filterValue.setOnlyOnMasterRows(false);
            filterStruct.put(FilterOperation.IsEqualTo, filterValue);

            filterData.put(currentDefinition.getFilterName(), filterStruct);
        }

        // For a MultiRowList the previous quick filter and pending editing items are cleared
        // before the new filter map is applied.
        if(listControl instanceof MultiRowList)
        {
            ((MultiRowList) listControl).clearQuickFilter();
            ((MultiRowList) listControl).getDataSource().clearEditingItems();
        }

        if (listControl instanceof IListWithQuickFilter)
        {
            IListWithQuickFilter filterSortControl = (IListWithQuickFilter) listControl;
            filterSortControl.setFilterMap(filterData);
            filterSortControl.applyFilters();
        }

        // Selection is cleared after filtering, for both list types.
        if(listControl instanceof MultiRowList)
        {
        	((MultiRowList) listControl).getCustomAdapter().clearSelection();
        }
        else if(listControl instanceof FilteredTableView)
        {
        	FilteredTableView filteredTableView = (FilteredTableView)listControl;
        	TableViewAdapter adapter = (TableViewAdapter) filteredTableView.getAdapter();
        	adapter.clearSelection();
        }
    }
	
	/**
	 * Returns the field itself, so changes made by a caller affect this manager's state.
	 */
	public Map<ValidatorDefinition, ArrayList<IValidator>> getElements()
    {
        return _elements;
    }

    public ValidatorDefinition getNextDefinition()
    {
        ValidatorDefinition result = null;
        Set<ValidatorDefinition> keys = _elements.keySet();
        // Copied into a list so it can be sorted by ValidatorDefinition's natural ordering without
        // touching _elements.
        List<ValidatorDefinition> set = new ArrayList<ValidatorDefinition>(keys);

        if(!set.isEmpty())
        {
            Collections.sort(set);
            // Example: with three failing definitions, _position 0 to 2 returns one of them and 3
            // returns null.
            if (_position < set.size())
            {
                result = set.get(_position);
            }
        }

        return result;
    }
    
    /**
     * Entry point for list rows. If the source table lacks the definition's filter column, the
     * column is added once and every row initialised. The call then goes on to the row overload,
     * which also runs when dataSource, its items or its table are null.
     */
    public Boolean addToValidate(ValidatorDefinition definition, IValidator item, DataRow selectedRow, IDataSource dataSource) throws Exception
    {
        if (dataSource != null)
        {
            if(definition != null)
            {
    	        if(item != null)
    	        {
    	            if(selectedRow != null)
    	            {
    	                IData itemSource = dataSource.getItems();
    	                if (itemSource != null)
    	                {
                            DataTable dataSourceTable = itemSource.getData();
                            if (dataSourceTable != null)
                            {
                                String filterName = definition.getFilterName();
                
                                // Add the filter column to the source table on first use
                                if ( dataSourceTable.getColumns().getColumnIndex(filterName) == -1 )
                                {
                                    // The columns are copied, cleared and reloaded with the filter
                                    // column appended. Every existing row then gets a slot for it,
                                    // and it is registered as a filter column.
                                    DataColumnCollection cols = new DataColumnCollection();
                                    cols.addAll(dataSourceTable.getColumns());
                                    dataSourceTable.clearColumns();
                                    cols.add(new DataColumn(filterName));
                                    dataSourceTable.loadColumns(cols);
                                    dataSourceTable.addColumnToDataRowCollection();
                                    int dataSelectedColumnIndex = cols.getColumnIndex(filterName);
                                    dataSourceTable.getRows().addFilterColumn(dataSelectedColumnIndex);
                
                                    // Raised only for the duration of the initialisation loop.
                                    _isInitializeInProgress = true;
                                    for (DataRow selectedDataRow : dataSourceTable.getRows())
                                    {
                                        Integer errorNumber = null;
                                        if (filterName.equals(ERROR_VALIDATOR_FILTER_NAME))
                                        {
                                        	 errorNumber = selectedDataRow.getValueAsInt(dataSelectedColumnIndex);
                                        }
                
                                        // Rows start unflagged with "0"; on the error column a row
                                        // that already holds a non-zero value keeps it.
                                        if(errorNumber == null || errorNumber == 0)
                                        {
                                            selectedDataRow.setValue(dataSelectedColumnIndex, "0");
                                        }
                                    }
                                    _isInitializeInProgress = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    
        return addToValidate(definition, item, selectedRow);
    }
    
    public boolean isInitializeInProgress()
    {
    	return _isInitializeInProgress;
    }
    
    public boolean positionsAreValid(Document document) throws Exception
    {
        // _elements is cleared before and after the check, so anything addToValidate recorded
        // earlier is discarded.
        _elements.clear();
        if (document instanceof BasicDocument || document instanceof PriceReductionDocument || document instanceof AvailabilityCheckDocument)
        {
            // Every line gets an attribute-value check and a full-amount check. Basic documents
            // also get a discount check, plus an inventory check for product-instance detail
            // outside inventory updates. The validators have no DataRow, hence noDataRow is true.
            for (DocumentLine documentLine : document.getDocumentLines())
            {
                IValidator item = new AttributeValueValidator(documentLine, null);
                addToValidate(document.getErrorValidatorDefinition(), item, true);

                FullAmountValidator fullAmountValidator = new FullAmountValidator(documentLine, null, document);
                addToValidate(document.getFullAmountValidatorDefinition(documentLine.getUnits()), fullAmountValidator, true);

                if(document instanceof BasicDocument)
                {
                    DocumentDetailLevel detailLevel = document.getDocumentDefinition().getDocumentDetailLevel();
                    InventoryDocumentActionType inventoryDocumentActionType = document.getDocumentDefinition().getInventoryDocumentActionType();

                    if(detailLevel == DocumentDetailLevel.ProductInstance && inventoryDocumentActionType != InventoryDocumentActionType.InventoryUpdate)
                    {
                        ProductInstanceInInventoryValidator productInstanceInInventoryValidator = new ProductInstanceInInventoryValidator(documentLine, null);
                        addToValidate(document.getProductInstanceInInventoryValidatorDefinition(), productInstanceInInventoryValidator, true);
                    }

                    MaxDiscountExceededValidator discountExceededValidator = new MaxDiscountExceededValidator((BasicDocumentLine)documentLine, null);
                    addToValidate(document.getMaxDiscountExceededValidatorDefinition(), discountExceededValidator, true);
                }
            }
        }

        // The document fails only when the definition at the current _position has type Error.
        // With _position 0 that is the first failing definition in sort order, so a Warning sorted
        // first leaves the result true.
        boolean result = true;
        ValidatorDefinition definition = getNextDefinition();
        if(definition != null && definition.getType() == ValidationType.Error)
        {
            result = false;
        }

        _elements.clear();

        return result;
    }

    public void refreshFilter(IListWithQuickFilter listControl)
    {
        // Only definitions with recorded failures get a column.
        Set<ValidatorDefinition> validatorDefinitions = _elements.keySet();
        for (ValidatorDefinition validatorDefinition : validatorDefinitions)
        {
            String filterName = validatorDefinition.getFilterName();

            IColumnInfo rowIdColumn = _columns.get(validatorDefinition);
            if(rowIdColumn == null)
            {
                // Built once per definition and cached in _columns: a sortable, filterable
                // checkbox column bound to the definition's flag column, with the filter name as
                // its header.
                TextColumn wrongPositionsColumn = new TextColumn();
                wrongPositionsColumn.setColumnId(++_columnLastId);
                wrongPositionsColumn.setCanUserSort(true);
                wrongPositionsColumn.setCanUserFilter(true);
                wrongPositionsColumn.setHeader(filterName);
                wrongPositionsColumn.setFieldMapping(filterName);
                wrongPositionsColumn.setColumnType(ColumnType.CheckBox);
                wrongPositionsColumn.setIsHideNotValueChoice(true);
                wrongPositionsColumn.setFilterOnlyMasterRows(false);
                wrongPositionsColumn.setIsFrozen(false);
                wrongPositionsColumn.setGroupingLevel(0);
                rowIdColumn = wrongPositionsColumn;
                _columns.put(validatorDefinition, rowIdColumn);
            }

            // Added on every refresh, cached columns included.
            listControl.addColumnToControl(rowIdColumn);
        }

        // Runs once, after all columns have been added.
        listControl.updateAvailableFilters();
    }

    /**
     * Removes each cached filter column from the control but keeps it in _columns for reuse.
     * Returns the result of the last removal, or false when no column was ever built.
     */
    boolean removeUnusedDocumentValidationFilter(IListWithQuickFilter listControl)
    {
        boolean isRemoved = false;
        
        Set<Map.Entry<ValidatorDefinition, IColumnInfo>> entrySet = _columns.entrySet();

        for (Map.Entry<ValidatorDefinition, IColumnInfo> entry : entrySet)
        {
        	IColumnInfo iColumnInfo = entry.getValue();
        	isRemoved = listControl.removeColumnFromControl(iColumnInfo);
        }

        return isRemoved;
    }

    /**
     * Records item as failing without validating it or touching _rows, and marks the definition
     * global. A duplicate item leaves both the map and the definition's global flag unchanged.
     */
    public void addToGlobalValidation(ValidatorDefinition definition, IValidator item) throws Exception
    {
        ArrayList<IValidator> list = _elements.get(definition);
        if (list == null)
        {
            list = new ArrayList<IValidator>();
        }
        if (!list.contains(item))
        {
            definition.setGlobal(true);
            list.add(item);
            _elements.put(definition, list);
        }
    }

    public void validateDefinition(ValidatorDefinition validatorDefinition) throws Exception
    {
        // Re-runs each validator recorded for the definition, without using the boolean results.
        // The definition must be present in _elements.
        ArrayList<IValidator> validators = _elements.get(validatorDefinition);

        for(IValidator validator : validators)
        {
            if(validator instanceof ConsumerPromotionObjectsSettlementValidator)
            {
                ((ConsumerPromotionObjectsSettlementValidator)validator).setGlobalValidation(true);
                // Consumer promotion settlement validators run in global mode only for this call
                // and are switched back afterwards.
                validator.validate();
                ((ConsumerPromotionObjectsSettlementValidator)validator).setGlobalValidation(false);
            }
            else
            {
                validator.validate();
            }
        }
    }
    //endregion

    private List<ValidatorDefinition> getDefinition(IValidator item)
    {
        // Definitions for the item's row, looked up by RowId; null when putRow never recorded the
        // row.
        String rowId = item.getDataRow().getValueAsString(ROW_ID_COLUMN_NAME);
        return _rows.get(rowId);
    }

    private Integer getNextColor(List<ValidatorDefinition> definitions)
    {
        Integer color;

        if(definitions != null && !definitions.isEmpty())
        {
            // Sorts the caller's list in place, which also reorders the list stored in _rows; the
            // first element after sorting picks the colour.
            Collections.sort(definitions);
            ValidatorDefinition nextDefinition = definitions.get(0);
            // Error and Warning map to fixed list colours, Unknown uses the definition's own
            // colour, and any other type gives null.
            switch (nextDefinition.getType())
            {
                case Unknown:
                    color = nextDefinition.getColor();
                    break;
                case Error:
                    color = CustomColor.ErrorListBackground;
                    break;
                case Warning:
                    color = CustomColor.WaringListBackground;
                    break;
                default:
                    color = null;
                    break;
            }
        }
        else
        {
            color = null;
        }

        return color;
    }

    private void putRow(IValidator item, ValidatorDefinition definition)
    {
        String rowId = item.getDataRow().getValueAsString(ROW_ID_COLUMN_NAME);
        List<ValidatorDefinition> list = _rows.get(rowId);
        if(list == null)
        {
            list = new ArrayList<ValidatorDefinition>();

            // On a row's first failure its current BackgroundColor is saved as the list's first
            // entry, a ValidatorDefinition built from that colour.
            Integer overrideBackgroundColor = item.getDataRow().getValueAsInt("BackgroundColor");
            ValidatorDefinition fakeDefinition = new ValidatorDefinition(overrideBackgroundColor);

            list.add(fakeDefinition);
        }

        list.add(definition);

        _rows.put(rowId, list);
    }

    private boolean removeFromRows(IValidator item, ValidatorDefinition definition) throws NumberFormatException
    {
        boolean removed = false;

        String rowId = item.getDataRow().getValueAsString(ROW_ID_COLUMN_NAME);
        List<ValidatorDefinition> list = _rows.get(rowId);
        if(list != null)
        {
            // Removes one occurrence, matched by equals; the result is true only if the row
            // carried this definition.
            removed = list.remove(definition);
        }

        return removed;
    }
}
