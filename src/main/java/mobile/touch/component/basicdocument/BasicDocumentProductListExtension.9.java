package mobile.touch.component.basicdocument;

import zallatia.common.IColumnInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.BackgroundStyle;
import zallatia.controls.columns.CheckColumn;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.AvailabilityPresentationMode;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.repository.document.DocumentRoleType;
import mobile.touch.service.UnitCalculator;

/**
 * List extension for basic documents. It works in one-list presentation, in the purchase tab, or
 * in the availability-check tab of two-list presentation. Row cells are read through _indexTable
 * positions, so createIdxTable must run before any row access.
 */
public class BasicDocumentProductListExtension
        extends DocumentProductListExtension
{
    /** True while sales promotion is being calculated. */
    private boolean _calculatingSalesPromotion;

    protected BasicDocument _document;

    /** True while quantities of all items are being cleared. */
    private boolean _isClearingAllItemsQuantities;

    /** True if document is in one list presentation. */
    boolean _oneListPresentation;

    /** List control presenting the content of a promotion set. */
    private MultiRowList _setListControl;

    /**
     * Flag, indicates that basic document view purchase tab is active <br/>
     * (true -> purchase mode, false -> availability check mode).
     */
    boolean _isBasicDocumentView;

    /** List of item Ids of products checked as available. */
    final List<Integer> _scannedValueItemIds = new ArrayList<>();

    /** List of item Ids of products which availability is set. */
    private final List<Integer> _changedValueItemIds;

    /** Product scopes added to the document when supplier scopes are changed. */
    private List<ProductScope> _tmpScopes;
    /** Table storing columns idx. */
    private final int[] _indexTable;

    /**
     * Both texts are translated once, when the class loads.
     */
    private static final String IncorrectInventoryText =
            Dictionary.getInstance().
                    translate("948e4b80-9aed-99f0-81f9-9c4c292ce171", "Przekroczony stan", ContextType.UserMessage);

    private static final String LIST_HEADER_TEXT =
            Dictionary.getInstance().
                    translate("b4782e8c-3444-4d48-ac33-7cbd36d12930", "Zawartość zestawu", ContextType.UserMessage);

    /**
     * Create availability check document.
     */
    private void createAvailabilityDocument()
            throws Exception
    {
        // The related check document is created first, because the initialization that follows
        // works on it.
        this._document.createRelatedAvailabilityCheckDocument();

        this.initializeAvailabilityChceckDocument();
    }

    /**
     * Check availability of selected product.
     *
     * @param itemId Item Id.
     */
    private void checkAvailability(int itemId) throws Exception
    {
        // Returns only in the purchase tab of two-list presentation. In one-list presentation
        // availability is always handled.
        if (!this._oneListPresentation && this._isBasicDocumentView)
        {
            //This method shouldn't work in purchase mode
            return;
        }

        AvailabilityCheckDocument availabilityCheckDocument = this._document.getRelatedAvailabilityCheckDocument();

        // Nothing is marked once the related check document is done.
        if (availabilityCheckDocument != null && !availabilityCheckDocument.isDone())
        {
            IDataSource dataSource = this._control.getDataSource();

            // The item is selected before handleSelectedProduct, so the selected check line read
            // next is taken after this selection.
            dataSource.setSelectedItemId(itemId);

            this.handleSelectedProduct();

            AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = this._document
                    .getAvailabilityCheckSelectedLine();

            if (availabilityCheckDocumentLineEx != null)
            {
                Boolean availability = availabilityCheckDocumentLineEx.getAvailability();

                // A null availability counts as not available. Values are rewritten only when
                // availability actually changes.
                if (availability == null || !availability)
                {
                    availabilityCheckDocumentLineEx.setAvailability(true);
                    this.rewriteValues();
                }

                // The id is recorded even when the product was already available. Both lists are
                // plain lists, so repeated scans add duplicates.
                this._changedValueItemIds.add(itemId);
                this._scannedValueItemIds.add(itemId);
            }
        }
    }

    /**
     * Change availability of selected product.
     *
     * @param itemId       Item Id.
     * @param availability New value of availability.
     */
    private void changeAvailability(int itemId, boolean availability)
            throws Exception
    {
        if (!this._oneListPresentation && this._isBasicDocumentView)
        {
            //This method shouldn't work in purchase mode
            return;
        }

        AvailabilityCheckDocument availabilityCheckDocument = this._document.getRelatedAvailabilityCheckDocument();

        // Unlike checkAvailability, a done document may still be changed while it is new.
        if (availabilityCheckDocument != null && (!availabilityCheckDocument.isDone() || availabilityCheckDocument.isNew()))
        {
            IDataSource dataSource = this._control.getDataSource();

            dataSource.setSelectedItemId(itemId);

            this.handleSelectedProduct();

            AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = this._document
                    .getAvailabilityCheckSelectedLine();

            if (availabilityCheckDocumentLineEx != null)
            {
                // Values are always rewritten here, even when the new availability equals the old
                // one.
                availabilityCheckDocumentLineEx.setAvailability(availability);

                this.rewriteValues();

                this._changedValueItemIds.add(itemId);
            }
        }
    }

    /**
     * Change availability of all items in control.
     *
     * @param availability New value of availability.
     */
    private void changeAllItemsAvailability(Boolean availability)
            throws Exception
    {
        DataRowCollection dataRowCollection = this.getDataRowCollection();

        if (dataRowCollection != null)
        {
            // Only rows that pass the current filter are changed.
            Iterable<DataRow> iterator = dataRowCollection.filteredIterator();

            for (DataRow dataRow : iterator)
            {
                // availability is unboxed here, so it must not be null.
                this.changeAvailability(dataRow.getItemId(), availability);
            }
        }
    }

    /**
     * Changing the supplier - helper method.
     * Replaces supplier scopes of the document, refreshes the list and removes
     * the lines whose products are no longer accessible.
     *
     * @param isSupplierInventoryNarrowing If supplier presentation mode is turned on.
     */
    private void changeSupplierScopeAndInventory(boolean isSupplierInventoryNarrowing)
            throws Exception
    {
        //Extract all supplier scopes

        List<ProductScope> productScopes =
                this._document.getScopesByRoleType(DocumentRoleType.Supplier.getValue());

        //Remove supplier scopes

        if (productScopes != null && !productScopes.isEmpty())
        {
            // Supplier scopes are taken out of the list and also recorded for deletion, so they
            // are removed from storage too, not just hidden.
            this._document.getProductScopeList().removeAll(productScopes);
            this._document.setScopesToDelete(productScopes);
        }

        // New supplier scopes are added only after the old ones are removed, so the refresh below
        // sees only the new scopes.
        if (this._tmpScopes != null)
        {
            this._document.addProductScopes(this._tmpScopes);
        }

        if (isSupplierInventoryNarrowing)
        {
            //Take inventory entity context from document

            EntityData entityData = this._control.getDataSource().getContextData();

            // The inventory context fields are written before the refresh, so the refreshed
            // products come from the document's inventory.
            EntityField entityFieldInventoryTypeId = new EntityField(EntityType.Document.getEntity(),
                    "InventoryTypeId");

            EntityField entityFieldInventoryEntityId = new EntityField(EntityType.Document.getEntity(),
                    "InventoryEntityId");

            EntityField entityFieldInventoryEntityElementId = new EntityField(EntityType.Document.getEntity(),
                    "InventoryEntityElementId");

            entityData.setValue(entityFieldInventoryTypeId, this._document.getInventoryTypeId());
            entityData.setValue(entityFieldInventoryEntityId, this._document.getInventoryEntityId());
            entityData.setValue(entityFieldInventoryEntityElementId, this._document.getInventoryEntityElementId());
        }

        //Refresh the products with the old context data

        this._control.refreshWithOldContextData();

        //Check all the lines for inventory availability (or scope availability)

        IDataSource dataSource = this._control.getDataSource();
        IData items = dataSource.getItems();
        DataTable dataTable = items.getData();

        List<BasicDocumentLine> documentLines = this._document.getAllLines();

        // The quick unit combo is disconnected and the selection cleared before lines are
        // reselected one by one in the loop.
        this.disconnectQuickUnitChangeComboWithSelectedLine();
        this.clearSelectionInStandardDocument();

        List<Integer> linesToRemove = new ArrayList<Integer>(documentLines.size());

        for (int i = 0; i < documentLines.size(); i++)
        {
            boolean isLineRemoved = false;

            BasicDocumentLine basicDocumentLine = documentLines.get(i);

            if (!basicDocumentLine.isDeleted())
            {
                //Try to find the line in the data source

                DataRow dataRow = this.findProductInDataSource(basicDocumentLine.getProductId(), null, null);

                //The data row = null means the line is not accessible

                if (dataRow == null)
                {
                    //The line can be possibly removed
                    //If its still new its safe to delete it

                    if (basicDocumentLine.getState() == EntityState.New)
                    {
                        basicDocumentLine.setQuantity(null);

                        // Indexes are inserted at the front, so linesToRemove ends in descending
                        // order. Removing by position from the highest index down leaves the lower
                        // indexes unchanged.
                        linesToRemove.add(0, i);

                        isLineRemoved = true;
                    }
                    else
                    {
                        //The line can be made deleted

                        basicDocumentLine.setQuantity(null);
                        // A line that is no longer New stays in the document and is marked Deleted
                        // rather than removed from the list.
                        basicDocumentLine.setState(EntityState.Deleted);

                        isLineRemoved = true;
                    }
                }
                else
                {
                    if (isSupplierInventoryNarrowing)
                    {
                        // Position 38 is InventoryQuantity. A null, zero or negative stock removes
                        // the line. compareTo ignores scale, so 0.00 also counts as empty.
                        BigDecimal inventoryQuantity = dataRow.getValueAsReal(this._indexTable[38]);

                        //Check if in the supplier stock there is something, otherwise remove the line if possible
                        //and delete the data row.

                        if (inventoryQuantity == null || (inventoryQuantity.compareTo(BigDecimal.ZERO) <= 0))
                        {
                            isLineRemoved = true;

                            // Unlike a product missing from the data source, this row is still in
                            // the table, so it is dropped here as well.
                            dataTable.removeRow(dataRow);

                            //The line can be possibly removed
                            //If its still new its safe to delete it

                            if (basicDocumentLine.getState() == EntityState.New)
                            {
                                basicDocumentLine.setQuantity(null);

                                linesToRemove.add(0, i);
                            }
                            else
                            {
                                //The line can be made deleted

                                basicDocumentLine.setQuantity(null);
                                basicDocumentLine.setState(EntityState.Deleted);
                            }
                        }
                    }

                    // Each surviving line is selected on its own before rewriteValues, so values
                    // are rewritten for that line only.
                    if (!isLineRemoved)
                    {
                        dataSource.clearSelectedItems();
                        dataSource.addSelectedItem(dataRow);
                        this._document.setSelectedLine(basicDocumentLine);
                        this.rewriteValues();
                    }
                }
            }
        }

        // Removal runs after the loop, so the indexes gathered above keep pointing at the same
        // lines during iteration.
        this._document.removeLines(linesToRemove);

        this._control.refreshRowsCount();
        this._control.passActionRefresh();
        dataSource.clearSelectedItems();

        // Temporary scopes are consumed by one supplier change; a later call adds none unless they
        // are set again.
        this._tmpScopes = null;

        this.clearSelectionInStandardDocument();
        this.selectLastSelectedRow();
        this._document.calculateValues();
    }

    /**
     * Turn on one list presentation if the document can realize availability check
     * and its definition does not use two lists.
     */
    private void checkOneListPresentation()
            throws Exception
    {
        if (this._document != null)
        {
            // The value 1 means the document can realize an availability check.
            int canRealizeAvailabiltity = this._document.getCanRealizeAvailabiltityCheckDocument();

            if (canRealizeAvailabiltity == 1)
            {
                DocumentDefinition documentDefinition = this._document.getDocumentDefinition();

                if (documentDefinition != null)
                {
                    Integer availabilityPresentationModeId = documentDefinition.getAvailabilityPresentationModeId();

                    // A null mode id keeps two-list behaviour. The flag is only ever set to true
                    // here, never reset.
                    if (availabilityPresentationModeId != null
                            && !availabilityPresentationModeId.equals(AvailabilityPresentationMode.TwoLists.getValue()))
                    {
                        this._oneListPresentation = true;
                    }
                }
            }
        }
    }

    /**
     * Evaluate edit restriction of the product.
     *
     * @param productId Product identifier.
     * @return Restriction value, 1 if none is defined.
     */
    private int checkRestriction(int productId)
            throws Exception
    {
        // Stays 1 when there is no restriction map, it is empty, or it has no entry for this
        // product.
        int result = 1;

        Map<Integer, Integer> restrictionValues = this._document.evaluateEditRestrictionAttribute(productId);

        if (restrictionValues != null && !restrictionValues.isEmpty())
        {
            Integer value = restrictionValues.get(productId);

            if (value != null)
            {
                result = value;
            }
        }

        return result;
    }

    /**
     * Clear all items quantities exclude gratis products.
     */
    private void clearAllItems()
            throws Exception
    {
        DataRowCollection dataRowCollection = this.getDataRowCollection();

        if (dataRowCollection != null)
        {
            Iterable<DataRow> iterator = dataRowCollection.filteredIterator();

            IDataSource dataSource = this._control.getDataSource();

            DataRow lastSelectedRow = null;

            if (!dataSource.getSelectedItems().isEmpty())
            {
                lastSelectedRow = (DataRow) dataSource.getSelectedItems().get(0);
            }

            for (DataRow dataRow : iterator)
            {
                // Position 7 is IsNotGratis. A null value is treated like 1, so only rows
                // explicitly marked gratis are skipped.
                Integer productIsNotGratis = dataRow.getValueAsInt(this._indexTable[7]);
                boolean isEditable = dataRow.getValueAsBoolean(this._indexTable[19]);

                // Position 31 is Quantity. Only editable rows that have a quantity are cleared.
                if (dataRow.getValueAsInt(this._indexTable[31]) != null && isEditable &&
                        (productIsNotGratis == null || productIsNotGratis == 1))
                {
                    // The flag stays true through the whole loop and is reset after it.
                    this._isClearingAllItemsQuantities = true;
                    dataSource.clearSelectedItems();
                    dataSource.addSelectedItem(dataRow);
                    this.handleSelectedProduct();
                    dataRow.setValue(this._indexTable[31], null);
                }
            }

            this._isClearingAllItemsQuantities = false;

            // The row selected before clearing is selected again.
            if (lastSelectedRow != null)
            {
                dataSource.addSelectedItem(lastSelectedRow);
            }
        }
    }

    /**
     * Clear line.
     *
     * @param line Availability check document line.
     */
    private void clearLine(AvailabilityCheckDocumentLine line)
            throws Exception
    {
        int productId = line.getProductId();
        Integer productInstanceId = line.getProductInstanceId();

        DataRow dataRow = this.findProductInDataSource(productId, productInstanceId, null);

        if (dataRow != null)
        {
            // Entity rewriting is off while row cells change, so clearing the row does not write
            // back into the document line.
            this.disableRewriteEntityValues();
            // Positions 8 and 10 are Availability and AvailabilityQuantity.
            dataRow.setValue(this._indexTable[8], null);
            dataRow.setValue(this._indexTable[10], null);
            this.calculateIsNotCompliantColumn(dataRow);
            this.calculateIsNotCompliantCategoryColumn(dataRow);
            this.refreshWasInspected(dataRow);
            this.enableRewriteEntityValues();
        }
    }

    /**
     * Clear line.
     *
     * @param line Basic document line.
     */
    private void clearLine(BasicDocumentLine line)
            throws Exception
    {
        int productId = line.getProductId();
        Integer productInstanceId = line.getProductInstanceId();

        DataRow dataRow = this.findProductInDataSource(productId, productInstanceId, null);

        if (dataRow != null)
        {
            this.disableRewriteEntityValues();
            // Position 31 is Quantity.
            dataRow.setValue(this._indexTable[31], null);
            this.calculateIsNotCompliantColumn(dataRow);
            this.calculateIsNotCompliantCategoryColumn(dataRow);
            this.refreshWasInspected(dataRow);
            this.enableRewriteEntityValues();
        }
    }

    /**
     * Clear selection in the standard document list.
     */
    private void clearSelectionInStandardDocument()
    {
        // A failure to disconnect the combo is handled here, so the list is still cleared.
        try
        {
            this.disconnectQuickUnitChangeComboWithSelectedLine();
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        this._control.clear();
        this._control.clearSelection();
    }

    /**
     * Handle selected product in the document view fitting the current presentation.
     *
     * @param connectQuickcombo Whether to connect quick unit change combo with the line.
     */
    private void createDocumentLine(final DataRow dataRow, boolean connectQuickcombo)
            throws Exception
    {
        // Position 28 is ProductCatalogEntryId. Rows without it are ignored.
        Integer productCatalogEntryIdValue = dataRow.getValueAsInt(this._indexTable[28]);

        if (productCatalogEntryIdValue != null)
        {
            int productCatalogEntryId = productCatalogEntryIdValue;

            Integer productIdValue = dataRow.getValueAsInt(this._indexTable[29]);
            // A missing ProductId is passed on as 0.
            int productId = productIdValue == null ? 0 : productIdValue;
            String serialNumber = dataRow.getValueAsString(this._indexTable[42]);
            Integer productInstanceId = dataRow.getValueAsInt(this._indexTable[43]);
            Integer inventoryEntryId = dataRow.getValueAsInt(this._indexTable[44]);

            Integer thresholdDefinitionId = dataRow.getValueAsInt(this._indexTable[33]);

            if (this._oneListPresentation)
            {
                //Document in one list presentation
                this.handleSelectedProductInBasicDocumentView(dataRow, productCatalogEntryId, productId,
                        productInstanceId, thresholdDefinitionId, connectQuickcombo);
                // In one-list presentation the availability check is skipped while a sales
                // promotion is being calculated.
                if (!this._calculatingSalesPromotion)
                {
                    this.handleProductInAvailabilityCheck(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId, dataRow);
                }
            }
            else if (this._isBasicDocumentView)
            {
                //Purchase mode

                this.handleSelectedProductInBasicDocumentView(dataRow, productCatalogEntryId, productId,
                        productInstanceId, thresholdDefinitionId, connectQuickcombo);
            }
            else
            {
                //Availability check mode in 2 list presentation

                this.handleProductInAvailabilityCheck(productCatalogEntryId, serialNumber, productInstanceId, inventoryEntryId, dataRow);
            }
        }
    }

    /**
     * Fill the table of column indexes.
     */
    private void createIdxTable()
    {
        // Without a row collection the table is left unchanged. Positions 0 to 45 are filled, so
        // the table needs at least 46 slots. Position 16 (Price) is set out of order, which has no
        // effect.
        if (this.getDataRowCollection() != null)
        {
            DataRowCollection dataRowCollection = this.getDataRowCollection();
            this._indexTable[0] = dataRowCollection.getColumnIndex("QuantityPrecision");
            this._indexTable[1] = dataRowCollection.getColumnIndex("PricePrecision");
            this._indexTable[2] = dataRowCollection.getColumnIndex("Sequence");
            this._indexTable[3] = dataRowCollection.getColumnIndex("BarCodeList");
            this._indexTable[4] = dataRowCollection.getColumnIndex("AvailabilityName");
            this._indexTable[5] = dataRowCollection.getColumnIndex("RowId");
            this._indexTable[6] = dataRowCollection.getColumnIndex("Name");
            this._indexTable[7] = dataRowCollection.getColumnIndex("IsNotGratis");
            this._indexTable[8] = dataRowCollection.getColumnIndex("Availability");
            this._indexTable[9] = dataRowCollection.getColumnIndex("AvailabilityInventoryQuantity");
            this._indexTable[10] = dataRowCollection.getColumnIndex("AvailabilityQuantity");
            this._indexTable[11] = dataRowCollection.getColumnIndex("AvailabilityUnit");
            this._indexTable[12] = dataRowCollection.getColumnIndex("BackgroundColor");
            this._indexTable[13] = dataRowCollection.getColumnIndex("PromotionHighlightIcon");
            this._indexTable[14] = dataRowCollection.getColumnIndex("DiscountPercent");
            this._indexTable[15] = dataRowCollection.getColumnIndex("FontColor");
            this._indexTable[17] = dataRowCollection.getColumnIndex("InventoryQuantityIconId");
            this._indexTable[18] = dataRowCollection.getColumnIndex("IsCompliantBase");
            this._indexTable[19] = dataRowCollection.getColumnIndex("IsEditable");
            this._indexTable[20] = dataRowCollection.getColumnIndex("EditFromRestriction");
            this._indexTable[21] = dataRowCollection.getColumnIndex("IsInPromotion");
            this._indexTable[22] = dataRowCollection.getColumnIndex("IsInStock");
            this._indexTable[23] = dataRowCollection.getColumnIndex("IsListing");
            this._indexTable[24] = dataRowCollection.getColumnIndex("IsNotCompliant");
            this._indexTable[25] = dataRowCollection.getColumnIndex("IsNotCompliantCategory");
            this._indexTable[26] = dataRowCollection.getColumnIndex("IsObligatory");
            this._indexTable[27] = dataRowCollection.getColumnIndex("MentionIconId");
            this._indexTable[28] = dataRowCollection.getColumnIndex("ProductCatalogEntryId");
            this._indexTable[29] = dataRowCollection.getColumnIndex("ProductId");
            this._indexTable[30] = dataRowCollection.getColumnIndex("ProductScopeIds");
            this._indexTable[31] = dataRowCollection.getColumnIndex("Quantity");
            this._indexTable[32] = dataRowCollection.getColumnIndex("QuantityTextColor");
            this._indexTable[33] = dataRowCollection.getColumnIndex("SalesPromotionConditionThresholdDefinitionId");
            this._indexTable[34] = dataRowCollection.getColumnIndex("Unit");
            this._indexTable[35] = dataRowCollection.getColumnIndex("UnitId");
            this._indexTable[36] = dataRowCollection.getColumnIndex("WasInspected");
            this._indexTable[37] = dataRowCollection.getColumnIndex("WasInspectedFilter");
            this._indexTable[16] = dataRowCollection.getColumnIndex("Price");
            this._indexTable[38] = dataRowCollection.getColumnIndex("InventoryQuantity");
            this._indexTable[39] = dataRowCollection.getColumnIndex("InventoryQuantityInPseudoUnit");
            this._indexTable[40] = dataRowCollection.getColumnIndex("SupplierPartyRoleId");
            this._indexTable[41] = dataRowCollection.getColumnIndex("SupplierName");
            this._indexTable[42] = dataRowCollection.getColumnIndex("SerialNumber");
            this._indexTable[43] = dataRowCollection.getColumnIndex("ProductInstanceId");
            this._indexTable[44] = dataRowCollection.getColumnIndex("InventoryEntryId");
            this._indexTable[45] = dataRowCollection.getColumnIndex("EditDate");
        }
    }

    /**
     * Change controls properties.
     *
     * @param isSetPromotion true if component is a set promotion.
     */
    private void changeListProperties(boolean isSetPromotion)
    {
        // The header is shown, bright and titled only for a set promotion; the sort and filter
        // menu is hidden then.
        this._control.setHeaderText(isSetPromotion ? LIST_HEADER_TEXT : null);
        this._control.setHeaderStyle(isSetPromotion ? BackgroundStyle.HeaderBright : BackgroundStyle.HeaderDark);
        this._control.hideSortFilterMenu(isSetPromotion);
        this._control.showHeader(isSetPromotion);
    }

    /**
     * Clear promotion sets quantity.
     */
    private void clearPromotionSetQuantity()
            throws Exception
    {
        // getIsSetPromotion is unboxed here, so it must not be null.
        boolean isSetPromotion = this._document.getIsSetPromotion().intValue() == 1;

        if (isSetPromotion)
        {
            // The set list has its own data source and selection, separate from the main list.
            IDataSource setDataSource = this._setListControl.getDataSource();

            DataRow lastSelectedRow = null;

            if (!setDataSource.getSelectedItems().isEmpty())
            {
                lastSelectedRow = (DataRow) setDataSource.getSelectedItems().get(0);
            }

            DataRowCollection dataRowCollection = setDataSource.getDataRowCollection();

            for (int i = 0; i < dataRowCollection.size(); i++)
            {
                DataRow dataRow = dataRowCollection.get(i);

                this._isClearingAllItemsQuantities = true;
                setDataSource.clearSelectedItems();
                setDataSource.addSelectedItem(dataRow);
                this.handleSelectedProduct();
                // The cell is cleared by column name because _indexTable holds positions of the
                // main list's columns only.
                dataRow.setValue("Quantity", null);
                // The adapter is refreshed after every row so each cleared quantity shows at once.
                this._setListControl.refreshAdapter();
            }

            this._isClearingAllItemsQuantities = false;

            // The row selected before clearing is selected again.
            if (lastSelectedRow != null)
            {
                setDataSource.addSelectedItem(lastSelectedRow);
            }
        }
    }

    /**
     * Create incorrect inventory column.
     *
     * @param columnId Column id.
     */
    private IColumnInfo createIncorrectInventoryColumn(int columnId)
    {
        CheckColumn checkColumn = new CheckColumn();
        checkColumn.setColumnId(columnId);
        checkColumn.setWidth(-2);
        checkColumn.setHeight(-2);
        checkColumn.setLevel(0);
        checkColumn.setFieldMapping("IncorrectInventory");
        checkColumn.setHeader(IncorrectInventoryText);

        return checkColumn;
    }


    private BigDecimal calculateQuantityFromUnit(ProductUnit selectedUnit,
            BigDecimal quantityInPseudoQuantity)
    {
        // Converts a quantity given in pseudo units into the selected unit.
        return UnitCalculator.quanityFromPseudoQuantity(quantityInPseudoQuantity, selectedUnit);
    }

    /**
     * Calculate is not compliant column for all rows.
     */
    private void calculateIsNotCompliantColumnForAllRows()
            throws Exception
    {
        DataRowCollection dataRowCollection = this.getDataRowCollection();

        if (dataRowCollection != null)
        {
            this.disableRewriteEntityValues();

            // fullIterator covers every row, including rows hidden by the filter, unlike the
            // filtered loops used elsewhere.
            for (Iterator<DataRow> i = dataRowCollection.fullIterator(); i.hasNext(); )
            {
                DataRow dataRow = i.next();

                this.calculateIsNotCompliantColumn(dataRow);
                this.calculateIsNotCompliantCategoryColumnForRowOnly(dataRow);
            }

            this.enableRewriteEntityValues();
        }
    }
}
