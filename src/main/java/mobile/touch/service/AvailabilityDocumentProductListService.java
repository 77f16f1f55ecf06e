/*
 * Keeps the rows of a product list control and the lines of an availability check document in
 * step, in both directions. handleProduct finds or creates the document line for a product and
 * fills it from the list row: listing flag, inventory state, default availability and quantity,
 * and the audited values. rewriteEntityValues copies a user's edit of the availability or quantity
 * column into the selected line. rewriteValues writes the line's values back into the row. The
 * constructor registers a listener so that each line the document adds runs addNewLine, which
 * finds the matching row or builds one and then selects it. The _reloadCorrelation and
 * _isRewriteEntityValuesEnabled flags stop these two copy directions from feeding each other, and
 * changes to the WasInspected column are held back while a filter on that column is active.
 */
package mobile.touch.service;

import android.os.Looper;
import android.util.Pair;

import zallatia.common.ColumnType;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.component.IComponent;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.validation.Binding;
import zallatia.controls.combobox.ComboBoxManager;
import zallatia.controls.combobox.SequenceWithChoiceComboBox;
import zallatia.controls.events.OnBeforeApplyFilter;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.OnPersistHandAddedLine;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationSet;
import mobile.touch.repository.document.ProductUnitRepository;
import mobile.touch.repository.productscope.ProductScopePresentationSetRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;

import neon.core.DynamicColumnsManager;

/**
 * Each instance is bound to one component, one MultiRowList and one AvailabilityCheckDocument for
 * its whole life. Subclasses can override changeAvailability and
 * getQuickProductUnitChangeComponentId.
 */
public class AvailabilityDocumentProductListService
{
	//region Fields variable: AvailabilityDocumentProductListService

	protected static final String IsEditableColumnMapping = "IsEditable";
	/**
	 * These names address columns of the control's data table;
	 * createRowInDataSourceForProductOutsideTheState writes most of them when it builds a row for
	 * a product that the loaded list did not contain.
	 */
	protected static final String IsListingColumnMapping = "IsListing";
	protected static final String InstanceExternalNumberColumnMapping = "InstanceExternalNumber";
	protected static final String ProductCatalogEntryIdColumnMapping = "ProductCatalogEntryId";
	protected static final String IsEditFromRestrictionColumnMapping = "EditFromRestriction";
	protected static final String ProductInstanceIdColumnMapping = "ProductInstanceId";
	protected static final String ProductScopeIdsColumnMapping = "ProductScopeIds";
	/**
	 * The column receives 3 when the line's unit is divisible and 0 otherwise; see
	 * updateQuantityPrecisionForLine.
	 */
	protected static final String QuantityPrecisionDataSourceMapping = "QuantityPrecision";
	private static final String SequenceColumnMapping = "Sequence";
	private static final String ProductIdColumnMapping = "ProductId";
	private static final String IsObligatoryColumnMapping = "IsObligatory";
	private static final String IsNotCompliantColumnMapping = "IsNotCompliant";
	private static final String InventoryQuantityColumnMapping = "InventoryQuantity";
	private static final String InventoryQuantityInPseudoUnitColumnMapping = "InventoryQuantityInPseudoUnit";
	private static final String InventoryQuantityIconIdColumnMapping = "InventoryQuantityIconId";
	private static final String IsInStockColumnMapping = "IsInStock";
	private static final String RowIdColumnMapping = "RowId";
	private static final String NameColumnMapping = "Name";
	private static final String MentionIconIdColumnMapping = "MentionIconId";
	private static final String FontColorColumnMapping = "FontColor";
	private static final String BackgroundColorColumnMapping = "BackgroundColor";
	private static final String BarCodeListColumnMapping = "BarCodeList";

	/**
	 * WasInspected is recomputed by refreshWasInspected. The Availability column holds 1, 0 or
	 * null, mirroring the line's Boolean availability.
	 */
	private static final String WasInspectedDataSourceName = "WasInspected";
	protected static final String AvailabilityDataSourceName = "Availability";
	protected static final String InventoryQuantityInPseudoUnitDataSourceName = "InventoryQuantityInPseudoUnit";

	/**
	 * Id of the component that holds the quick unit change combo; getQuickUnitChangeCombo looks it
	 * up in the container through getQuickProductUnitChangeComponentId, so subclasses can point to
	 * a different component.
	 */
	private static final int QuickProductUnitChangeComponentId = 82922;

	/**
	 * Compared with DynamicColumnProperties.getSourceId in setupDynamicColumnsValues to decide
	 * whether a dynamic column shows an attribute value or membership in a product scope type.
	 */
	private static final int AttributeEntityId = EntityType.Attribute.getValue();
	private static final int ProductScopeTypeEntityId = EntityType.ProductScopeType.getValue();	
	
	/**
	 * Values of the AuditedAvailability column that handleNewAuditedLine maps to true and to
	 * false; any other non-null value maps to null.
	 */
	private static final int AvailabilityCheckAvailableIconId = 1704;
	private static final int AvailabilityCheckUnavailableIconId = 1705;
	
	protected final IComponent _component;
	protected final MultiRowList _control;	
	protected final AvailabilityCheckDocument _document;
	/**
	 * Rows built by createRowInDataSourceForProductOutsideTheState are added here, and the set is
	 * emptied in updateWasInspectedFilter whenever deferred WasInspected rows are flushed.
	 */
	protected Set<DataRow> _editingRowCollection = new HashSet<DataRow>();

	/**
	 * Column names supplied by the caller. _inventoryQuantityDataSourceName may be null, and then
	 * rewriteValues does not write an inventory quantity.
	 */
	protected final String _quantityDataSourceName;
	private final String _unitDataSourceName;
	private final String _inventoryQuantityDataSourceName;

	/**
	 * While false, rewriteEntityValues ignores edits unless force is passed. rewriteValues sets it
	 * false while it writes line values into a row, so a call made during those writes does not
	 * copy them back into the line.
	 */
	protected boolean _isRewriteEntityValuesEnabled = true;
	/**
	 * Filled lazily by getQuickUnitChangeCombo and kept once found; it stays null while the
	 * component cannot be found.
	 */
	protected SequenceWithChoiceComboBox _quickUnitChangeCombo;

	// event's when add hand a new line of document
	protected OnPersistHandAddedLine _onLineAddedEvent;	
	/**
	 * Gates the quick unit combo handling and the edit-from-restriction flag in handleProduct. It
	 * is set through setCallOnAvailabilityDocument and starts as false.
	 */
	private boolean _callOnAvailabilityDocument;
	
	private ProductScopeRepository _productScopeRepository;
	/**
	 * Built on the first deteremineScopesColors call from the document's product scope list, keyed
	 * by product id, and reused afterwards.
	 */
	private Map<Integer, List<ProductScopePresentationSet>> _productScopePresentationSetMap;
	private ProductScopePresentationSetRepository _productScopePresentationSetRepository;	
	/**
	 * Maps a product catalog entry id to its divisible unit ids. It is loaded on first use in
	 * isUnitDivisible and reused for later calls, whatever ids those calls pass.
	 */
	private Map<Integer, List<Integer>> _divisibleUnits;	
	
	/**
	 * While true, adapter refreshes and fake text box updates are skipped in rewriteEntityValues,
	 * rewriteValues, rewriteQuantity and rewriteIsEditFromRestriction.
	 */
	private boolean _isInCheckAllItemsAvailabilityAsynch;
	
	//endregion

	//region Members: AvailabilityDocumentProductListService

	/* Public */

	public AvailabilityDocumentProductListService(IComponent component, MultiRowList control, AvailabilityCheckDocument document, String quantityDataSourceName,
			String unitDataSourceName, String inventoryQuantityDataSourceName)
	{
		this._component = component;
		this._control = control;
		this._document = document;
		// Instance field initializers run before this constructor body, so _onAddLine already
		// exists here. From now on, every add-line notification from the document runs
		// addNewLine().
		this._document.setOnAddLine(_onAddLine);
		this._quantityDataSourceName = quantityDataSourceName;
		this._unitDataSourceName = unitDataSourceName;
		this._inventoryQuantityDataSourceName = inventoryQuantityDataSourceName;
		
		// The hook is only installed when the document is not opened inside a basic document. It
		// flushes the deferred WasInspected rows just before the control applies its filter, so
		// the filter sees current values.
		if(!_document.isOpenInBasicDocument())
      	{
	      	this._control.setBeforeApplyFilter(new OnBeforeApplyFilter()
	        {			
				@Override
				public void beforeApplyFilter() throws Exception 
				{
					updateWasInspectedFilter();
				}
			});
      	}
	}
	
	public static boolean isOnUiThread() 
    {
        // Looper.myLooper() returns null on a thread without a looper, so the check is false on
        // plain worker threads.
        return Looper.getMainLooper().equals(Looper.myLooper());
    } 

	/**
	 * Runs on the document's add-line notification and treats the document's currently selected
	 * line as the new one. Nothing happens when no line is selected.
	 */
	public void addNewLine() throws Exception
	{
		AvailabilityCheckDocumentLineEx newLine = _document.getSelectedLine();

		if (newLine != null)
		{
			// Selects and fills the row first, then informs the listener, then reloads filter data
			// and refreshes the control so that the new product appears in the list.
			this.addNewLine(newLine);

			// notify listener about the hand added line
			if (_onLineAddedEvent != null)
			{
				_onLineAddedEvent.persistHandAddedLine(newLine);
			}

			// refresh product list after insert of new product catalog entry
			_control.reloadFilterData();
			_control.passActionRefresh();
		}
	}

	/**
	 * Finds the row that matches the line's catalog entry and instance, or builds one. It then
	 * makes that row the only selected item, writes the line's values into it and scrolls the list
	 * to it.
	 */
	public void addNewLine(AvailabilityCheckDocumentLine newLine) throws Exception
	{		
		IDataSource dataSource = _control.getDataSource();

		dataSource.clearSelectedItems();

		Integer productCatalogEntryId = newLine.getProductCatalogEntryId();
		Integer productInstanceId = newLine.getProductInstanceId();

		DataRow newRow = this.findProductInDataSource(productCatalogEntryId, productInstanceId);

		// if subject turn on the interval time grater than zero, line added hand can be not exist in datas source
		if (newRow == null)
		{
			// The built row is also re-sorted into place inside
			// createRowInDataSourceForProductOutsideTheState, so its item id is read only after
			// that step.
			newRow = this.createRowInDataSourceForProductOutsideTheState(newLine);
		}

		// The selection must hold exactly this row, because rewriteValues() works on the first
		// selected item.
		dataSource.clearSelectedItems();
		dataSource.addSelectedItem(newRow);

		this.rewriteValues();

		int itemPosition = newRow.getItemId();

		this._control.scrollToItemId(itemPosition);
	}
	
	/**
	 * Has an effect only when document calls are enabled and the call is made on the UI thread.
	 * The combo is shown only when hideCombo is false and the line's quantity is editable (value
	 * 1). When shown, the combo's choices are refreshed for this line, its unit is preselected,
	 * and UnitId is bound to SelectedValue. Each call adds another binding and listener, which is
	 * why handleProduct disconnects before it connects.
	 */
	public void connectQuickUnitChangeComboWithSelectedLine(DocumentLine line, boolean hideCombo) throws Exception
	{
		if (_callOnAvailabilityDocument && isOnUiThread())
		{
			// combo to change order unit
			SequenceWithChoiceComboBox quickUnitChange = this.getQuickUnitChangeCombo();

			if (quickUnitChange != null)
			{
				boolean visible = false;
				
				if(hideCombo)
				{
					visible = false;
				}
				else
				{
					// Any value other than 1, such as 0, hides the combo.
					visible = line.getIsQuantityEditable() == 1;
				}

				quickUnitChange.setVisible(visible);

				if (visible)
				{
					EntityData entityData = new EntityData();
					Entity entity = EntityType.AvailabilityCheckDocumentLine.getEntity();

					entityData.addEntityElement(entity, line);

					ComboBoxManager comboBoxManager = quickUnitChange.getManager();
					comboBoxManager.refresh(entityData);

					quickUnitChange.setSelectedValue(line.getUnitId());

					Binding binding = new Binding(line, quickUnitChange, "UnitId", "SelectedValue");

					quickUnitChange.addBinding(binding);
					quickUnitChange.addOnSelectedChanged(_onQuickUnitChangeComboChanged);
				}
			}
		}
	}

	/**
	 * Removes the change listener and every binding from the combo and clears its selection,
	 * undoing connectQuickUnitChangeComboWithSelectedLine. It has the same UI-thread and flag
	 * preconditions.
	 */
	public void disconnectQuickUnitChangeComboWithSelectedLine() throws Exception
	{
		if (_callOnAvailabilityDocument && isOnUiThread())
		{
			SequenceWithChoiceComboBox quickUnitChange = this.getQuickUnitChangeCombo();

			if (quickUnitChange != null)
			{
				_quickUnitChangeCombo.removeOnSelectedChanged(_onQuickUnitChangeComboChanged);
				quickUnitChange.clearBindings();

				ComboBoxManager manager = quickUnitChange.getManager();
				manager.clearSelection();
			}
		}
	}

	/**
	 * Scans the rows linearly and returns the first row whose catalog entry id matches. A null
	 * instanceId matches any instance. For example, with rows (5, 10) and (5, 11), asking for (5,
	 * 11) returns the second row and asking for (5, null) returns the first. It returns null when
	 * there is no data source, items or table, or when nothing matches.
	 */
	public DataRow findProductInDataSource(int productCatalogEntryId, Integer instanceId) throws NumberFormatException
	{
		DataRow dataRow = null;
		IDataSource dataSource = _control.getDataSource();

		if (dataSource != null)
		{
			IData items = dataSource.getItems();

			if (items != null)
			{
				DataTable data = items.getData();

				if (data != null)
				{
					DataRowCollection rows = data.getRows();
					Iterator<DataRow> rowsIterator = rows.fullIterator();

					final int CatalogEntryIdColumnIndex = rows.getColumnIndex(ProductCatalogEntryIdColumnMapping);
					final int InstanceIdColumnIndex = rows.getColumnIndex(ProductInstanceIdColumnMapping);

					// The loop stops as soon as a row is found, so the earliest match in full
					// iteration order wins.
					while (rowsIterator.hasNext() && dataRow == null)
					{
						DataRow currentRow = rowsIterator.next();
						Integer currentRowCatalogEntry = currentRow.getValueAsInt(CatalogEntryIdColumnIndex);
						Integer currentInstanceId = currentRow.getValueAsInt(InstanceIdColumnIndex);

						// current row has the same instance id then product
						if (currentRowCatalogEntry != null && currentRowCatalogEntry == productCatalogEntryId)
						{
							if (instanceId == null || instanceId.equals(currentInstanceId))
							{
								dataRow = currentRow;
							}
						}
					}
				}
			}
		}

		return dataRow;
	}

	/**
	 * Uses the same matching rules as findProductInDataSource but takes both ids from the document
	 * line. Because equals is used, a line with a null catalog entry id never matches.
	 */
	public DataRow findRowForDocumentLine(AvailabilityCheckDocumentLine documentLine) throws NumberFormatException
	{
		DataRow foundRow = null;

		Integer documentLineProductCatalogEntryId = documentLine.getProductCatalogEntryId();
		Integer documentLineProductInstanceId = documentLine.getProductInstanceId();

		DataRowCollection dataRowCollection = this.getDataRowCollection();

		if (dataRowCollection != null)
		{
			int productCatalogEntryIdColumnIndex = dataRowCollection.getColumnIndex(ProductCatalogEntryIdColumnMapping);
			int productInstanceIdColumnIndex = dataRowCollection.getColumnIndex(ProductInstanceIdColumnMapping);

			Iterator<DataRow> rowCollectionIterator = dataRowCollection.fullIterator();

			while (rowCollectionIterator.hasNext() && foundRow == null)
			{
				DataRow currentRow = rowCollectionIterator.next();

				Integer rowProductCatalogEntryId = currentRow.getValueAsInt(productCatalogEntryIdColumnIndex);
				Integer rowProductInstanceId = currentRow.getValueAsInt(productInstanceIdColumnIndex);

				if (rowProductCatalogEntryId != null && rowProductCatalogEntryId.equals(documentLineProductCatalogEntryId))
				{
					if (documentLineProductInstanceId == null || documentLineProductInstanceId.equals(rowProductInstanceId))
					{
						foundRow = currentRow;
					}
				}
			}
		}

		return foundRow;
	}

	/**
	 * Walks from the control to its data source, items and table. A null at any step makes the
	 * result null.
	 */
	public DataRowCollection getDataRowCollection()
	{
		DataRowCollection dataRowCollection = null;

		if (_control != null)
		{
			IDataSource dataSourceBase = _control.getDataSource();

			if (dataSourceBase != null)
			{
				IData items = dataSourceBase.getItems();

				if (items != null)
				{
					DataTable dataTable = items.getData();

					if (dataTable != null)
					{
						dataRowCollection = dataTable.getRows();
					}
				}
			}
		}

		return dataRowCollection;
	}

	/**
	 * Convenience overload that passes no row, no default values and no product scope ids.
	 */
	public void handleProduct(int productCatalogEntryId, String serialNumber, Integer productInstanceId, Integer inventoryEntryId) throws Exception
	{
		this.handleProduct(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId, null, false);
	}
	
	public void handleProduct(int productCatalogEntryId, String serialNumber, Integer productInstanceId, Integer inventoryEntryId, String productScopeIds) throws Exception
	{
		this.handleProduct(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId, null, false, productScopeIds);
	}

	public void handleProduct(Integer productCatalogEntryId, String serialNumber, Integer productInstanceId, Integer inventoryEntryId, DataRow dataRow, boolean setDefaulValueForNewRow) throws Exception
	{
		this.handleProduct(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId, dataRow, setDefaulValueForNewRow, null);
	}
	
	/**
	 * The full variant. It finds or creates the document line for the product, selects it, and
	 * fills it from a list row: the given dataRow, or else the first selected row. It copies the
	 * listing flag, inventory state, optional defaults, audited values for new lines and the
	 * edit-from-restriction flag, then reattaches the quick unit combo to the selected line.
	 */
	public void handleProduct(Integer productCatalogEntryId, String serialNumber, Integer productInstanceId, Integer inventoryEntryId, DataRow dataRow, boolean setDefaulValueForNewRow, String productScopeIds) throws Exception
	{
		// detach binding with quick product unit change combo
		if (_callOnAvailabilityDocument)
		{
			// The combo is still bound to the previously selected line. It is detached here and
			// reattached to the current selection at the end of this method.
			this.disconnectQuickUnitChangeComboWithSelectedLine();
		}

		// find document line that match product
		AvailabilityCheckDocumentLine documentLine = _document.getDocumentLine(productCatalogEntryId, productInstanceId);

		// check if document line is new
		boolean lineIsNew = documentLine == null;

		if (lineIsNew)
		{
			// create new one
			documentLine = _document.createNewDocumentLine(productCatalogEntryId, null, serialNumber, productInstanceId, false, false, inventoryEntryId, true, productScopeIds);
			
			// Only new lines of a document that audits another document take the audited values.
			// They come from the given row or, when no row is given, from the first selected row.
			if (_document.getAuditedDocumentId() != null)
			{
				DataRow selectedItem = null;

				if (dataRow == null)
				{
					List<DataRow> selectedItems = _control.getSelectedItems();
					if (selectedItems != null && !selectedItems.isEmpty())
					{
						selectedItem = selectedItems.get(0);
					}
				}
				else
				{
					selectedItem = dataRow;
				}

				if (selectedItem != null)
				{
					this.handleNewAuditedLine(documentLine, selectedItem);
				}
			}
		}
		else
		{
			// set exist line as selected
			_document.setSelectedLine(documentLine);
		}

		// get data row from data source
		DataRow foundRow = null;

		if (dataRow != null)
		{
			foundRow = dataRow;
		}
		else
		{
			List<DataRow> selectedRows = _control.getSelectedItems();
			if (selectedRows != null && !selectedRows.isEmpty())
			{
				foundRow = selectedRows.get(0);
			}
		}
		
		Integer inListing = null;

		if (foundRow != null)
		{
			inListing = foundRow.getValueAsInt(IsListingColumnMapping);
		}
		
		// The line is in the listing only when the column holds 1. A missing row, a null value or
		// any other number gives false.
		documentLine.setInListing((inListing != null && inListing == 1));
		
		// set inventory state from data row
    	if(foundRow != null && _document.isInventoryDefinitionConsistentWithDocument())
    	{
    		Boolean isOutsideInventory = documentLine.isOutsideInventory();
    		
    		if(isOutsideInventory != null && isOutsideInventory)
    		{ 			
                documentLine.setInventoryState(BigDecimal.ZERO);
    		}
    		else
    		{
    			BigDecimal inventoryState = foundRow.getValueAsReal(InventoryQuantityInPseudoUnitDataSourceName);
                 
                 documentLine.setInventoryState(inventoryState);
                 documentLine.setInventoryPseudoQuantity(inventoryState);
    		}
    	}

		boolean isProductMatrix = _document.isDefaultValuesFromSurvey();

		// set default values from data row
		if (setDefaulValueForNewRow && foundRow != null && (lineIsNew || isProductMatrix) && _document.hasDefaultValues())
		{
			if (isProductMatrix)
			{
				// In survey mode the values come from the document's per-product collection, keyed
				// by catalog entry id. Each half of the pair is applied only when it is non-null.
				Pair<Boolean, BigDecimal> defaultProductValues = _document.getProductWithDefaultValueCollection().get(productCatalogEntryId);
				if (defaultProductValues.first != null)
				{
					documentLine.setAvailability(defaultProductValues.first, false);
				}
				if (defaultProductValues.second != null)
				{
					documentLine.setQuantity(defaultProductValues.second, false);
				}
			}
			else
			{
				// set availability
				Integer availability = foundRow.getValueAsInt(AvailabilityDataSourceName);
				if (availability != null)
				{
					// 1 maps to true and any other non-null value maps to false.
					Boolean availabilityAsBoolean = (availability == 1);
					documentLine.setAvailability(availabilityAsBoolean, false);
				}

				// set quantity
				BigDecimal quantity = foundRow.getValueAsReal(_quantityDataSourceName);
				if(quantity != null)
				{
					documentLine.setQuantity(quantity, false);
				}
			}			
		}

		if (_callOnAvailabilityDocument)
		{
			// set is edit from restriction
			Integer editFromRestriction = foundRow != null ? foundRow.getValueAsInt(IsEditFromRestrictionColumnMapping) : null;
			// A missing row or a null column value gives 0.
			documentLine.setIsEditFromRestriction(editFromRestriction == null ? 0 : editFromRestriction);
			
			AvailabilityCheckDocumentLineEx selectedLine = _document.getSelectedLine();
			
			// Reattaches the combo only when the selected line wraps a basic line.
			if(selectedLine != null && selectedLine.getBasicLine() != null)
			{
				// attach binding to quick change unit combo
				this.connectQuickUnitChangeComboWithSelectedLine(selectedLine, false);
			}
		}
	}

	public boolean isRewriteEntityValuesEnabled()
	{
		return _isRewriteEntityValuesEnabled;
	}

	/**
	 * Temporarily switched off by rewriteValues(DataRow). Callers that switch it off themselves
	 * must switch it back on, or rewriteEntityValues will ignore every edit until force is used.
	 */
	public void setRewriteEntityValuesEnabled(boolean isRewriteEntityValuesEnabled)
	{
		this._isRewriteEntityValuesEnabled = isRewriteEntityValuesEnabled;
	}

	/**
	 * Same as the four-argument form with force set to false, so the enabled flag decides.
	 */
	public boolean rewriteEntityValues(String columnName, boolean isWasInspectedFilterSet, boolean refreshAdapter) throws Exception
	{
		return rewriteEntityValues(columnName, isWasInspectedFilterSet, false, refreshAdapter); 	
	}
	
	/**
	 * Re-entrancy guard. While one column's change is copied into the line and the other column is
	 * rewritten from the line, a nested call for either column does nothing. For example, when
	 * Availability changes, rewriteQuantity writes the line's quantity into the row; if that write
	 * calls back for the quantity column, the guard is false and the call is ignored.
	 */
	private boolean _reloadCorrelation = true;
	
	
	/**
	 * Copies an edit of the first selected row into the document's selected line. Only the
	 * Availability column and the quantity column are handled; for any other column, or when
	 * nothing is selected, it returns false. A true result means the line was changed and
	 * persisted.
	 */
	public boolean rewriteEntityValues(String columnName, boolean isWasInspectedFilterSet, boolean force, boolean refreshAdapter) throws Exception
	{
		boolean changeAvailability = false;

		if (_isRewriteEntityValuesEnabled || force)
		{
			boolean anyChange = false;
			AvailabilityCheckDocumentLineEx availabilityLine = _document.getSelectedLine();
			List<DataRow> selectedItems = _control.getSelectedItems();
			if (!selectedItems.isEmpty())
			{
				DataRow selectedRow = selectedItems.get(0);

				if (columnName.equals(AvailabilityDataSourceName))
				{
					if (_reloadCorrelation)
					{
						_reloadCorrelation = false;
						
						// set new availability
						Integer availability = selectedRow.getValueAsInt(AvailabilityDataSourceName);
						// null stays null, 1 becomes true, and any other value becomes false.
						availabilityLine.setAvailability(availability == null ? null : (availability == 1 ? true : false));
						anyChange = true;
						// The row's quantity is then overwritten with whatever quantity the line
						// now holds, which keeps the two columns consistent with the line.
						rewriteQuantity(availabilityLine, selectedRow);						
						_reloadCorrelation = true;
					}
				}
				else if (columnName.equals(_quantityDataSourceName))
				{
					if (_reloadCorrelation)
					{
						_reloadCorrelation = false;
												
						// set new quantity
						BigDecimal quantity = selectedRow.getValueAsReal(_quantityDataSourceName);
						availabilityLine.setQuantity(quantity);
						anyChange = true;
						// The mirror case: after a quantity edit, the row shows the line's current
						// availability.
						rewriteAvailability(availabilityLine, selectedRow);
						_reloadCorrelation = true;
					}
				}

				if (anyChange)
				{
					// refresh WasInspected column
					if (isWasInspectedFilterSet)
					{
						// WasInspected is updated now, or held back while a filter on that column
						// is active.
						this.recheckWasInspected(selectedRow);
					}

					// rewrite values to document line
					availabilityLine.persistBaseEntityValues();

					// do an operation possible after change row values
					this.changeAvailability(selectedRow);

					// repaint adapter with actual values
					if(!_isInCheckAllItemsAvailabilityAsynch && refreshAdapter)
					{
						_control.refreshAdapter();
					}

					// return thet event was occured
					changeAvailability = true;
				}
			}
		}

		return changeAvailability;
	}
	
	/**
	 * Requires a selected row in the control and a selected line in the document; both are read
	 * without null checks. A deleted line has its row removed from the table; any other line has
	 * its values written into the row.
	 */
	public void rewriteValues() throws Exception
	{
		// get actuall document line and product catalog entry
		AvailabilityCheckDocumentLineEx selectedLine = _document.getSelectedLine();
		DataRow dataRow = _control.getSelectedItems().get(0);

		if (selectedLine.isDeleted())
		{
			// remove row from data source
			DataRowCollection dataRowCollection = this.getDataRowCollection();
			dataRowCollection.remove(dataRow);
		}
		else
		{
			this.rewriteValues(dataRow);
		}

		if(!_isInCheckAllItemsAvailabilityAsynch)
		{
			_control.refreshAdapter();
			_control.updateFakeTextBox();
		}
		
		// Called in every case, including during the asynchronous check of all items, when the
		// refresh above is skipped.
		_control.attachFakeTextBoxToAdapter(true);
	}
	
	/**
	 * Writes the selected line into the given row in a fixed order: quantity, quantity precision,
	 * unit, audited quantity, availability, then inventory quantity. Edits are switched off for
	 * all writes except the inventory quantity, so they are not copied back into the line.
	 */
	public void rewriteValues(DataRow dataRow) throws Exception
    {
    	// get actuall document line and product catalog entry
        AvailabilityCheckDocumentLineEx selectedLine = _document.getSelectedLine();
        
     	// get original availability value
        Boolean originalAvailability = selectedLine.getAvailability();
        
        this.setRewriteEntityValuesEnabled(false);

        // refresh quantity	        
        this.rewriteQuantity(selectedLine, dataRow);

        // refresh quantity precision
        Integer productCatalogEntryId = selectedLine.getProductCatalogEntryId();
        Integer unitId = selectedLine.getUnitId();
        this.updateQuantityPrecisionForLine(dataRow, productCatalogEntryId, unitId);

        // refresh unit
        this.rewriteUnit(selectedLine, dataRow);
        
        // refresh auditing quantity
        this.updateAuditingQuantityForLine(selectedLine, dataRow);

        // refresh availability
        this.rewriteAvailability(originalAvailability, dataRow);
        
        this.setRewriteEntityValuesEnabled(true);

        // refresh inventory quantity
        if (_inventoryQuantityDataSourceName != null)
        {
            // The pseudo-unit inventory quantity from the row is converted into the line's
            // selected unit.
            BigDecimal quantity = this.calculateInventoryQuantityFromUnit(selectedLine, dataRow);
            dataRow.setValue(_inventoryQuantityDataSourceName, quantity);
        }
    }

	/**
	 * <p>Determine if the list control would call function to update availability/inventory data from AvailabilityCheckDocument</p>
	 *  
	 * @param value - specify whether it would call function from document
	 */ 
	public void setCallOnAvailabilityDocument(boolean value)
	{
		_callOnAvailabilityDocument = value;
	}
	
	public void setIsInCheckAllItemsAvailabilityAsynch(boolean value)
	{
		_isInCheckAllItemsAvailabilityAsynch = value;
	}
	
	public void setOnLineAddedEvent(OnPersistHandAddedLine value)
	{
		_onLineAddedEvent = value;
	}

	/**
	 * Runs only for a new document or one whose defaults come from a survey. It first applies
	 * default values to every row whose catalog entry id has defaults. It then decides from app
	 * parameters whether the availability and quantity columns can be edited and passes both
	 * results to the document.
	 */
	public void setupDefaultValues() throws Exception
	{
        if(_document.isNew() || _document.isDefaultValuesFromSurvey())
        {
        	if (_document.hasDefaultValues())
        	{
	            DataRowCollection dataRowCollection = this.getDataRowCollection();
	
	            if (dataRowCollection != null)
	            {
	                Iterator<DataRow> dataRowIterator = dataRowCollection.fullIterator();
	                Map<Integer, Pair<Boolean, BigDecimal>> defaultProductValuesCollection = _document.getProductWithDefaultValueCollection();
	
	                // load unit cache for product list
	                List<Integer> productCollection = new ArrayList<Integer>(defaultProductValuesCollection.keySet());
	                // Units of all products that have defaults are loaded in one batch before the
	                // rows are handled one by one.
	                _document.loadUnitCache(productCollection);
	
	                int productColumnIndex = dataRowCollection.getColumnIndex(ProductCatalogEntryIdColumnMapping);
	                
	                while (dataRowIterator.hasNext())
	                {
	                    DataRow dataRow = dataRowIterator.next();
	                    Integer productCatalogEntryId = dataRow.getValueAsInt(productColumnIndex);
	
	                    if (defaultProductValuesCollection.containsKey(productCatalogEntryId))
	                    {
	                        // Passes the row explicitly and asks for defaults, so handleProduct
	                        // takes its values from this row instead of the selection.
	                        this.handleProduct(productCatalogEntryId, null, null, null, dataRow, true);
	                    }
	                }
	            }
        	}
        	
            AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();
            
            IAppParameterValue entryMatrixAvailabilityCheckAppParameterValue = appParameterValueManager.getAppParameterValue(122, _document.getDocumentDefinitionId(), _document.getClientPartyRoleId());
            IAppParameterValue entryMatrixAvailabilityQuantityAppParameterValue = appParameterValueManager.getAppParameterValue(123, _document.getDocumentDefinitionId(), _document.getClientPartyRoleId());

            // A column stays editable only when its parameter has no value.
            boolean enableAvailability = !entryMatrixAvailabilityCheckAppParameterValue.hasValue();
            boolean enableQuantity = !entryMatrixAvailabilityQuantityAppParameterValue.hasValue();
            
            IAppParameterValue correlationAppParameterValue = _document.getAvailabilityAndQuantityCorrelationParameterValue();
            
            // The correlation parameter is checked only when exactly one of the two columns is
            // enabled, and it can then disable the other one too. For example, with availability
            // enabled, quantity disabled and -2948 in the list, availability becomes disabled as
            // well.
            if(correlationAppParameterValue != null && correlationAppParameterValue.hasValue())
            {
            	List<Integer> intValues = correlationAppParameterValue.getIntValues();
            	
            	if(enableAvailability && !enableQuantity)
            	{
            		enableAvailability = intValues.contains(-2949) || intValues.contains(-2948)? false : true;
            	}
            	else if(!enableAvailability && enableQuantity)
            	{
            		enableQuantity = intValues.contains(-2947) || intValues.contains(-2946) ? false : true;
            	}
            }
            
            IColumnInfo columnInfo;
            
            columnInfo = _control.findColumn(AvailabilityDataSourceName);
            if(columnInfo != null)
            {
            	// The availability column is changed through setIsEditable, while the quantity
            	// column below is changed through setEnabled.
            	columnInfo.setIsEditable(enableAvailability);
            }
            
            columnInfo = _control.findColumn(_quantityDataSourceName);
            if(columnInfo != null)
            {
            	columnInfo.setEnabled(enableQuantity);
            }
            
            _document.setEditable(enableAvailability, enableQuantity);
        }
	}

    /**
     * Fills each dynamic column of the row. Attribute columns receive the entry's attribute
     * display value, and product scope type columns receive 1 or 0 for membership. Columns without
     * dynamic properties, or with any other source id, are left alone.
     */
    public void setupDynamicColumnsValues(DataRow dataRow, ProductCatalogEntry productCatalogEntry) throws Exception
    {
        Iterator<IColumnInfo> columnsIterator = _control.getColumnIterator();

        while (columnsIterator.hasNext())
        {
            IColumnInfo columnInfo = columnsIterator.next();
            DynamicColumnProperties dynamicColumnProperties = columnInfo.getDynamicColumnProperties();

            if (dynamicColumnProperties != null)
            {
                if (dynamicColumnProperties.getSourceId() == AvailabilityDocumentProductListService.AttributeEntityId)
                {
                    // set property for attribute
                    int attributeId = dynamicColumnProperties.getSourceElementId();
                    AttributeValue attributeValue = productCatalogEntry.getAttributeValue(attributeId);

                    this.setAttributeValue(dataRow, attributeId, attributeValue);
                }
                else if (dynamicColumnProperties.getSourceId() == AvailabilityDocumentProductListService.ProductScopeTypeEntityId)
                {
                    // set property for product scope type
                    int productScopeTypeId = dynamicColumnProperties.getSourceElementId();

                    this.setInScopeTypeValue(dataRow, productScopeTypeId);
                }
            }
        }
    }	

	//endregion

	//region Members: AvailabilityDocumentProductListService - private

    protected void changeAvailability(DataRow dataRow) throws Exception
    { }
	
	/**
	 * Builds a list row for a product the loaded list does not contain, using the table's
	 * loadDataRow with a null value array as wide as the table. It fills fixed values: editable,
	 * compliant, zero inventory, not in stock, and RowId set to the catalog entry id as text.
	 * Listing and obligatory come from the repository for the document's scopes, and the
	 * restriction flag from checkRestriction. It then fills dynamic columns and master-row scope
	 * colours and re-sorts the whole table.
	 */
	protected DataRow createRowInDataSourceForProductOutsideTheState(DocumentLine hangAddedLine) throws Exception
    {
        DataRow dataRow = null;

        IDataSource dataSource = _control.getDataSource();

        if (dataSource != null)
        {
            IData items = dataSource.getItems();

            if (items != null)
            {
                DataTable dataTable = items.getData();
                // Unlike the data source and items, dataTable is used without a null check.
                DataColumnCollection columns = dataTable.getColumns();
                int columnsCount = columns.size();
                Object[] rowData = new Object[columnsCount];
                dataRow = dataTable.loadDataRow(rowData);

                Integer productCatalogEntryId = hangAddedLine.getProductCatalogEntryId();
                String productCatalogEntryName = hangAddedLine.getProductName();
                Integer productId = hangAddedLine.getProductId();
                ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);
                Integer sequence = productCatalogEntry.getSequence();
                Integer isObligatory, isListing;
                
                // The repository is created once and kept for later rows.
                if(_productScopeRepository == null)
                {
                	_productScopeRepository = new ProductScopeRepository(null);
                }
                
                List<ProductScope> productScopeList = _document.getProductScopeList();
                
                Pair<Integer, Integer> pair = _productScopeRepository.getIsProductInListingOrIsObligatory(productId, productScopeList);
                
                // The pair holds the listing flag first and the obligatory flag second.
                isListing = pair.first;
                isObligatory = pair.second;
                
                final int isNotCompliant = 0;
                String barCodeList = productCatalogEntry.getBarCodeList();

                StringBuilder rowId = new StringBuilder();
                rowId.append(productCatalogEntryId);

                BigDecimal inventoryQuantity = BigDecimal.ZERO;
                BigDecimal inventoryQuantityInPseudounit = BigDecimal.ZERO;
                int isInStock = 0;
                Integer mentionIconId = null;

                // default value for IsEditFromRestriction == 1
                int isEditFromRestriction = this.checkRestriction(productId);

                // is line with a product editable
                int isEditable = 1;

                // one of product can't ready for presentation
                int inventoryIconId = 1355;

                dataRow.setValue(ProductCatalogEntryIdColumnMapping, productCatalogEntryId);
                dataRow.setValue(AvailabilityDocumentProductListService.NameColumnMapping, productCatalogEntryName);
                dataRow.setValue(AvailabilityDocumentProductListService.IsEditableColumnMapping, isEditable);
                dataRow.setValue(AvailabilityDocumentProductListService.IsEditFromRestrictionColumnMapping, isEditFromRestriction);
                dataRow.setValue(ProductIdColumnMapping, productId);
                dataRow.setValue(SequenceColumnMapping, sequence);
                dataRow.setValue(IsObligatoryColumnMapping, isObligatory);
                dataRow.setValue(IsListingColumnMapping, isListing);                
                dataRow.setValue(IsNotCompliantColumnMapping, isNotCompliant);
                dataRow.setValue(InventoryQuantityColumnMapping, inventoryQuantity);
                dataRow.setValue(InventoryQuantityIconIdColumnMapping, inventoryIconId);
                dataRow.setValue(InventoryQuantityInPseudoUnitColumnMapping, inventoryQuantityInPseudounit);
                dataRow.setValue(IsInStockColumnMapping, isInStock);
                dataRow.setValue(RowIdColumnMapping, rowId.toString());
                dataRow.setValue(MentionIconIdColumnMapping, mentionIconId);
                dataRow.setValue(BarCodeListColumnMapping, barCodeList);

                // Tracked so that updateWasInspectedFilter can clear it together with the deferred
                // rows.
                _editingRowCollection.add(dataRow);
                
                this.setupDynamicColumnsValues(dataRow, productCatalogEntry);
                
                // true selects the master-row background colour in deteremineScopesColors.
                this.deteremineScopesColors(dataRow, productId, true);

                // apply simple sort by column which is set in subject
                String orderColumn = _control.getSortMapping();
                SortDirection sortDirection = _control.getSortDirection();

                // With no sort column set on the control, rows are ordered by Sequence in
                // ascending order.
                if (orderColumn == null)
                {
                    orderColumn = SequenceColumnMapping;
                    sortDirection = SortDirection.Ascending;
                }

                // A single-key sort; ColumnType.Unknown is passed as the column type.
                LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortCollection = new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();
                sortCollection.put(orderColumn, Pair.create(ColumnType.Unknown, sortDirection));

                // refresh order of set product list
                dataSource.getItems().getData().sortData(sortCollection);
            }
        }

        return dataRow;
    }
	
	/**
	 * Applies each presentation set of the product's scopes to the row: background colour (the
	 * master or slave variant), text colour, or icon id. When several sets share a mode, the last
	 * one in the list wins. When the map is null or empty, or the product has no sets, the row is
	 * left unchanged.
	 */
	protected void deteremineScopesColors(DataRow row, Integer productId, boolean isMasterRow) throws Exception
	{
		// The repository and the map are created together on the first call only, from the
		// document's product scope list at that time.
		if(_productScopePresentationSetRepository == null)
        {
        	_productScopePresentationSetRepository = new ProductScopePresentationSetRepository(null);
        	_productScopePresentationSetMap = _productScopePresentationSetRepository.findForProductList(_document.getProductScopeList());
        }
        
        if(_productScopePresentationSetMap != null && !_productScopePresentationSetMap.isEmpty())
        {
	        List<ProductScopePresentationSet> productScopePresentationSetCollection = _productScopePresentationSetMap.get(productId);
	        
	        if(productScopePresentationSetCollection != null)
	        {
               	Integer color;
	            
		        for(ProductScopePresentationSet productScopePresentationSet : productScopePresentationSetCollection)
		        {
		        	ProductScopePresentationMode mode = productScopePresentationSet.getProductScopePresentationMode();
		        	
		        	switch(mode)
		        	{
			        	case MentionTheBackgroundColor:
			        		// Master rows use the set's main colour; other rows use its slave-row
			        		// background colour.
			        		color = isMasterRow ? productScopePresentationSet.getColor() : productScopePresentationSet.getBackColorForSlaveRow();
			        		
			        		row.setValue(AvailabilityDocumentProductListService.BackgroundColorColumnMapping, color);
			        		break;
			        	case MentionTheTextColor:
			        		color = productScopePresentationSet.getColor();
			        		
			        		row.setValue(AvailabilityDocumentProductListService.FontColorColumnMapping, color);
			        		break;
			        	case MentionTheIcon:
			        		row.setValue(AvailabilityDocumentProductListService.MentionIconIdColumnMapping, productScopePresentationSet.getBinaryDataId());
			        		break;
			        	default:
		        	}
		        }
	        }
        }
	}
	
	/**
	 * Overridable so that subclasses can look the combo up under a different component id.
	 */
	protected int getQuickProductUnitChangeComponentId()
	{
		return QuickProductUnitChangeComponentId;
	}
	
	/**
	 * Resolves the combo through the container's original component and its mediator object. It is
	 * cached once found; while the lookup fails it returns null and retries on the next call.
	 */
	protected SequenceWithChoiceComboBox getQuickUnitChangeCombo()
	{
		if (_quickUnitChangeCombo == null && _component != null)
		{
			int quickProductUnitChangeComponentId = this.getQuickProductUnitChangeComponentId();
			
			IComponent originalComponent = this._component.getContainer().getOriginalComponent(quickProductUnitChangeComponentId);
	
			if (originalComponent != null)
			{
				ComponentObjectMediator componentObjectMediator = originalComponent.getComponentObjectMediator();
	
				if (componentObjectMediator != null)
				{
					_quickUnitChangeCombo = (SequenceWithChoiceComboBox) componentObjectMediator.getObject();
				}
			}
		}
		return _quickUnitChangeCombo;
	}
	
	/**
	 * Returns the first selected row, or null when the selection is null or empty.
	 */
	protected DataRow getSelectedRow()
	{
		DataRow result = null;

		List<DataRow> selectedRows = _control.getSelectedItems();

		if (selectedRows != null && !selectedRows.isEmpty())
		{
			result = selectedRows.get(0);
		}

		return result;
	}
	
	/**
	 * Persists the selected line after its unit changed through the combo binding. It copies the
	 * unit id and name into the first selected row's UnitId and Unit columns and repaints the
	 * list. Nothing happens unless document calls are enabled and a line is selected.
	 */
	protected void handleQuickUnitChangeComboChanged() throws Exception
	{
		if (_callOnAvailabilityDocument)
		{
			AvailabilityCheckDocumentLineEx selectedLine = _document.getSelectedLine();

			if (selectedLine != null)
			{
				selectedLine.persist();

				boolean existSelectedItem = !_control.getSelectedItems().isEmpty();

				if (existSelectedItem)
				{
					DataRow selectedRow = _control.getSelectedItems().get(0);

					Integer unitId = selectedLine.getUnitId();
					String unitName = selectedLine.getUnitName();

					selectedRow.setValue("UnitId", unitId);
					selectedRow.setValue("Unit", unitName);
				}
				
				// refresh list
				_control.refreshAdapter();
			}
		}
	}
	
	/**
	 * Rows whose WasInspected value waits for the next filter application; the contains check
	 * keeps each row listed once.
	 */
	private List<DataRow> _rowsToRefreshWasInscpectedFilter = new ArrayList<DataRow>();
	
	/**
	 * While the control filters on WasInspected, the row is only queued and is updated by
	 * updateWasInspectedFilter before the filter runs. Otherwise it is updated at once.
	 */
	protected void recheckWasInspected(DataRow row) throws Exception
    {
        // refresh WasInspectedColumn - in list is set filter for this column
        if (_control.hasFilterValueForColumn(WasInspectedDataSourceName))
        {
        	if (!_rowsToRefreshWasInscpectedFilter.contains(row))
             {
                 _rowsToRefreshWasInscpectedFilter.add(row);
             }	            
        }
        else
        {
        	refreshWasInspected(row);
        }  
    }
	
	protected void refreshWasInspected(DataRow row) throws Exception
	{
		 Integer availability = row.getValueAsInt(AvailabilityDataSourceName);
         
         BigDecimal quantity = row.getValueAsReal(_quantityDataSourceName);

         // A row counts as inspected when either value is present, even zero. For example,
         // availability null and quantity 0 gives 1.
         int wasInspectedInt = (availability != null || quantity != null) ? 1 : 0;

         row.setValue(WasInspectedDataSourceName, wasInspectedInt);
	}

	/**
	 * Writes the line's availability as 1, 0 or null.
	 */
	protected void rewriteAvailability(AvailabilityCheckDocumentLine line, DataRow dataRow) throws Exception
    {
        // get original availability value
        Boolean originalAvailability = line.getAvailability();

        // set original availability value
        Integer availability = null;

        if (originalAvailability != null)
            availability = originalAvailability ? 1 : 0;

        dataRow.setValue(AvailabilityDataSourceName, availability);
    }
	
	/**
	 * Same mapping as the overload above, but for a value captured earlier, so rewriteValues can
	 * write the availability read before its other writes.
	 */
	protected void rewriteAvailability(Boolean originalAvailability, DataRow dataRow) throws Exception
    {
        // set original availability value
        Integer availability = null;

        if (originalAvailability != null)
            availability = originalAvailability ? 1 : 0;

        dataRow.setValue(AvailabilityDataSourceName, availability);
    }

    /**
     * Copies the line's edit-from-restriction flag into the row and updates the fake text box
     * unless the asynchronous check is running.
     */
    protected void rewriteIsEditFromRestriction(AvailabilityCheckDocumentLine line, DataRow dataRow) throws Exception
    {
        // set original edit from restriction value
        dataRow.setValue(IsEditFromRestrictionColumnMapping, line.getIsEditFromRestriction());
        
        if(!_isInCheckAllItemsAvailabilityAsynch)
		{
        	_control.updateFakeTextBox();
		}
    }
    
    /**
     * A null quantity on the line clears the row's quantity column.
     */
    protected void rewriteQuantity(AvailabilityCheckDocumentLine line, DataRow dataRow) throws Exception
    {
    	// get original quantity value
        BigDecimal originalQuantity = line.getQuantity();

        // set original quantity value
        dataRow.setValue(_quantityDataSourceName, originalQuantity);
        
        if(!_isInCheckAllItemsAvailabilityAsynch)
		{
        	_control.updateFakeTextBox();
		}
    }

    protected void rewriteUnit(AvailabilityCheckDocumentLine line, DataRow dataRow) throws Exception
    {
        // set displayed unit name
        String unitName = line.getUnitName();

        dataRow.setValue(_unitDataSourceName, unitName);
    }

    /**
     * Converts the audited pseudo-unit quantity into the line's selected unit and stores it as
     * AuditedQuantity. Nothing is written when the line has no unit multiplier or the row has no
     * pseudo-unit value, which is read as an integer.
     */
    protected void updateAuditingQuantityForLine(AvailabilityCheckDocumentLine line, DataRow dataRow) throws Exception
    {
        BigDecimal unitMultiplier = line.getUnitMultiplier();
        Integer quantityInPseudounit = dataRow.getValueAsInt("AuditedQuantityInPseudounits");

        if (unitMultiplier != null && quantityInPseudounit != null)
        {
            BigDecimal quantity = UnitCalculator.quanityFromPseudoQuantity(BigDecimal.valueOf(quantityInPseudounit), line.getSelectedUnit());
            dataRow.setValue("AuditedQuantity", quantity);
        }
    }

    /**
     * Does nothing when the document definition has no divisibility unit marker; otherwise it
     * writes 3 for a divisible unit and 0 for any other unit.
     */
    protected void updateQuantityPrecisionForLine(DataRow dataRow, Integer productCatalogEntryId, Integer unitId) throws Exception
    {
        DocumentDefinition documentDefinition = _document.getDocumentDefinition();
        Integer unitDId = documentDefinition.getDivisibilityUnitMarkerDefinitionId();

        if (unitDId != null)
        {
            boolean isUnitDivisible = this.isUnitDivisible(unitDId, productCatalogEntryId, unitId, _document.getProductCatalogId());
            Integer precisionNumber = isUnitDivisible ? 3 : 0;

            dataRow.setValue(QuantityPrecisionDataSourceMapping, precisionNumber);
        }
    }

    /**
     * Uses the same pseudo-unit conversion as the audited quantity, applied to the row's inventory
     * column.
     */
    private BigDecimal calculateInventoryQuantityFromUnit(AvailabilityCheckDocumentLineEx line, DataRow dataRow) throws NumberFormatException
    {
        BigDecimal inventoryQuantityInPseudoUnit = dataRow.getValueAsReal("InventoryQuantityInPseudoUnit");
        BigDecimal inventoryQuantity = UnitCalculator.quanityFromPseudoQuantity(inventoryQuantityInPseudoUnit, line.getSelectedUnit());

        return inventoryQuantity;
    }

	/**
	 * Returns 1 unless the document's restriction map has an entry for this product, in which case
	 * that entry's value is returned.
	 */
	private int checkRestriction(int productId) throws Exception
	{
		int isEditable = 1;
		
		Map<Integer, Integer> affectedProductRestrictionMap = _document.evaluateEditRestrictionAttribute(productId);
		
		if(affectedProductRestrictionMap != null && !affectedProductRestrictionMap.isEmpty())
		{
			Integer restrictionValue = affectedProductRestrictionMap.get(productId);
			
			if(restrictionValue != null)
			{
				isEditable = restrictionValue;
			}
		}
		
		return isEditable;
	}
	
	/**
	 * Returns the first scope in the document's list whose type id matches, or null. The loop
	 * stops at the first match.
	 */
	private ProductScope findScopeByType(int productScopeTypeId)
    {
        ProductScope productScope = null;
        
		Iterator<ProductScope> productScopeIterator = _document.getProductScopeList().iterator(); 

		while(productScope == null && productScopeIterator.hasNext())
		{
			ProductScope currentProductScope = productScopeIterator.next();
			
			if(currentProductScope.getProductScopeTypeId().equals(productScopeTypeId))
			{
				productScope = currentProductScope;
			}
		}
		
		return productScope;
    }
	
	/**
	 * Copies the audited document's values from the row into a new line: the audited line id,
	 * availability mapped from its icon id, unit, quantity and pseudo-unit quantity. When
	 * AuditedAvailability is null, the availability fields are left untouched; an unknown icon id
	 * gives null availability.
	 */
	private void handleNewAuditedLine(AvailabilityCheckDocumentLine line, DataRow selectedRow)
    {
        Integer auditedDocumentLineId = selectedRow.getValueAsInt("AuditedAvailabilityCheckDocumentLineId");
        line.setAuditedAvailabilityCheckDocumentLineId(auditedDocumentLineId);

        Integer auditedAvailability = selectedRow.getValueAsInt("AuditedAvailability");

        if (auditedAvailability != null)
        {
            if (auditedAvailability == AvailabilityDocumentProductListService.AvailabilityCheckAvailableIconId)
            {
                line.setAvailabilityFromAuditedDocument(true);
                line.setAuditedAvailabilityIconId(auditedAvailability);
                line.setAuditedBigAvailabilityIconId(1713);
            }
            else if (auditedAvailability == AvailabilityDocumentProductListService.AvailabilityCheckUnavailableIconId)
            {
                line.setAvailabilityFromAuditedDocument(false);
                line.setAuditedAvailabilityIconId(auditedAvailability);
                line.setAuditedBigAvailabilityIconId(1714);
            }
            else
            {
                line.setAvailabilityFromAuditedDocument(null);
            }
        }

        Integer auditedUnitId = selectedRow.getValueAsInt("AuditedUnitId");
        line.setAuditedUnitId(auditedUnitId);

        BigDecimal auditedQuantity = selectedRow.getValueAsReal("AuditedQuantity");
        line.setQuantityFromAuditedDocument(auditedQuantity);

        BigDecimal pseudounitQuantity = selectedRow.getValueAsReal("AuditedQuantityInPseudounits");
        line.setPseudoQuantityFromAuditedDocument(pseudounitQuantity);
    }
	
	/**
	 * A product's unit is divisible when it appears in the product's list of divisible units. A
	 * product with no entry, or a null marker id, gives false.
	 */
	private boolean isUnitDivisible(Integer unitDefinitioId, Integer productCatalogEntryId, Integer unitId, Integer productCatalogId) throws Exception
    {
        boolean isDivisible = false;

        if (unitDefinitioId != null)
        {
            if (_divisibleUnits == null)
            {
                ProductUnitRepository productUnitRepository = new ProductUnitRepository();
                _divisibleUnits = productUnitRepository.getDivisibleUnitsByMarkerDefinition(unitDefinitioId, productCatalogId);
            }

            List<Integer> divisibleUnits = _divisibleUnits.get(productCatalogEntryId);

            if (divisibleUnits != null && divisibleUnits.contains(unitId))
            {
                isDivisible = true;
            }
            else
            {
                isDivisible = false;
            }
        }

        return isDivisible;
    }
	
	/**
	 * A null attribute value writes nothing, so the column keeps its previous content.
	 */
	private void setAttributeValue(DataRow dataRow, int attributeId, AttributeValue attributeValue) throws Exception
    {
        if (attributeValue != null)
        {
            String columnName = DynamicColumnsManager.getDynamicColumnMapping(AvailabilityDocumentProductListService.AttributeEntityId, attributeId);

            String attributeDisplayValue = attributeValue.getDisplayValue();

            dataRow.setValue(columnName, attributeDisplayValue);
        }
    }
	
	/**
	 * Writes 1 when a scope of the given type contains the row's product, and 0 when it does not
	 * or when the document has no scope of that type.
	 */
	private void setInScopeTypeValue(DataRow dataRow, int productScopeTypeId) throws Exception
    {
        ProductScope productScope = this.findScopeByType(productScopeTypeId);

        boolean productInScope = false;

        if (productScope != null)
        {
            Integer productId = dataRow.getValueAsInt(ProductIdColumnMapping);
            ProductScopeLineElement productScopeLineElement = productScope.getElementByProductId(productId);
            
            productInScope = productScopeLineElement != null ? true : false;
        }

        String columnName = DynamicColumnsManager.getDynamicColumnMapping(AvailabilityDocumentProductListService.ProductScopeTypeEntityId, productScopeTypeId);

        dataRow.setValue(columnName, productInScope ? 1 : 0);
    }
	
	/** Update rows which can be affected when <b>WasInspected</b> filter is set on availability document. **/
    private void updateWasInspectedFilter() throws Exception
    {
        // Runs before each filter application. Both collections are cleared only when something
        // was deferred, and each queued row is recomputed from its current availability and
        // quantity.
        if (!_rowsToRefreshWasInscpectedFilter.isEmpty())
        {
            for (DataRow row : _rowsToRefreshWasInscpectedFilter)
            {
                refreshWasInspected(row);
            }

            _rowsToRefreshWasInscpectedFilter.clear();
            _editingRowCollection.clear();
        }
    }
    
    /**
     * Registered on the document in the constructor.
     */
    protected OnValueChanged _onAddLine = new OnValueChanged()
	{			
		@Override
		public void changed() throws Exception
		{
			addNewLine();
		}
	};
	
	/**
	 * Added to the combo in connectQuickUnitChangeComboWithSelectedLine and removed in
	 * disconnectQuickUnitChangeComboWithSelectedLine.
	 */
	protected OnSelectedChanged _onQuickUnitChangeComboChanged = new OnSelectedChanged()
	{
		@Override
		public void selectedChanged() throws Exception
		{
			handleQuickUnitChangeComboChanged();
		}
	};

	//endregion
}
