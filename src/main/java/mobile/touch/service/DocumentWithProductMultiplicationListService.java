/*
 * Builds and updates the rows of a grouped multi-row list in which each product catalog entry has
 * one master row at grouping level 0 and child rows at grouping level 1. Each child row stands for
 * one document line, told apart by batch, serial number, product instance or a generated negative
 * line id, depending on the detail level. Public methods handle basic document lines, and
 * package-private overloads do the same for availability check lines. A master row must exist
 * first, because a child row is a copy of its master's content that is then overwritten with the
 * line's own values, inventory quantities and attribute columns. Calls share three pieces of
 * state: column positions cached once by createIndexes, a lazily created product scope repository,
 * and a counter that hands out fake line ids.
 */
package mobile.touch.service;

import android.util.Pair;

import zallatia.common.ColumnType;
import zallatia.common.Date;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.SqlDateFormatter;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.exception.LibraryException;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.ProductInventoryEntry;
import mobile.touch.domain.entity.product.Batch;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopePresentationSet;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;

import neon.core.DynamicColumnsManager;

/**
 * Helper services for creating a list
 */
public class DocumentWithProductMultiplicationListService
{
	/**
	 * Only stores its arguments. The detail level later decides how child row ids are built,
	 * whether child rows are editable and whether a fake line id is assigned; the two grouping
	 * mappings are the column names that hold each row's level and parent.
	 */
	public DocumentWithProductMultiplicationListService(MultiRowList control, String groupingLevelMapping, String groupingParentMapping, DocumentDetailLevel detailLevel, Document document)
	{
		this._control = control;
		this._groupingLevelMapping = groupingLevelMapping;
		this._groupingParentMapping = groupingParentMapping;
		this._detailLevel = detailLevel;
		this._document = document;
	}

	/**
	 * Appends a new master row for the line's product catalog entry, fills it with defaults and
	 * product data, then re-sorts the whole table. Returns null without changing anything when the
	 * control has no data source or the source has no items. The returned row is what the
	 * child-row methods expect as their masterRow argument.
	 */
	public DataRow createMasterRowInDataSource(BasicDocumentLine documentLine) throws Exception
	{
		DataRow masterRow = null;

		IDataSource dataSource = this._control.getDataSource();

		if (dataSource != null)
		{
			IData data = dataSource.getItems();

			if (data != null)
			{
				DataTable dataTable = data.getData();

				DataColumnCollection dataColumns = dataTable.getColumns();
				int numberOfColumns = dataColumns.size();

				// The array is sized to the table's column count, so the new row starts with every
				// column null before the named columns are set below.
				Object[] dataRowArray = new Object[numberOfColumns];

				masterRow = dataTable.loadDataRow(dataRowArray);

				Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
				String productName = documentLine.getProductName();
				Integer productId = documentLine.getProductId();
				Integer unitId = documentLine.getUnitId();

				// The catalog entry supplies the sequence used as the default sort key, and it
				// supplies the attribute values copied into dynamic columns by
				// setupAttributeValues.
				ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);
				Integer productSequence = productCatalogEntry.getSequence();

				// The repository is created on the first master row and then reused by both
				// overloads for the life of this service.
				if (this._productScopeRepository == null)
				{
					this._productScopeRepository = new ProductScopeRepository(null);
				}

				List<ProductScope> productScopes = this._document.getProductScopeList();

				// The pair's first item is the listing flag and the second is the obligatory flag,
				// looked up against the document's product scopes; child rows later copy the
				// listing flag from this master.
				Pair<Integer, Integer> isInListingAndIsObligatory = this._productScopeRepository.getIsProductInListingOrIsObligatory(productId, productScopes);
				Integer productInListing = isInListingAndIsObligatory.first;
				Integer productObligatory = isInListingAndIsObligatory.second;

				Integer quantityColor = null;
				Integer mensionId = null;

				String barCodeList = null;

				// The master's row id is only the catalog entry id as text, for example 42 gives
				// "42". Child ids from buildRowId always contain an underscore ("42_7"), so they
				// never equal a master id, and updateRowValues writes this same "42" as each
				// child's parent value.
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(productCatalogEntryId);
				String rowId = strBuilder.toString();

				masterRow.setValue(DocumentWithProductMultiplicationListService.PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING, productCatalogEntryId);
				masterRow.setValue(DocumentWithProductMultiplicationListService.NAME_COLUMN_MAPPING, productName);
				// The master row itself is marked not editable here (IsEditable 0); each child row
				// gets its own editable flag in createRowInDataSourceForProductMultiplication.
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_IN_PROMOTION_COLUMN_MAPPING, 0);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_NOT_GRATIS_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_EDITABLE_COLUMN_MAPPING, 0);
				// checkRestriction yields 1 unless the document's edit-restriction evaluation
				// returns a value for this catalog entry id.
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_EDIT_FROM_RESTRICTION_COLUMN_MAPPING, this.checkRestriction(productCatalogEntryId));
				masterRow.setValue(DocumentWithProductMultiplicationListService.PRODUCT_ID_COLUMN_MAPPING, productId);
				masterRow.setValue(DocumentWithProductMultiplicationListService.SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.UNIT_ID_COLUMN_MAPPING, unitId);
				masterRow.setValue(DocumentWithProductMultiplicationListService.SEQUENCE_COLUMN_MAPPING, productSequence);
				masterRow.setValue(DocumentWithProductMultiplicationListService.AVAILABILITY_QUANTITY_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.AVAILABILITY_UNIT_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.AVAILABILITY_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.AVAILABILITY_NAME_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_OBLIGATORY_COLUMN_MAPPING, productObligatory);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_LISTING_COLUMN_MAPPING, productInListing);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_NOT_COMPLIANT_COLUMN_MAPPING, 0);
				masterRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_COLUMN_MAPPING, 0);
				// Uses the same icon id as the availability check overload.
				masterRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_ICON_ID_COLUMN_MAPPING, 1355);
				masterRow.setValue(DocumentWithProductMultiplicationListService.QUANTITY_TEXT_COLOR_COLUMN_MAPPING, quantityColor);
				masterRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING, 0);
				masterRow.setValue(DocumentWithProductMultiplicationListService.AVAILABILITY_INVENTORY_QUANTITY_COLUMN_MAPPING, 0);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_IN_STOCK_COLUMN_MAPPING, 0);
				masterRow.setValue(DocumentWithProductMultiplicationListService.BATCH_ID_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.BATCH_NUMBER_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.SERIAL_NUMBER_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.ROW_ID_COLUMN_MAPPING, rowId);
				// Level 0 with a null parent is what findMasterRowInDataSource looks for when it
				// locates this row again.
				masterRow.setValue(this._groupingLevelMapping, 0);
				masterRow.setValue(this._groupingParentMapping, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.DATE_PRODUCED_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.USE_BY_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.COMMENT_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.DISCOUNT_PERCENT_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.MENTION_ICON_ID_COLUMN_MAPPING, mensionId);
				masterRow.setValue(DocumentWithProductMultiplicationListService.BAR_CODE_LIST_COLUMN_MAPPING, barCodeList);
				masterRow.setValue(DocumentWithProductMultiplicationListService.PRICE_COLUMN_MAPPING, null);
				masterRow.setValue(DocumentWithProductMultiplicationListService.PRODUCT_INSTANCE_ID_COLUMN_MAPPING, null);

				this.setupAttributeValues(masterRow, productCatalogEntry);

				// Sorting after the insert puts the new master row in place. When the control has
				// no sort mapping, rows are ordered by the Sequence column ascending; any
				// direction the control returned is then replaced as well.
				String sortMapping = this._control.getSortMapping();
				SortDirection sortDirection = this._control.getSortDirection();

				if (sortMapping == null)
				{
					sortMapping = DocumentWithProductMultiplicationListService.SEQUENCE_COLUMN_MAPPING;
					sortDirection = SortDirection.Ascending;
				}

				// Only one sort key is passed. The LinkedHashMap keeps key order if more are ever
				// put in, and ColumnType.Unknown leaves the column type to the table.
				LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortMappingList = new LinkedHashMap<String, Pair<ColumnType,SortDirection>>();
				sortMappingList.put(sortMapping, Pair.create(ColumnType.Unknown, sortDirection));

				dataSource.getItems().getData().sortData(sortMappingList);
			}
		}

		return masterRow;
	}

	/**
	 * Creates one child row under masterRow for a basic document line and also writes back into
	 * the line: at Product detail level a fake line id, and at any level the inventory pseudo
	 * quantity, the inventory quantity and the inventory entry id. masterRow should come from
	 * createMasterRowInDataSource or findMasterRowInDataSource on the same table, because the
	 * child starts as a copy of its content.
	 */
	public DataRow createRowInDataSourceForProductMultiplication(BasicDocumentLine documentLine, DataRow masterRow) throws Exception
	{
		DataRow dataRow = this.createRowInDataSourceForProductMultiplication(masterRow);

		Integer batchId = documentLine.getBatchId();
		String batchNumber = documentLine.getBatchNumber();
		String serialNumber = documentLine.getSerialNumber();
		Integer productInstanceId = documentLine.getProductInstanceId();

		String documentLineIdMapping = null;

		// At Product level nothing such as a batch or serial number tells lines apart, so each
		// line gets the next negative id (-1, then -2, and so on). That id goes into the
		// BasicDocumentLineId column and the row id ("42_-1"). At the other levels the mapping
		// stays null and updateRowValues skips that column.
		if (this._detailLevel == DocumentDetailLevel.Product)
		{
			Integer nextFakeLineId = this.getNextFakeLineId();

			documentLine.setBasicDocumentLineId(nextFakeLineId);
			documentLineIdMapping = DocumentWithProductMultiplicationListService.BASIC_DOCUMENT_LINE_ID_COLUMN_MAPPING;
		}

		Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
		Integer documentLineId = documentLine.getBasicDocumentLineId();

		// For example, catalog entry 42 at ProductAndBatch with batch 7 gives "42_7". A detail
		// level outside the four handled cases makes buildRowId throw LibraryException before any
		// value is written.
		String rowId = buildRowId(batchId, serialNumber, productInstanceId, productCatalogEntryId, documentLineId);

		Integer unitId = documentLine.getUnitId();
		String unitName = documentLine.getUnitName();
		int productId = documentLine.getProductId();

		BigDecimal pseudoQuantity = documentLine.getPseudoQuantity();

		// The stored pseudo quantity is converted into the line's selected unit, so the Quantity
		// column shows the amount in the unit the user picked.
		BigDecimal quantity = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, documentLine.getSelectedUnit());

		dataRow.setValue(DocumentWithProductMultiplicationListService.QUANTITY_COLUMN_MAPPING, quantity);

		// Passing true makes updateRowValues also write UnitId, which the availability check
		// overload leaves as copied from the master.
		this.updateRowValues(dataRow, batchId, batchNumber, serialNumber, productInstanceId, unitId, unitName, productCatalogEntryId, documentLineId, rowId, documentLineIdMapping, true);

		Batch batch = documentLine.getBatch();

		// Without a batch, DateProduced, UseBy and Comment keep whatever was copied from the
		// master, which createMasterRowInDataSource set to null.
		if (batch != null)
		{
			Date dateProduced = batch.getDateProduced();
			Date useBy = batch.getUseBy();
			String comment = batch.getComment();

			dataRow.setValue(DocumentWithProductMultiplicationListService.DATE_PRODUCED_COLUMN_MAPPING, dateProduced);
			dataRow.setValue(DocumentWithProductMultiplicationListService.USE_BY_COLUMN_MAPPING, useBy);
			dataRow.setValue(DocumentWithProductMultiplicationListService.COMMENT_COLUMN_MAPPING, comment);
		}

		// Only a document whose definition decrements the inventory state asks the inventory entry
		// for its pseudo quantity with the decrease flag set; every other action type, or none,
		// passes false.
		DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
		InventoryDocumentActionType inventoryDocumentActionType = documentDefinition.getInventoryDocumentActionType();
		boolean decreseInventory = false;
		if (inventoryDocumentActionType != null && inventoryDocumentActionType == InventoryDocumentActionType.DecrementState)
		{
			decreseInventory = true;
		}

		// When getProductInventoryInfo finds no entry, the inventory pseudo quantity is zero and
		// the inventory entry id is null. Zero then converts to zero in the selected unit.
		ProductInventoryEntry productInventoryEntry = this.getProductInventoryInfo(batchId, serialNumber, productInstanceId, productId);

		BigDecimal pseudoQuantityInInventory;
		if (productInventoryEntry == null)
		{
			pseudoQuantityInInventory = BigDecimal.ZERO;
		}
		else
		{
			pseudoQuantityInInventory = productInventoryEntry.getInventoryPseudoQuantity(decreseInventory);
		}
		BigDecimal quantityInInventory = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantityInInventory, documentLine.getSelectedUnit());

		Integer inventoryEntryId = productInventoryEntry == null ? null : productInventoryEntry.getInventoryEntryId();

		// The same inventory values go to both the document line and the row, so the line and the
		// list show matching numbers.
		documentLine.setInventoryPseudoQuantity(pseudoQuantityInInventory);
		documentLine.setQuantityInInventory(quantityInInventory);
		documentLine.setInventoryEntryId(inventoryEntryId);

		dataRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING, pseudoQuantityInInventory);
		dataRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_COLUMN_MAPPING, quantityInInventory);
		dataRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_ENTRY_ID_COLUMN_MAPPING, inventoryEntryId);

		// Runs after the copy from the master, so attribute columns for which the line has a value
		// get the line's value. Columns for which the line has none keep the catalog entry's value
		// copied from the master, because setAttributeValue skips null values.
		this.refreshDocumentLineAttributesInDataSource(dataRow, documentLine);

		return dataRow;
	}

	/**
	 * Linear search for the master row of a catalog entry: the first row with that catalog entry
	 * id and grouping level 0. Returns null when no such row exists or there is no row collection.
	 */
	public DataRow findMasterRowInDataSource(Integer productCatalogEntryId) throws NumberFormatException
	{
		DataRow searchedDataRow = null;

		DataRowCollection dataRowCollection = this.getDataRowCollection();

		if (dataRowCollection != null)
		{
			// The loop below reads columns by cached position, so the indexes must be resolved
			// before the first row is checked.
			this.createIndexes(dataRowCollection);

			Iterator<DataRow> iterator = dataRowCollection.fullIterator();

			// The loop ends as soon as a match is found, so with duplicate masters the first one
			// in iteration order is returned.
			while (iterator.hasNext() && searchedDataRow == null)
			{
				DataRow dataRow = iterator.next();

				Integer searchedProductCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex);
				Integer groupingLevel = dataRow.getValueAsInt(this._groupingLevelColumnIndex);

				if (searchedProductCatalogEntryId != null && searchedProductCatalogEntryId.equals(productCatalogEntryId) && groupingLevel.equals(0))
				{
					searchedDataRow = dataRow;
				}
			}
		}

		return searchedDataRow;
	}

	/**
	 * Walks the control's columns and, for each dynamic column whose source is the Attribute
	 * entity type, writes the line's value for that attribute id. Static columns and dynamic
	 * columns from other sources are left alone.
	 */
	public void refreshDocumentLineAttributesInDataSource(DataRow dataRow, BasicDocumentLine documentLine) throws Exception
	{
		Iterator<IColumnInfo> columnIterator = this._control.getColumnIterator();

		while (columnIterator.hasNext())
		{
			IColumnInfo columnInfo = columnIterator.next();

			DynamicColumnProperties dynamicColumnProperties = columnInfo.getDynamicColumnProperties();

			if (dynamicColumnProperties != null)
			{
				if (dynamicColumnProperties.getSourceId() == EntityType.Attribute.getValue())
				{
					int attributeId = dynamicColumnProperties.getSourceElementId();
					AttributeValue attributeValue = documentLine.getAttributeValue(attributeId);

					this.setAttributeValue(dataRow, attributeId, attributeValue);
				}
			}
		}
	}

	/**
	 * Availability check counterpart of the basic master row method. Here the master is marked
	 * editable (1), the edit restriction comes from the line instead of checkRestriction, the bar
	 * code list comes from the catalog entry, and the promotion, availability, batch and price
	 * columns are not written, so they stay null from the empty array.
	 */
	DataRow createMasterRowInDataSource(AvailabilityCheckDocumentLine documentLine) throws Exception
	{
		DataRow masterRow = null;

		IDataSource dataSource = this._control.getDataSource();

		if (dataSource != null)
		{
			IData data = dataSource.getItems();

			if (data != null)
			{
				DataTable dataTable = data.getData();

				DataColumnCollection dataColumns = dataTable.getColumns();
				int numberOfColumns = dataColumns.size();

				Object[] dataRowArray = new Object[numberOfColumns];

				masterRow = dataTable.loadDataRow(dataRowArray);

				Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
				String productName = documentLine.getProductName();
				Integer productId = documentLine.getProductId();

				ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);
				Integer productSequence = productCatalogEntry.getSequence();

				if (this._productScopeRepository == null)
				{
					this._productScopeRepository = new ProductScopeRepository(null);
				}

				List<ProductScope> productScopes = this._document.getProductScopeList();

				Pair<Integer, Integer> isInListingAndIsObligatory = this._productScopeRepository.getIsProductInListingOrIsObligatory(productId, productScopes);
				Integer productInListing = isInListingAndIsObligatory.first;
				Integer productObligatory = isInListingAndIsObligatory.second;

				Integer mensionId = null;

				String barCodeList = productCatalogEntry.getBarCodeList();

				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(productCatalogEntryId);
				String rowId = strBuilder.toString();

				// The inventory columns start at zero here; the real values are set only on the
				// child rows.
				BigDecimal inventoryQuantityInPseudounit = BigDecimal.ZERO;
				Integer inventoryQuantityIcon = 1355;

				masterRow.setValue(DocumentWithProductMultiplicationListService.PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING, productCatalogEntryId);
				masterRow.setValue(DocumentWithProductMultiplicationListService.NAME_COLUMN_MAPPING, productName);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_EDITABLE_COLUMN_MAPPING, 1);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_EDIT_FROM_RESTRICTION_COLUMN_MAPPING, documentLine.getIsEditFromRestriction());
				masterRow.setValue(DocumentWithProductMultiplicationListService.PRODUCT_ID_COLUMN_MAPPING, productId);
				masterRow.setValue(DocumentWithProductMultiplicationListService.SEQUENCE_COLUMN_MAPPING, productSequence);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_OBLIGATORY_COLUMN_MAPPING, productObligatory);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_LISTING_COLUMN_MAPPING, productInListing);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_NOT_COMPLIANT_COLUMN_MAPPING, 0);
				masterRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_COLUMN_MAPPING, BigDecimal.ZERO);
				masterRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_ICON_ID_COLUMN_MAPPING, inventoryQuantityIcon);
				masterRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING, inventoryQuantityInPseudounit);
				masterRow.setValue(DocumentWithProductMultiplicationListService.IS_IN_STOCK_COLUMN_MAPPING, 0);
				masterRow.setValue(DocumentWithProductMultiplicationListService.ROW_ID_COLUMN_MAPPING, rowId);
				masterRow.setValue(DocumentWithProductMultiplicationListService.MENTION_ICON_ID_COLUMN_MAPPING, mensionId);
				masterRow.setValue(DocumentWithProductMultiplicationListService.BAR_CODE_LIST_COLUMN_MAPPING, barCodeList);
				masterRow.setValue(this._groupingLevelMapping, 0);
				masterRow.setValue(this._groupingParentMapping, null);

				this.setupAttributeValues(masterRow, productCatalogEntry);

				String sortMapping = this._control.getSortMapping();
				SortDirection sortDirection = this._control.getSortDirection();

				if (sortMapping == null)
				{
					sortMapping = DocumentWithProductMultiplicationListService.SEQUENCE_COLUMN_MAPPING;
					sortDirection = SortDirection.Ascending;
				}

				LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortMappingList = new LinkedHashMap<String, Pair<ColumnType,SortDirection>>();
				sortMappingList.put(sortMapping, Pair.create(ColumnType.Unknown, sortDirection));

				dataSource.getItems().getData().sortData(sortMappingList);
			}
		}

		return masterRow;
	}

	/**
	 * Availability check counterpart of the basic child row method. The fake line id goes to the
	 * AvailabilityCheckDocumentLineId column, UnitId is not written (false is passed to
	 * updateRowValues), and only the inventory entry id is stored back on the line, not the
	 * quantities.
	 */
	DataRow createRowInDataSourceForProductMultiplication(AvailabilityCheckDocumentLine documentLine, DataRow masterRow) throws Exception
	{
		DataRow dataRow = this.createRowInDataSourceForProductMultiplication(masterRow);

		Integer batchId = documentLine.getBatchId();
		String batchNumber = documentLine.getBatchNumber();
		String serialNumber = documentLine.getSerialNumber();
		Integer productInstanceId = documentLine.getProductInstanceId();

		String documentLineIdMapping = null;

		// Takes from the same counter as the basic overload, so fake ids stay unique across both
		// line kinds within this service.
		if (this._detailLevel == DocumentDetailLevel.Product)
		{
			Integer nextFakeLineId = this.getNextFakeLineId();

			documentLine.setAvailabilityCheckDocumentLineId(nextFakeLineId);
			documentLineIdMapping = DocumentWithProductMultiplicationListService.AVAILABILITY_CHECK_DOCUMENT_LINE_ID_COLUMN_MAPPING;
		}

		Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
		Integer documentLineId = documentLine.getAvailabilityCheckDocumentLineId();

		String rowId = buildRowId(batchId, serialNumber, productInstanceId, productCatalogEntryId, documentLineId);

		Integer unitId = documentLine.getUnitId();
		String unitName = documentLine.getUnitName();
		int productId = documentLine.getProductId();

		BigDecimal pseudoQuantity = documentLine.getPseudoQuantity();

		BigDecimal quantity = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantity, documentLine.getSelectedUnit());

		dataRow.setValue(DocumentWithProductMultiplicationListService.QUANTITY_COLUMN_MAPPING, quantity);

		this.updateRowValues(dataRow, batchId, batchNumber, serialNumber, productInstanceId, unitId, unitName, productCatalogEntryId, documentLineId, rowId, documentLineIdMapping, false);

		Batch batch = documentLine.getBatch();

		if (batch != null)
		{
			Date dateProduced = batch.getDateProduced();
			Date useBy = batch.getUseBy();
			String comment = batch.getComment();

			dataRow.setValue(DocumentWithProductMultiplicationListService.DATE_PRODUCED_COLUMN_MAPPING, dateProduced);
			dataRow.setValue(DocumentWithProductMultiplicationListService.USE_BY_COLUMN_MAPPING, useBy);
			dataRow.setValue(DocumentWithProductMultiplicationListService.COMMENT_COLUMN_MAPPING, comment);
		}

		DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
		InventoryDocumentActionType inventoryDocumentActionType = documentDefinition.getInventoryDocumentActionType();
		boolean decreseInventory = false;
		if (inventoryDocumentActionType != null && inventoryDocumentActionType == InventoryDocumentActionType.DecrementState)
		{
			decreseInventory = true;
		}

		ProductInventoryEntry productInventoryEntry = this.getProductInventoryInfo(batchId, serialNumber, productInstanceId, productId);

		BigDecimal pseudoQuantityInInventory;
		if (productInventoryEntry == null)
		{
			pseudoQuantityInInventory = BigDecimal.ZERO;
		}
		else
		{
			pseudoQuantityInInventory = productInventoryEntry.getInventoryPseudoQuantity(decreseInventory);
		}

		Integer inventoryEntryId = productInventoryEntry == null ? null : productInventoryEntry.getInventoryEntryId();

		BigDecimal quantityInInventory = UnitCalculator.quanityFromPseudoQuantity(pseudoQuantityInInventory, documentLine.getSelectedUnit());

		documentLine.setInventoryEntryId(inventoryEntryId);

		dataRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING, pseudoQuantityInInventory);
		dataRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_QUANTITY_COLUMN_MAPPING, quantityInInventory);
		dataRow.setValue(DocumentWithProductMultiplicationListService.INVENTORY_ENTRY_ID_COLUMN_MAPPING, inventoryEntryId);

		this.refreshDocumentLineAttributesInDataSource(dataRow, documentLine);

		return dataRow;
	}

	/**
	 * Counts the child rows (grouping level 1) of one catalog entry over the whole collection;
	 * returns 0 when there is no collection or no match.
	 */
	int getSlaveRowCountInDataSource(Integer productCatalogEntryId) throws NumberFormatException
	{
		int searchedSlaveRowCount = 0;

		DataRowCollection dataRowCollection = this.getDataRowCollection();

		if (dataRowCollection != null)
		{
			Iterator<DataRow> iterator = dataRowCollection.fullIterator();

			while (iterator.hasNext())
			{
				// Called on every pass, but after the first successful resolution the flag in
				// createIndexes makes it a no-op.
				this.createIndexes(dataRowCollection);

				DataRow dataRow = iterator.next();

				Integer searchedProductCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex);
				Integer groupingLevel = dataRow.getValueAsInt(this._groupingLevelColumnIndex);

				if (searchedProductCatalogEntryId != null && searchedProductCatalogEntryId.equals(productCatalogEntryId) && groupingLevel.equals(1))
				{
					searchedSlaveRowCount++;
				}
			}
		}

		return searchedSlaveRowCount;
	}

	/**
	 * Same column walk as the basic document overload, reading attribute values from an
	 * availability check line.
	 */
	void refreshDocumentLineAttributesInDataSource(DataRow dataRow, AvailabilityCheckDocumentLine documentLine) throws Exception
	{
		Iterator<IColumnInfo> columnIterator = this._control.getColumnIterator();

		while (columnIterator.hasNext())
		{
			IColumnInfo columnInfo = columnIterator.next();

			DynamicColumnProperties dynamicColumnProperties = columnInfo.getDynamicColumnProperties();

			if (dynamicColumnProperties != null)
			{
				if (dynamicColumnProperties.getSourceId() == EntityType.Attribute.getValue())
				{
					int attributeId = dynamicColumnProperties.getSourceElementId();
					AttributeValue attributeValue = documentLine.getAttributeValue(attributeId);

					this.setAttributeValue(dataRow, attributeId, attributeValue);
				}
			}
		}
	}

	/**
	 * Builds a child row id as "<catalogEntryId>_<key>", where the key is the line id, batch id,
	 * serial number or product instance id according to the detail level. StringBuilder writes a
	 * null piece as "null", so at ProductAndBatch a missing batch id gives "42_null".
	 */
	private String buildRowId(Integer batchId, String serialNumber, Integer productInstanceId, Integer productCatalogEntryId, Integer documentLineId) throws LibraryException
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(productCatalogEntryId);
		strBuilder.append("_");

		switch (this._detailLevel)
		{
		case Product:
		{
			strBuilder.append(documentLineId);
			break;
		}
		case ProductAndBatch:
		{
			strBuilder.append(batchId);
			break;
		}
		case ProductAndSerialNumber:
		{
			strBuilder.append(serialNumber);
			break;
		}
		case ProductInstance:
		{
			strBuilder.append(productInstanceId);
			break;
		}
		// Any other detail level is rejected with a translated error message, so no row id is
		// produced.
		default:
		{
			String message = Dictionary.getInstance().translate("a0aa81ed-0adf-460a-a90d-b2e77a233dbc", "Nieobsługiwany poziom szczegółowości przechowywania produktów w dokumencie", ContextType.Error);
			throw new LibraryException(message);
		}
		}

		String rowId = strBuilder.toString();
		return rowId;
	}

	/**
	 * Defaults to 1. The document returns a map keyed by catalog entry id; only a non-null value
	 * stored under this id replaces the default. A null or empty map keeps 1.
	 */
	private int checkRestriction(int productCatalogEntryId) throws Exception
	{
		int result = 1;
		Map<Integer, Integer> groupedResult = this._document.evaluateEditRestrictionAttribute(productCatalogEntryId);

		if (groupedResult != null && !groupedResult.isEmpty())
		{
			Integer restrictionResult = groupedResult.get(productCatalogEntryId);

			if (restrictionResult != null)
			{
				result = restrictionResult;
			}
		}

		return result;
	}

	/**
	 * Resolves column positions by name only once, on the first call with a non-null collection,
	 * and caches them in the index fields. Later calls do nothing, so the cached positions assume
	 * the table's column layout does not change for the life of this service.
	 */
	private void createIndexes(DataRowCollection dataRowCollection)
	{
		if (this._isIndexesCreated == false && dataRowCollection != null)
		{
			this._productCatalogEntryIdColumnIndex = dataRowCollection.getColumnIndex(DocumentWithProductMultiplicationListService.PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING);
			this._groupingLevelColumnIndex = dataRowCollection.getColumnIndex(this._groupingLevelMapping);
			this._isEditablColumnIndex = dataRowCollection.getColumnIndex(DocumentWithProductMultiplicationListService.IS_EDITABLE_COLUMN_MAPPING);
			this._isListingColumnIndex = dataRowCollection.getColumnIndex(DocumentWithProductMultiplicationListService.IS_LISTING_COLUMN_MAPPING);
			this._isEditFromRestrictionColumnIndex = dataRowCollection.getColumnIndex(DocumentWithProductMultiplicationListService.IS_EDIT_FROM_RESTRICTION_COLUMN_MAPPING);
			this._backgroundColorColumnIndex = dataRowCollection.getColumnIndex(DocumentWithProductMultiplicationListService.BACKGROUND_COLOR_COLUMN_MAPPING);
			this._fontColorColumnIndex = dataRowCollection.getColumnIndex(DocumentWithProductMultiplicationListService.FONT_COLOR_COLUMN_MAPPING);
			this._quantityTextColorColumnIndex = dataRowCollection.getColumnIndex(DocumentWithProductMultiplicationListService.QUANTITY_TEXT_COLOR_COLUMN_MAPPING);

			this._isIndexesCreated = true;
		}
	}

	/**
	 * Shared core of both child-row methods. It appends a copy of the master's content as a new
	 * row, makes it the only selected item and adjusts the flags and colours that differ from the
	 * master. Returns null when the control has no data source or no items.
	 */
	private DataRow createRowInDataSourceForProductMultiplication(DataRow masterRow) throws Exception
	{
		DataRow dataRow = null;

		IDataSource dataSource = this._control.getDataSource();

		if (dataSource != null)
		{
			IData data = dataSource.getItems();

			// Resolved here because every write below addresses columns by cached position rather
			// than by name.
			this.createIndexes(dataSource.getDataRowCollection());

			if (data != null)
			{
				DataTable dataTable = data.getData();

				Object[] sourceContent = masterRow.getContentCopy();
				dataRow = dataTable.loadDataRow(sourceContent);

				// Clearing first leaves the new child as the single selected row.
				dataSource.clearSelectedItems();
				dataSource.addSelectedItem(dataRow);

				// Lines identified by serial number or product instance stand for single items, so
				// their rows get IsEditable 0. For example, ProductAndBatch gives 1 and
				// ProductInstance gives 0.
				boolean isEditable = this._detailLevel == DocumentDetailLevel.ProductAndSerialNumber || this._detailLevel == DocumentDetailLevel.ProductInstance ? false : true;

				dataRow.setValue(this._isEditablColumnIndex, isEditable ? 1 : 0);
				// The listing and restriction flags are written again from the master after the
				// copy, so the child holds the master's values for them.
				dataRow.setValue(this._isListingColumnIndex, masterRow.getValueAsObject(this._isListingColumnIndex));
				dataRow.setValue(this._isEditFromRestrictionColumnIndex, masterRow.getValueAsObject(this._isEditFromRestrictionColumnIndex));
				dataRow.setValue(this._quantityTextColorColumnIndex, null);
				// Level 1 marks the row as a child; it is what getSlaveRowCountInDataSource counts
				// and what findMasterRowInDataSource skips.
				dataRow.setValue(this._groupingLevelColumnIndex, 1);

				// The child still holds the master's copied background colour at this point. When
				// one is set, it is replaced with the colour ProductScopePresentationSet derives
				// for child rows from the master's colour.
				Integer backColor = dataRow.getValueAsInt(this._backgroundColorColumnIndex);

				if (backColor != null)
				{
					Integer productScopeBackColor = masterRow.getValueAsInt(this._backgroundColorColumnIndex);
					Integer slaveBackColor = ProductScopePresentationSet.getSlaveBackColor(productScopeBackColor);

					dataRow.setValue(this._backgroundColorColumnIndex, slaveBackColor);
				}

				Integer fontColor = dataRow.getValueAsInt(this._fontColorColumnIndex);

				// Any font colour copied from the master is cleared on the child.
				if (fontColor != null)
				{
					dataRow.setValue(this._fontColorColumnIndex, null);
				}
			}
		}

		return dataRow;
	}

	/**
	 * Walks control, data source, items, table and rows, returning null as soon as any step is
	 * null.
	 */
	private DataRowCollection getDataRowCollection()
	{
		DataRowCollection dataRowCollection = null;

		if (this._control != null)
		{
			IDataSource dataSource = this._control.getDataSource();

			if (dataSource != null)
			{
				IData data = dataSource.getItems();

				if (data != null)
				{
					DataTable dataTable = data.getData();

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
	 * Hands out the current value and then steps the counter down, so successive calls return -1,
	 * -2, -3. Every value is negative and none repeats within this service instance.
	 */
	private Integer getNextFakeLineId()
	{
		Integer fakeLineId = this._nextFakeLineId;
		this._nextFakeLineId -= 1;

		return fakeLineId;
	}

	/**
	 * Looks up the inventory entry for one product only when the document's inventory detail level
	 * is ProductAndSerialNumber, ProductAndBatch or ProductInstance, and at least one of batch id,
	 * serial number or product instance id is given. Otherwise it returns null, which both callers
	 * treat as zero inventory.
	 */
	private ProductInventoryEntry getProductInventoryInfo(Integer batchId, String serialNumber, Integer productInstanceId, int productId) throws Exception
	{
		ProductInventoryEntry result = null;

		DocumentDetailLevel documentDetailLevel = this._document.getInventoryDetailLevel();

		if ((documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber || documentDetailLevel == DocumentDetailLevel.ProductAndBatch || documentDetailLevel == DocumentDetailLevel.ProductInstance) && (batchId != null || serialNumber != null || productInstanceId != null))
		{
			RepositoryFactory repositoryFactory = RepositoryFactory.getInstance();
			// The repository is taken from the shared factory by entity type and is given this
			// document before the query runs.
			InventoryEntryRepository inventoryEntryRepository = (InventoryEntryRepository)repositoryFactory.getEntityRepository(EntityType.InventoryEntry.getValue());
			inventoryEntryRepository.setPropertyWithDocument(this._document);

			result = inventoryEntryRepository.getInventoryQuantityForProductAndBatchOrSerialNumber(productId, batchId, serialNumber, productInstanceId);
		}

		return result;
	}

	/**
	 * Writes one attribute value into its dynamic column, whose name comes from
	 * DynamicColumnsManager for the pair (Attribute entity type, attribute id). A null value
	 * writes nothing, which leaves the column's existing content in place.
	 */
	private void setAttributeValue(DataRow dataRow, int attributeId, AttributeValue attributeValue) throws Exception
	{
		if (attributeValue != null)
		{
			String dynamicColumnMapping = DynamicColumnsManager.getDynamicColumnMapping(EntityType.Attribute.getValue(), attributeId);
			String displayValue;

			// DateTime, ShortDate and Time values are formatted by SqlDateFormatter; every other
			// attribute type uses the value's own display text.
			switch (attributeValue.getAttributeType())
			{
			case DateTime:
			case ShortDate:
			case Time:
			{
				// This cast relies on date and time attributes holding an zallatia Date.
				displayValue = SqlDateFormatter.format((Date) attributeValue.getValue());
				break;
			}
			default:
			{
				displayValue = attributeValue.getDisplayValue();
				break;
			}
			}

			dataRow.setValue(dynamicColumnMapping, displayValue);
		}
	}

	/**
	 * Fills a master row's attribute columns from the catalog entry, using the same dynamic-column
	 * walk as refreshDocumentLineAttributesInDataSource.
	 */
	private void setupAttributeValues(DataRow dataRow, ProductCatalogEntry productCatalogEntry) throws Exception
	{
		Iterator<IColumnInfo> columnIterator = this._control.getColumnIterator();

		while (columnIterator.hasNext())
		{
			IColumnInfo columnInfo = columnIterator.next();

			DynamicColumnProperties dynamicColumnProperties = columnInfo.getDynamicColumnProperties();

			if (dynamicColumnProperties != null)
			{
				if (dynamicColumnProperties.getSourceId() == EntityType.Attribute.getValue())
				{
					int attributeId = dynamicColumnProperties.getSourceElementId();
					AttributeValue attributeValue = productCatalogEntry.getAttributeValue(attributeId);

					this.setAttributeValue(dataRow, attributeId, attributeValue);
				}
			}
		}
	}

	/**
	 * Writes the columns that identify a child row. The parent column gets the catalog entry id as
	 * text, which equals the master's RowId (for example "42"), and this is what links the child
	 * to its master. UnitId is written only for basic documents, and the line id column only when
	 * a mapping is given.
	 */
	private void updateRowValues(DataRow dataRow, Integer batchId,
			String batchNumber, String serialNumber, Integer productInstanceId,
			Integer unitId, String unitName, Integer productCatalogEntryId,
			Integer documentLineId, String rowId, String documentLineIdMapping, boolean isBasicDocument)
			throws Exception
	{
		dataRow.setValue(DocumentWithProductMultiplicationListService.BATCH_ID_COLUMN_MAPPING, batchId);
		dataRow.setValue(DocumentWithProductMultiplicationListService.BATCH_NUMBER_COLUMN_MAPPING, batchNumber);
		dataRow.setValue(DocumentWithProductMultiplicationListService.SERIAL_NUMBER_COLUMN_MAPPING, serialNumber);
		dataRow.setValue(DocumentWithProductMultiplicationListService.PRODUCT_INSTANCE_ID_COLUMN_MAPPING, productInstanceId);
		if (isBasicDocument)
			dataRow.setValue(DocumentWithProductMultiplicationListService.UNIT_ID_COLUMN_MAPPING, unitId);
		dataRow.setValue(DocumentWithProductMultiplicationListService.UNIT_MAPPING, unitName);
		// productCatalogEntryId must not be null here, because toString is called on it.
		dataRow.setValue(this._groupingParentMapping, productCatalogEntryId.toString());
		dataRow.setValue(DocumentWithProductMultiplicationListService.ROW_ID_COLUMN_MAPPING, rowId);

		if (documentLineIdMapping != null)
		{
			dataRow.setValue(documentLineIdMapping, documentLineId);
		}
	}

	/**
	 * Column names used as keys in DataRow.setValue; the few columns read by position go through
	 * the indexes cached in createIndexes.
	 */
	private static final String UNIT_MAPPING = "Unit";
	private static final String AVAILABILITY_QUANTITY_COLUMN_MAPPING = "AvailabilityQuantity";
	private static final String AVAILABILITY_UNIT_COLUMN_MAPPING = "AvailabilityUnit";
	private static final String AVAILABILITY_COLUMN_MAPPING = "Availability";
	private static final String AVAILABILITY_NAME_COLUMN_MAPPING = "AvailabilityName";
	private static final String NAME_COLUMN_MAPPING = "Name";
	private static final String SEQUENCE_COLUMN_MAPPING = "Sequence";
	private static final String IS_IN_STOCK_COLUMN_MAPPING = "IsInStock";
	private static final String IS_NOT_GRATIS_COLUMN_MAPPING = "IsNotGratis";
	private static final String IS_IN_PROMOTION_COLUMN_MAPPING = "IsInPromotion";
	private static final String INVENTORY_ENTRY_ID_COLUMN_MAPPING = "InventoryEntryId";
	private static final String AVAILABILITY_CHECK_DOCUMENT_LINE_ID_COLUMN_MAPPING = "AvailabilityCheckDocumentLineId";
	private static final String BASIC_DOCUMENT_LINE_ID_COLUMN_MAPPING = "BasicDocumentLineId";
	private static final String DISCOUNT_PERCENT_COLUMN_MAPPING = "DiscountPercent";
	private static final String MENTION_ICON_ID_COLUMN_MAPPING = "MentionIconId";
	private static final String BAR_CODE_LIST_COLUMN_MAPPING = "BarCodeList";
	private static final String PRICE_COLUMN_MAPPING = "Price";
	private static final String PRODUCT_ID_COLUMN_MAPPING = "ProductId";
	private static final String SALES_PROMOTION_CONDITION_THRESHOLD_DEFINITION_ID_COLUMN_MAPPING = "SalesPromotionConditionThresholdDefinitionId";
	private static final String IS_OBLIGATORY_COLUMN_MAPPING = "IsObligatory";
	private static final String IS_LISTING_COLUMN_MAPPING = "IsListing";
	private static final String IS_NOT_COMPLIANT_COLUMN_MAPPING = "IsNotCompliant";
	private static final String QUANTITY_COLUMN_MAPPING = "Quantity";

	/**
	 * Mapping for inventory quantity column.
	 */
	private static final String INVENTORY_QUANTITY_COLUMN_MAPPING = "InventoryQuantity";

	/**
	 * Mapping for inventory quantity image column.
	 */
	private static final String INVENTORY_QUANTITY_ICON_ID_COLUMN_MAPPING = "InventoryQuantityIconId";

	/**
	 * Mapping for quantity column text color.
	 */
	private static final String QUANTITY_TEXT_COLOR_COLUMN_MAPPING = "QuantityTextColor";

	/**
	 * Mapping for inventory quantity pseudo unit column.
	 */
	private static final String INVENTORY_QUANTITY_IN_PSEUDO_UNIT_COLUMN_MAPPING = "InventoryQuantityInPseudoUnit";

	/**
	 * Mapping for inventory quantity column, from selected availability check.
	 */
	private static final String AVAILABILITY_INVENTORY_QUANTITY_COLUMN_MAPPING = "AvailabilityInventoryQuantity";

	private static final String PRODUCT_INSTANCE_ID_COLUMN_MAPPING = "ProductInstanceId";
	private static final String PRODUCT_CATALOG_ENTRY_ID_COLUMN_MAPPING = "ProductCatalogEntryId";
	private static final String UNIT_ID_COLUMN_MAPPING = "UnitId";
	private static final String IS_EDITABLE_COLUMN_MAPPING = "IsEditable";
	private static final String IS_EDIT_FROM_RESTRICTION_COLUMN_MAPPING = "EditFromRestriction";
	private static final String ROW_ID_COLUMN_MAPPING = "RowId";
	private static final String DATE_PRODUCED_COLUMN_MAPPING = "DateProduced";
	private static final String USE_BY_COLUMN_MAPPING = "UseBy";
	private static final String COMMENT_COLUMN_MAPPING = "Comment";
	private static final String BACKGROUND_COLOR_COLUMN_MAPPING = "BackgroundColor";
	private static final String FONT_COLOR_COLUMN_MAPPING = "FontColor";

	/**
	 * Mapping for batch ID column.
	 */
	private static final String BATCH_ID_COLUMN_MAPPING = "BatchId";

	/**
	 * Mapping for batch number column.
	 */
	private static final String BATCH_NUMBER_COLUMN_MAPPING = "BatchNumber";

	/**
	 * Mapping for serial number column.
	 */
	private static final String SERIAL_NUMBER_COLUMN_MAPPING = "SerialNumber";

	/**
	 * Control for list.
	 */
	protected final MultiRowList _control;

	/**
	 * Mapping for field holding information about grouping level.
	 */
	private final String _groupingLevelMapping;

	/**
	 * Mapping for field holding information about parent for given grouping
	 * level.
	 */
	private final String _groupingParentMapping;

	/**
	 * Document detail level.
	 */
	private final DocumentDetailLevel _detailLevel;

	/**
	 * Document to which product will be added.
	 */
	protected final Document _document;

	/**
	 * Product scope repository.
	 */
	private ProductScopeRepository _productScopeRepository;

	/**
	 * Column positions resolved by createIndexes. They hold usable values only after
	 * _isIndexesCreated becomes true.
	 */
	private int _productCatalogEntryIdColumnIndex;
	private int _groupingLevelColumnIndex;
	private int _isEditablColumnIndex;
	private int _isListingColumnIndex;
	private int _isEditFromRestrictionColumnIndex;
	private int _backgroundColorColumnIndex;
	private int _fontColorColumnIndex;
	private int _quantityTextColorColumnIndex;

	/**
	 * Starts false and becomes true on the first createIndexes call that gets a non-null
	 * collection.
	 */
	private boolean _isIndexesCreated;

	/**
	 * Next id for fake line, calculating fake id to hold all of them on minus
	 * side.
	 */
	private Integer _nextFakeLineId = -1;
}
