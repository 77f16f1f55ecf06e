package mobile.touch.component.basicdocument;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.util.Pair;
import zallatia.common.ColumnAttribute;
import zallatia.common.ColumnAttributes;
import zallatia.common.ColumnType;
import zallatia.common.FieldType;
import zallatia.common.IColumnInfo;
import zallatia.common.SortDirection;
import zallatia.common.component.IComponent;
import zallatia.controls.ColumnAttributeType;
import zallatia.controls.columns.CheckableTextColumn;
import zallatia.controls.menu.MenuItem;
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
import java.util.Set;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopePresentationMode;
import mobile.touch.domain.entity.productscope.ProductScopePresentationSet;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.repository.document.inventory.InventoryEntryRepository;
import mobile.touch.repository.productscope.ProductScopePresentationSetRepository;
import mobile.touch.repository.productscope.ProductScopeRepository;
import mobile.touch.service.AvailabilityDocumentProductListService;
import neon.core.service.NeonBinaryService;

/**
 * Product list extension for basic documents. Row columns are reached through _indexTable, so
 * every index used here must be filled before rows are read or written.
 */
public class BasicDocumentProductListExtension
        extends DocumentProductListExtension
{
    /**
     * Values written to the incorrect-inventory flag column by fillIncorrectInventoryFlag.
     */
    private static final int IS_INVENTORY_CORRECT = 0;

    private static final int QUANTITY_NOT_SUFFICIENT_IN_INVENTORY = 1;


    private final int[] _indexTable;
    final DocumentDetailLevel _detailLevel;

    protected BasicDocument _document;

    protected ProductScopeRepository _productScopeRepository;
    Set<DataRow> _editingRowCollection;

    /**
     * Nesting counter rather than a flag, so nested disable calls need the same number of enable
     * calls before rewriting resumes.
     */
    private int _rewriteEntityValuesDisableCount;

    Integer _afterScanParamValue;
    // Czy wybrano jedna liste produktow
    boolean _oneListPresentation;
    private Map<Integer, List<ProductScopePresentationSet>> _productScopePresentationSetMap;
    private ProductScopePresentationSetRepository _productScopePresentationSetRepository;
    @Nullable
    @Override
    protected Document getDocument()
    {
        return this._document;
    }


    // Cache of inventory quantities in pseudo unit per product.
    private Map<Integer, BigDecimal> _inventoryQuantityInPseudoUnitForProduct;

    /**
     * Copies the layout and user permissions of the given column, but always forces decimal type,
     * the "AvailabilityQuantity" mapping, fixed sizes and its own text attributes.
     */
    protected CheckableTextColumn createCheckableTextColumn(IColumnInfo availabilityColumn) {
        CheckableTextColumn newColumn = new CheckableTextColumn(availabilityColumn.getFieldMapping());

        newColumn.setComponentColumnId(availabilityColumn.getComponentColumnId());
        newColumn.setCanUserReorder(availabilityColumn.canUserReorder());
        newColumn.setCanUserResize(availabilityColumn.canUserResize());
        newColumn.setCanUserFilter(availabilityColumn.canUserFilter());
        newColumn.setCanUserSort(availabilityColumn.canUserSort());

        newColumn.setColumnId(availabilityColumn.getColumnId());
        newColumn.setIsFrozen(availabilityColumn.isFrozen());
        newColumn.setIsHidden(availabilityColumn.isHidden());
        newColumn.setIsReadOnly(availabilityColumn.isReadOnly());
        newColumn.setWidth(77);
        newColumn.setMinWidth(-2);
        newColumn.setHeight(-2);
        newColumn.setLevel(availabilityColumn.getLevel());

        newColumn.setParentMapping(availabilityColumn.getParentMapping());
        newColumn.setShowName(availabilityColumn.showName());
        newColumn.setShowSeparator(availabilityColumn.showSeparator());
        newColumn.setFormat(availabilityColumn.getFormat());

        newColumn.setIsEditable(availabilityColumn.isEditable());
        newColumn.setGroupingLevel(availabilityColumn.getGroupingLevel());

        newColumn.setFieldType(FieldType.Decimal);
        newColumn.setFieldMapping("AvailabilityQuantity");
        newColumn.setHeader(availabilityColumn.getHeader());
        // Runs after the hidden, sort and filter setters so the stored original values are the
        // copied ones, not the column defaults.
        newColumn.setUpOriginalValues(newColumn.isHidden(), newColumn.canUserSort(), newColumn.canUserFilter());

        ColumnAttributes columnAttributes = new ColumnAttributes();
        ColumnAttribute textSize = new ColumnAttribute(ColumnAttributeType.TextSize.getValue(), Float.toString(10));
        columnAttributes.add(textSize);

        ColumnAttribute textColor = new ColumnAttribute(ColumnAttributeType.TextColor.getValue(), Integer.toString(Color.BLACK));
        columnAttributes.add(textColor);

        ColumnAttribute gravity = new ColumnAttribute(ColumnAttributeType.HorizontalGravity.getValue(), Integer.toString(8388613));
        columnAttributes.add(gravity);

        newColumn.setColumnAttributes(columnAttributes);

        return newColumn;
    }


    /**
     * Returns null when the control has no data source or the source has no items. Otherwise the
     * new row is loaded empty, filled, tracked as edited, and the table is re-sorted so the row
     * lands in order.
     */
    protected DataRow createRowInDataSourceForProductOutsideTheState(DocumentLine line) throws Exception
    {
        DataRow newRow = null;

        IDataSource dataSource = this._control.getDataSource();

        // Column state used to load row to data set.
        if (dataSource != null)
        {
            IData data = dataSource.getItems();
            if (data != null)
            {
                DataTable dataTable = data.getData();
                DataColumnCollection columns = dataTable.getColumns();

                int columnCount = columns.size();

                Object[] rowContent = new Object[columnCount];
                newRow = dataTable.loadDataRow(rowContent);

                // Product catalog entry id.
                Integer productCatalogEntryId = line.getProductCatalogEntryId();
                // Product name.
                String name = line.getProductName();

                Integer productId = line.getProductId();
                Integer productInstanceId = line.getProductInstanceId();
                // Product unit.
                Integer unitId = line.getUnitId();

                // Load the product catalog entry.
                ProductCatalogEntry productCatalogEntry = ProductCatalogEntry.find_2(productCatalogEntryId);

                // Setup product catalog entry sequence.
                Integer sequence = productCatalogEntry.getSequence();

                // Created on first use and kept for later rows.
                if (this._productScopeRepository == null)
                {
                    this._productScopeRepository = new ProductScopeRepository(null);
                }

                List<ProductScope> productScopeList = this._document.getProductScopeList();

                // Check whether the product is in listing and whether it is obligatory.
                Pair<Integer, Integer> isProductInListingOrIsObligatory = this._productScopeRepository.getIsProductInListingOrIsObligatory(productId, productScopeList);

                Integer isListing = isProductInListingOrIsObligatory.first;
                Integer isObligatory = isProductInListingOrIsObligatory.second;

                // Default quantity text color.
                Integer quantityTextColor = null;
                // Default mentioned icon.
                Integer mentionIconId = null;
                // Bar codes list.
                String barCodeList = productCatalogEntry.getBarCodeList();

                // Row id.
                StringBuilder rowIdBuilder = new StringBuilder();
                // Row id is the catalog entry id, with the product instance id appended at
                // instance detail level. For example, entry 15 and instance 3 give "15_3"; at
                // other levels the id is just "15".
                rowIdBuilder.append(productCatalogEntryId);

                if (this._detailLevel == DocumentDetailLevel.ProductInstance)
                {
                    rowIdBuilder.append("_");
                    rowIdBuilder.append(productInstanceId);
                }

                String rowId = rowIdBuilder.toString();

                BigDecimal zero = BigDecimal.ZERO;

                boolean workingOnInventory = this._document.isWorkingOnInventory();

                // Product catalog entry id column.
                newRow.setValue(this._indexTable[28], productCatalogEntryId);
                newRow.setValue(this._indexTable[6], name);
                // Every column is set explicitly because the row was loaded with all values null.
                newRow.setValue(this._indexTable[21], 0);
                newRow.setValue(this._indexTable[7], null);
                newRow.setValue(this._indexTable[19], 1);
                newRow.setValue(this._indexTable[20], this.checkRestriction(productId));
                // Product Id column.
                newRow.setValue(this._indexTable[29], productId);
                newRow.setValue(this._indexTable[33], null);
                // Unit Id column.
                newRow.setValue(this._indexTable[35], unitId);
                // Sequence column.
                newRow.setValue(this._indexTable[2], sequence);
                // Batch column
                newRow.setValue(this._indexTable[10], null);
                // Expiration date column
                newRow.setValue(this._indexTable[11], null);
                // NES number
                newRow.setValue(this._indexTable[8], null);
                // Serial number
                newRow.setValue(this._indexTable[4], null);
                // Is obligatory.
                newRow.setValue(this._indexTable[26], isObligatory);
                // Is listing.
                newRow.setValue(this._indexTable[23], isListing);
                // Product is from scope.
                newRow.setValue(this._indexTable[24], 0);
                // Quantity text color column.
                newRow.setValue(this._indexTable[32], quantityTextColor);
                // Quantity columns, zero only when working on inventory.
                newRow.setValue(this._indexTable[39], workingOnInventory ? zero : null);
                newRow.setValue(this._indexTable[9], workingOnInventory ? zero : null);
                newRow.setValue(this._indexTable[38], workingOnInventory ? zero : null);
                // Default measure unit pictogram.
                newRow.setValue(this._indexTable[17], workingOnInventory ? 1355 : null);
                // Has mentioned product benefit.
                newRow.setValue(this._indexTable[22], 0);
                // Row id used to find the mastrer row or slave rows and refresh them.
                newRow.setValue(this._indexTable[5], rowId);
                // Category name.
                newRow.setValue(this._indexTable[14], null);
                // Mentioned product icon.
                newRow.setValue(this._indexTable[27], mentionIconId);
                // Bar codes list.
                newRow.setValue(this._indexTable[3], barCodeList);
                // Product code.
                newRow.setValue(this._indexTable[16], null);

                // Inventory quantities are loaded once, on the first row added while working on
                // inventory with outside-scope adding allowed, and the same map serves every later
                // row.
                if (workingOnInventory && this._document.isAddingOutsideScopeAvailable())
                {
                    if (this._inventoryQuantityInPseudoUnitForProduct == null)
                    {
                        Integer inventoryTypeId = this._document.getInventoryTypeId();
                        Integer inventoryEntityId = this._document.getInventoryEntityId();
                        Integer inventoryEntityElementId = this._document.getInventoryEntityElementId();

                        InventoryEntryRepository inventoryEntryRepository =
                                (InventoryEntryRepository) RepositoryFactory.getInstance()
                                        .getEntityRepository(EntityType.InventoryEntry.getValue());

                        // The repository is given the document before the query, and the query
                        // takes the document's own inventory type, entity and element.
                        inventoryEntryRepository.setPropertyWithDocument(this._document);

                        this._inventoryQuantityInPseudoUnitForProduct = inventoryEntryRepository.findQuantityForProductInPseudoUnit(this._document, inventoryTypeId, inventoryEntityId, inventoryEntityElementId);
                    }

                    this.updateInventoryQuantities(productId, productInstanceId, newRow, this._inventoryQuantityInPseudoUnitForProduct, unitId);
                }

                // Precision is applied only after the inventory values are in the row.
                this.updateQuantityPrecisionForLine(newRow, productCatalogEntryId, unitId);
                this.updatePricePrecisionForLine(newRow);

                // Determine scopes color.
                this.deteremineScopesColors(newRow, productId, true);
                // Setup dynamic columns values.
                this.setupDynamicColumnsValues(newRow, productCatalogEntry);

                // Added to the edited set so the row is handled as one the user is working on.
                this._editingRowCollection.add(newRow);

                String sortFieldMapping = this._control.getSortMapping();
                SortDirection sortDirection = this._control.getSortDirection();

                // Sort reset.
                if (sortFieldMapping == null)
                {
                    // Without a current sort, the list falls back to catalog sequence, ascending.
                    sortFieldMapping = "Sequence";
                    sortDirection = SortDirection.Ascending;
                }

                // Sort setup.
                LinkedHashMap<String, Pair<ColumnType, SortDirection>> sortMap = new LinkedHashMap<String, Pair<ColumnType, SortDirection>>();
                sortMap.put(sortFieldMapping, Pair.create(ColumnType.Unknown, sortDirection));

                // Sort select type.
                dataSource.getItems().getData().sortData(sortMap);
            }
        }
        return newRow;
    }

    protected AvailabilityDocumentProductListService createService()
    {
        // The field mappings passed here must match the "AvailabilityQuantity" mapping that
        // createCheckableTextColumn forces on the column.
        return new AvailabilityDocumentProductListService(null, this._control,
                this._document.getRelatedAvailabilityCheckDocument(), "AvailabilityQuantity", "AvailabilityUnit", "AvailabilityInventoryQuantity");
    }

    /**
     * The row is removed only when there is no related availability check document, or that
     * document has no undeleted line for the same catalog entry, batch, serial number, product
     * instance and inventory entry. Otherwise the row stays and only its quantity text color is
     * refreshed.
     */
    protected void deleteRowForDeletedLine(BasicDocumentLineEx documentLine, DataRow selectedRow) throws Exception
    {
        Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
        boolean canBeDeleted = false;
        AvailabilityCheckDocument relatedAvailabilityCheckDocument = this._document.getRelatedAvailabilityCheckDocument();
        if(relatedAvailabilityCheckDocument == null)
        {
            canBeDeleted = true;
        }
        else
        {
            AvailabilityCheckDocumentLine availabilityCheckDocumentLine = relatedAvailabilityCheckDocument.getDocumentLine(productCatalogEntryId, documentLine.getBatchId(), documentLine.getSerialNumber(), documentLine.getProductInstanceId(), null, documentLine.getInventoryEntryId());
            if(availabilityCheckDocumentLine != null && !availabilityCheckDocumentLine.isDeleted())
                canBeDeleted = false;
            else
                canBeDeleted = true;
        }

        // Runs before any removal, so the color is refreshed whether or not the row is dropped.
        this.refreshQuantityTextColor(documentLine, selectedRow);

        // If selected line is marked as deleted, it's no loonger displayed on the list.
        if (canBeDeleted)
        {
            DataRowCollection dataRowCollection = this.getDataRowCollection();

            boolean deleted = dataRowCollection.remove(selectedRow);

            // Remove it also from collection of rows that are being edited.
            this._editingRowCollection.remove(selectedRow);

            // The adapter is refreshed only when the row was actually in the displayed collection.
            if (deleted)
            {
                // Refresh data collections and ListAdapter.
                this.refreshListAdapter();
            }
        }
    }

    /**
     * Master rows take the set's color as their row color; slave rows take the set's slave back
     * color. The compliance columns are always recalculated, even when no presentation sets exist.
     */
    protected void deteremineScopesColors(DataRow newRow, Integer productId, boolean isMasterRow) throws Exception
    {
        // The repository and the presentation set map are loaded together on the first call only,
        // from the document's product scope list at that moment.
        if(this._productScopePresentationSetRepository == null)
        {
            this._productScopePresentationSetRepository = new ProductScopePresentationSetRepository(null);
            this._productScopePresentationSetMap =
                    this._productScopePresentationSetRepository.findForProductList(this._document.getProductScopeList());
        }

        if(this._productScopePresentationSetMap == null || this._productScopePresentationSetMap.isEmpty())
        {
            this.calculateIsNotCompliantColumn(newRow);
            this.calculateIsNotCompliantCategoryColumn(newRow);
            return;
        }

        List<ProductScopePresentationSet> productScopePresentationSetCollection =
                this._productScopePresentationSetMap.get(productId);

        // Products with no entry in the map keep their current color and pictogram values.
        if (productScopePresentationSetCollection != null)
        {
            for (ProductScopePresentationSet productScopePresentationSet : productScopePresentationSetCollection)
            {
                ProductScopePresentationMode productScopePresentationMode = productScopePresentationSet.getProductScopePresentationMode();

                // When several sets of the same mode apply to one product, the last one in the
                // list wins. Modes without a case are ignored.
                switch (productScopePresentationMode)
                {
                    case ProductColorTextColumnOnOrder:
                        newRow.setValue(this._indexTable[15], productScopePresentationSet.getColor());
                        break;

                    case ProductColorRow:
                        Integer rowColor = isMasterRow ? productScopePresentationSet.getColor()
                                : productScopePresentationSet.getBackColorForSlaveRow();
                        newRow.setValue(this._indexTable[12], rowColor);
                        break;

                    case ProductPictogram:
                        newRow.setValue(this._indexTable[27], productScopePresentationSet.getBinaryDataId());
                        break;
                }
            }
        }
        this.calculateIsNotCompliantColumn(newRow);
        this.calculateIsNotCompliantCategoryColumn(newRow);
    }

    @Override
    protected void disableRewriteEntityValues()
    {
        this._rewriteEntityValuesDisableCount++;
    }

    @Override
    protected void enableRewriteEntityValues()
    {
        // Clamped at zero so an unmatched enable cannot leave the counter negative and swallow a
        // later disable.
        this._rewriteEntityValuesDisableCount--;

        if(this._rewriteEntityValuesDisableCount < 0)
        {
            this._rewriteEntityValuesDisableCount = 0;
        }
    }

    /**
     * Only the first row is inspected, on the basis that all rows share the same columns. An empty
     * or missing collection gives false.
     */
    protected boolean existsColumnInDataSource(String columnMapping)
    {
        boolean result = false;
        IDataSource dataSource = this._control.getDataSource();

        if (dataSource != null)
        {
            DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

            if (dataRowCollection != null)
            {
                for (DataRow row : dataRowCollection)
                {
                    result = row.containsColumn(columnMapping);
                    break;
                }
            }
        }

        return result;
    }

    protected void fillIncorrectInventoryFlag(DataTable dataTable, int incorrectInventoryIndex) throws Exception
    {
        for (DataRow row : dataTable.getRows())
        {
            BigDecimal quantityInInventory = row.getValueAsReal(_indexTable[38]);
            BigDecimal quantity = row.getValueAsReal(_indexTable[31]);
            // A missing quantity or missing inventory value counts as correct. Otherwise a
            // quantity above inventory is flagged: quantity 5 with inventory 3 is flagged 1, while
            // 3 with 3 gives 0.
            Boolean isQuantityCorrect = quantityInInventory == null
                    || quantity == null
                    || quantity.compareTo(quantityInInventory) <= 0;

            if (isQuantityCorrect)
            {
                row.setValue(incorrectInventoryIndex, IS_INVENTORY_CORRECT);
            }
            else
            {
                row.setValue(incorrectInventoryIndex, QUANTITY_NOT_SUFFICIENT_IN_INVENTORY);
            }
        }
    }

    protected MenuItem findGrantedBenefitsMenuItem()
    {
        MenuItem result = null;

        // The second component id is tried only when the first is not in the container. The result
        // is null when neither is.
        IComponent menuItemComponent = this._component.getContainer().getOriginalComponent(6742);

        if (menuItemComponent == null)
        {
            menuItemComponent = this._component.getContainer().getOriginalComponent(60089);
        }

        if (menuItemComponent != null)
        {
            result = (MenuItem) menuItemComponent.getComponentObjectMediator().getObject();
        }

        return result;
    }

    protected MenuItem findPromotionDetailsMenuItem()
    {
        MenuItem result = null;

        IComponent menuItemComponent = this._component.getContainer().getOriginalComponent(6748);

        if (menuItemComponent == null)
        {
            menuItemComponent = this._component.getContainer().getOriginalComponent(60107);
        }

        if (menuItemComponent != null)
        {
            result = (MenuItem) menuItemComponent.getComponentObjectMediator().getObject();
        }

        return result;
    }

    /**
     * Matches on catalog entry id only and returns the first such row, or null when there is none
     * or no collection.
     */
    protected DataRow findRowForDocumentLine(BasicDocumentLine documentLine) throws NumberFormatException
    {
        Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
        DataRow result = null;

        DataRowCollection collection = this.getDataRowCollection();

        if (collection != null)
        {
            Iterator<DataRow> iterator = collection.fullIterator();

            while (iterator.hasNext() && result == null)
            {
                DataRow dataRow = iterator.next();

                Integer productCatalogEntryIdFromDataSource = dataRow.getValueAsInt(this._indexTable[28]);

                if (productCatalogEntryIdFromDataSource != null)
                {
                    if (productCatalogEntryIdFromDataSource.equals(productCatalogEntryId))
                    {
                        result = dataRow;
                    }
                }
            }
        }

        return result;
    }

    protected Bitmap getBitmap(Integer imageId) throws Exception
    {
        NeonBinaryService service = new NeonBinaryService();
        Bitmap bitmap = service.getBitmap(imageId);

        return bitmap;
    }

    /**
     * Null when the control or its data source is missing; callers must check.
     */
    protected DataRowCollection getDataRowCollection()
    {
        DataRowCollection result = null;

        if (this._control != null)
        {
            IDataSource dataSource = this._control.getDataSource();

            if (dataSource != null)
            {
                result = dataSource.getDataRowCollection();
            }
        }

        return result;
    }

    protected BigDecimal getQuantityFromRow(DataRow dataRow)
    {
        return dataRow.getValueAsReal(this._indexTable[31]);
    }

    @Override
    protected int getQuickProductUnitChangeComponentId()
    {
        return 82817;
    }

    protected void handleCheckBoxValueChanged(DataRow row, Integer value) throws Exception
    {
        BasicDocumentLineEx selectedLine = this._document.getSelectedLine();
        BigDecimal currentQuantity = this.getQuantityFromRow(row);

        // When the selected line does not allow its quantity to be set, a positive row quantity is
        // put back to the line's quantity. A null or zero row quantity is left alone.
        if (!selectedLine.canSetQuantity() && currentQuantity != null && currentQuantity.compareTo(BigDecimal.ZERO) > 0)
        {
            BigDecimal lineQuantity = selectedLine.getQuantity();

            row.setValue("Quantity", lineQuantity);
        }
    }


    /**
     * Only the two configured after-scan values trigger an action; any other value does nothing.
     */
    protected void handleFoundedItem(int itemId) throws Exception
    {
        if (this._afterScanParamValue == -2912) {
            this.increaseAmount(itemId);
        } else if (this._afterScanParamValue == -2913) {
            this.checkAvailability(itemId);
        }

    }

    protected void handleInventoryEntryChange() throws Exception
    {
        // The column indexes are rebuilt first, because the loops below use them to read and write
        // rows.
        this.createIdxTable();

        DataRowCollection collection = this.getDataRowCollection();

        if (collection != null)
        {
            // Entity rewriting is held off while many rows are changed and resumed before the
            // adapter refresh.
            this.disableRewriteEntityValues();

            Iterator<DataRow> iterator = collection.fullIterator();
            boolean canChooseSupplierOnPosition = this._document.canChooseSupplierOnPosition();
            Integer inventoryFromDocumentRoleTypeId = this._document.getDocumentDefinition().getInventoryFromDocumentRoleTypeId();

            boolean supplierIsDefinied;

            if (this._document.getSupplierPartySummaryId() != null)
            {
                supplierIsDefinied = true;
            }
            else
            {
                supplierIsDefinied = false;
            }

            // With no supplier on the document and inventory taken from the supplier role, there
            // is no inventory to show, so inventory values are cleared instead of queried.
            if (!supplierIsDefinied && (inventoryFromDocumentRoleTypeId != null && inventoryFromDocumentRoleTypeId == DocumentRoleType.Supplier.getValue()))
            {
                while (iterator.hasNext())
                {
                    DataRow dataRow = iterator.next();

                    Integer supplierId = dataRow.getValueAsInt(this._indexTable[40]);

                    // Rows with their own supplier keep their values while per-position supplier
                    // choice is allowed. When it is not, every row is cleared.
                    if (!canChooseSupplierOnPosition || supplierId == null)
                    {
                        // Clear inventory quantity.
                        dataRow.setValue(this._indexTable[38], null);
                        dataRow.setValue(this._indexTable[17], null);
                        dataRow.setValue(this._indexTable[32], Color.BLACK);
                        if(this._document.getIsRelatedAvailabilityDocument() == 1 && this._oneListPresentation)
                        {
                            // The availability quantity is cleared only for a related availability
                            // document shown as one list.
                            dataRow.setValue(this._indexTable[9], null);
                        }
                        dataRow.setValue(this._indexTable[22], 0);
                    }
                }
            }
            else
            {
                Integer inventoryTypeId = this._document.getInventoryTypeId();
                Integer inventoryEntityId = this._document.getInventoryEntityId();
                Integer inventoryEntityElementId = this._document.getInventoryEntityElementId();

                InventoryEntryRepository inventoryEntryRepository = this._document.getInventoryEntryRepository();

                // Quantities are queried fresh for the document's current inventory type, entity
                // and element.
                Map<Integer, BigDecimal> inventoryQuantityInPseudoUnitForProduct = inventoryEntryRepository
                        .findQuantityForProductInPseudoUnit(this._document, inventoryTypeId, inventoryEntityId, inventoryEntityElementId);

                while (iterator.hasNext())
                {
                    DataRow dataRow = iterator.next();

                    Integer supplierId = dataRow.getValueAsInt(this._indexTable[40]);

                    // Same row rule as the clearing branch: a row with its own supplier is skipped
                    // when per-position choice is allowed.
                    if (!canChooseSupplierOnPosition || supplierId == null)
                    {
                        Integer productId = dataRow.getValueAsInt(this._indexTable[29]);
                        Integer productInstanceId = dataRow.getValueAsInt(this._indexTable[43]);
                        Integer unitId = dataRow.getValueAsInt(this._indexTable[35]);

                        this.updateInventoryQuantities(productId, productInstanceId, dataRow, inventoryQuantityInPseudoUnitForProduct, unitId);

                    }
                }

                // The separate availability check document is refreshed only when it is shown
                // apart from the main list.
                if(this._document.getIsRelatedAvailabilityDocument() == 1 && !this._oneListPresentation)
                {
                    this.initializeAvailabilityChceckDocument();
                    this.updateAvailabilityInventoryQuantity(inventoryEntryRepository, inventoryTypeId,
                            inventoryEntityId, inventoryEntityElementId);
                }
            }

            // The in-stock column is shown or hidden according to whether the document works on
            // inventory, after either branch.
            this._control.setColumnVisibility("IsInStock", true, this._document.isWorkingOnInventory());
            this.enableRewriteEntityValues();
            this.refreshListAdapter();
        }
    }

}
