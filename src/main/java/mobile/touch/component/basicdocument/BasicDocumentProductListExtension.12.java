package mobile.touch.component.basicdocument;
import android.os.Handler;
import zallatia.common.Date;
import zallatia.common.FieldType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.IEntityElement;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.columns.CheckableTextColumn;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.component.summarizingdialogindocument.BottomButtonsInDocumentSummarizingDialogExtension;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.DistributionHistoryFactDefinitionList;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.AvailabilityPresentationMode;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.productscope.ProductScope;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.productscope.ProductScopeLineElement;
import mobile.touch.service.AvailabilityDocumentProductListService;
import mobile.touch.service.UnitCalculator;

import neon.core.DynamicColumnsManager;

/**
 * Base document product list extension.
 */
public class BasicDocumentProductListExtension extends DocumentProductListExtension
{
    /**
     * Entity type values used to build dynamic column names through DynamicColumnsManager.
     */
    private static final int ATTRIBUTE_ENTITY_ID = EntityType.Attribute.getValue();
    private static final int PRODUCT_SCOPE_TYPE_ENTITY_ID = EntityType.ProductScopeType.getValue();

    /**
     * Column positions inside the data rows, filled by createIdxTable and read by fixed index
     * throughout this class.
     */
    private final int[] _indexTable;

    private final Handler _handler;
    private final Runnable _runnable;

    private boolean _disableMessage;

    protected BasicDocument _document;
    /**
     * A selection to restore later. It is consumed and cleared by selectLastSelectedRow.
     */
    private Integer _lastSelectedItemId;

    private boolean _existsDiscountPercentColumnInLayout;

    // availability is presented in one merged list instead of a separate view
    boolean _oneListPresentation;

    AvailabilityDocumentProductListService _availabilityDocumentProductListService;

    private boolean _isListingFilterCreated;

    final DocumentDetailLevel _detailLevel;

    private boolean _isClearingAllItemsQuantities;

    private boolean _isWhileModifyFreebies;

    private void refreshProductsHighlighted() throws Exception
    {
        _document.determineSalesPromotionsProducts();

        List<Integer> possibleSalesPromotionProductsIds = _document.getPossibleSalesPromotionProductsIds();
        DataRowCollection allRows = getDataRowCollection();

        // Highlighting only adds a value to matching rows. Rows of products outside the list keep
        // whatever value they already have.
        if (allRows != null  && !possibleSalesPromotionProductsIds.isEmpty())
        {
            Iterator<DataRow> dataRowIterator = allRows.fullIterator();

            while (dataRowIterator.hasNext())
            {
                DataRow dataRow = dataRowIterator.next();

                // Index 29 of _indexTable is the column compared with product ids.
                Integer productId = dataRow.getValueAsInt(_indexTable[29]);

                if (possibleSalesPromotionProductsIds.contains(productId))
                {
                    // highlight as possible sales promotion product
                    dataRow.setValue(_indexTable[13], 1835);
                }
            }
        }
    }

    private void refreshWasInspected() throws Exception
    {
        List<DataRow> selectedRowCollection = _control.getSelectedItems();

        if (!selectedRowCollection.isEmpty())
        {
            // Only the first selected row is refreshed.
            DataRow selectedRow = selectedRowCollection.get(0);

            if (selectedRow != null)
            {
                refreshWasInspected(selectedRow);
            }
        }
    }

    private void rewriteAvailabilityValue(AvailabilityCheckDocumentLineEx availabilityLine, DataRow selectedRow)
            throws Exception
    {
        Boolean availability = availabilityLine.getAvailability();

        if (availability != null)
        {
            // A null availability leaves the column unchanged. true is stored as 1 and false as 0.
            selectedRow.setValue(_indexTable[8],
                                 availability ? 1 : 0);
        }
    }

    private void rewriteBasicDocumentValues() throws Exception
    {
        BasicDocumentLineEx documentLine = _document.getSelectedLine();

        // In clearing mode select the row of the document line's product
        if (_document.isClearing())
        {
            Integer productId = documentLine.getProductId();
            Integer thresholdDefinitionId = documentLine.getSalesPromotionConditionThresholdDefinitionId();

            selectProductInDataSource(productId, thresholdDefinitionId);
        }

        boolean isSelectedRow = !_control.getSelectedItems().isEmpty();

        if (isSelectedRow)
        {
            DataRow selectedRow = _control.getSelectedItems().get(0);

            // Set basic document line into data row
            BigDecimal quantity = documentLine.getQuantity();

            setQuantityInDataSourceRow(selectedRow, quantity);
            rewriteInventoryQuantity(documentLine, selectedRow);
            rewriteDistributionHistoryFactQuantity(documentLine, selectedRow);

            String unitName = documentLine.getUnitName();

            selectedRow.setValue(_indexTable[34],
                                 unitName);

            Integer unitId = documentLine.getUnitId();
            selectedRow.setValue(_indexTable[35],
                                 unitId);

            Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
            updateQuantityPrecisionForLine(selectedRow, productCatalogEntryId, unitId);
            updatePricePrecisionForLine(selectedRow);

            String productScopeIds = documentLine.getProductScopeIds();
            selectedRow.setValue(_indexTable[30],
                                 productScopeIds);

            refreshQuantityTextColor(documentLine, selectedRow);

            rewriteDiscountPercent(documentLine, selectedRow);

            Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[7]);

            // A null flag counts as not free of charge, the same as 1.
            if ((isNotGratis == null || isNotGratis == 1)) // yes is not free of charge
            {
                // Availability is not copied while clearing a line or while all quantities are
                // being cleared.
                if (!_document.isClearing() && !_isClearingAllItemsQuantities)
                {
                    AvailabilityCheckDocument availabilityDocument = _document.getRelatedAvailabilityCheckDocument();

                    if (availabilityDocument != null)
                    {
                        AvailabilityCheckDocumentLineEx availabilityLine = availabilityDocument.getSelectedLine();

                        rewriteAvailabilityValue(availabilityLine, selectedRow);
                    }
                }
            }
            rewritePriceValue(documentLine, selectedRow);

            Integer supplierPartyRoleId = documentLine.getSupplierPartyRoleId();
            // With no supplier role id, both the id and the name columns are set to null.
            String supplierName = (supplierPartyRoleId != null)
                                          ? _document.getSupplierName(supplierPartyRoleId)
                                          : null;

            selectedRow.setValue(_indexTable[40], supplierPartyRoleId);
            selectedRow.setValue(_indexTable[41], supplierName);

            Date editDate = documentLine.getEditDate();
            // A missing edit date is stored as null.
            String editDateString = editDate != null ? editDate.toString() : null;

            selectedRow.setValue(_indexTable[45], editDateString);

            setupBudgetStateColumnForRow(selectedRow, null);

            refreshListAdapter();
        }
    }

    private void rewriteDistributionHistoryFactQuantity(BasicDocumentLineEx documentLine, DataRow selectedRow)
            throws Exception
    {
        EntityData entityData = _control.getDataSource().getContextData();

        Entity entity = EntityType.DistributionHistoryFactDefinitionList.getEntity();
        List<IEntityElement> entityElements = entityData.getEntityElementList(entity);
        // This expects the context data to hold at least one DistributionHistoryFactDefinitionList
        // element.
        DistributionHistoryFactDefinitionList distributionHistoryFactDefinitionList =
                (DistributionHistoryFactDefinitionList)entityElements.get(0);

        List<Integer> definitionIds = distributionHistoryFactDefinitionList.getDistributionHistoryFactDefinitionIdList();
        List<Integer> unitMarkers = distributionHistoryFactDefinitionList.getUnitMarkerList();

        // Column names are built as "__" + entity value + "_" + definition id, with "InPseudoUnit"
        // appended for the pseudo-unit source column. For example, entity value 12 and definition
        // 5 give "__12_5" and "__12_5InPseudoUnit".
        String mappingString = "__";
        String unitString = "InPseudoUnit";
        Integer definitionEntityValue = EntityType.DistributionHistoryFactDefinition.getValue();

        // definitionIds and unitMarkers are read as parallel lists, so unitMarkers needs an entry
        // for every definition id.
        for (int index = 0; index < definitionIds.size(); index++)
        {
            int definitionId = definitionIds.get(index);
            int unitMarker = unitMarkers.get(index);
            String basicMappingString = mappingString + definitionEntityValue + "_" + definitionId;
            String inPseudoUnitMappingString = basicMappingString + unitString;

            BigDecimal calculatedQuantity = calculateDistributionHistoryFactQuantity(
                    documentLine, selectedRow, inPseudoUnitMappingString, unitMarker);
            selectedRow.setValue(basicMappingString, calculatedQuantity);
        }
    }

    private void rewriteEntityQuantityForSetPromotion() throws Exception
    {
        BasicDocumentLineEx documentLine = _document.getSelectedLine();

        DataRow selectedRow = getSelectedRow();
        if (selectedRow != null)
        {
            rewriteQuantity(documentLine, selectedRow);

            BigDecimal quantity = documentLine.getQuantity();
            // For a set promotion the package quantity is kept equal to the line quantity.
            documentLine.setQuantityInPackage(quantity);

            // save entity field quantity into data base
            documentLine.persistBaseEntityValues();
        }
    }


    private void rewriteInventoryQuantity(BasicDocumentLineEx documentLine, DataRow selectedRow) throws Exception
    {
        BigDecimal calculatedInventoryQuantity = calculateInventoryQuantityFromUnit(documentLine, selectedRow);

        selectedRow.setValue(_indexTable[38],
                calculatedInventoryQuantity);

    }

    private void rewritePriceValue(BasicDocumentLineEx documentLine, DataRow selectedRow) throws Exception
    {
        boolean isPriceAndQuantityMeasure = documentLine.isPriceAndQuantityMeasure();

        // The price is written only for lines measured by both price and quantity.
        if (isPriceAndQuantityMeasure)
        {
            BigDecimal price = documentLine.getPrice();

            selectedRow.setValue(_indexTable[16],
                                 price);

            refreshWasInspected();
        }
    }

    private void rewriteQuantity(BasicDocumentLineEx documentLine, DataRow selectedRow) throws Exception
    {
        // The quantity is taken from the row before the line's own values are rewritten.
        // setQuantity runs after rewriteValues, so the row quantity is the one the line keeps.
        BigDecimal quantity = getQuantityFromRow(selectedRow);

        if (documentLine.shouldRewriteValuesFromLine())
        {
            documentLine.rewriteValues();
            // The flag is cleared so that rewriteValues runs only once per request.
            documentLine.setShouldRewriteValuesFromLine(false);
        }

        documentLine.setQuantity(quantity);

        // Retrieve inventory quantity from data row and set to document line
        BigDecimal quantityInInventory = selectedRow
                .getValueAsReal(_indexTable[38]);
        // A missing inventory quantity becomes zero, while the pseudo quantity below is passed on
        // even when it is null.
        quantityInInventory = quantityInInventory != null ? quantityInInventory : BigDecimal.ZERO;

        // Retrieve inventory pseudo quantity from data row and set to document line
        BigDecimal inventoryPseudoQuantity = selectedRow
                .getValueAsReal(_indexTable[39]);

        documentLine.setQuantityInInventory(quantityInInventory);
        documentLine.setInventoryPseudoQuantity(inventoryPseudoQuantity);

        // save entity field quantity into data base
        documentLine.persistBaseEntityValues();

        // Recalculate document values
        documentLine.calculateDocumentValues();

        refreshWasInspected();

        changeQuantity(selectedRow);

        // A promotion is realized only when a sales promotion is selected and it is not a set
        // promotion.
        if (_document.getIsSalesPromotionSelected() == 1 &&
            (_document.getIsSetPromotion() == 0))
        {

            boolean isInPromotion = documentLine.getIsInPromotion() == 1;

            if (isInPromotion)
            {
                Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[7]);

                // Free-of-charge lines, and changes made while freebies are being modified, do not
                // trigger promotion realization.
                if ((isNotGratis==null || isNotGratis==1) && !_isWhileModifyFreebies) // yes is not free of charge
                {
                    // realize the promotion the line belongs to
                    _document.realizeSalesPromotion(!_existsDiscountPercentColumnInLayout);

                    updatePromotionRows();
                }
            }


        }

        calculateIsNotCompliantColumn(selectedRow);

        calculateIsNotCompliantCategoryColumn(selectedRow);

        refreshQuantityTextColor(documentLine, selectedRow);

        // During an async task the adapter is not refreshed here.
        if (!isRunAsyncTask())
        {
            this._control.refreshAdapterOnly();
        }
    }

    private void scheduleChangedBenefitsMessage()
    {
        if (!_disableMessage)
        {
            // Removing the pending callback before posting makes this a debounce: several calls
            // within one second give a single message, shown 1000 ms after the last call. Nothing
            // is scheduled while _disableMessage is set.
            _handler.removeCallbacks(_runnable);
            _handler.postDelayed(_runnable, 1000);
        }
    }

    private void selectLastSelectedRow() throws Exception
    {
        if (_lastSelectedItemId != null)
        {
            _control.getDataSource().setSelectedItemId(_lastSelectedItemId);

            // handle the selected product again to retrieve fields from the selected record
            handleSelectedProduct(this._detailLevel != DocumentDetailLevel.ProductInstance);

            // The id is cleared after use, so further calls do nothing until a new id is stored.
            _lastSelectedItemId = null;
        }
    }

    /**
     * Select product in datasource according to product id and / or threshold definition id.
     *
     * @param productId           Product id which should be selected.
     * @param thresholdDefinition Threshold definition according to which product should be selected.
     * @return True if product is found, otherwise false.
     */
    private boolean selectProductInDataSource(int productId, Integer thresholdDefinition) throws NumberFormatException
    {
        boolean isProductFound = false;
        IDataSource dataSource = _control.getDataSource();

        if (dataSource != null)
        {
            // The selection is cleared first and the loop stops at the first match, so at most one
            // row ends up selected. When nothing matches, the selection stays empty and false is
            // returned.
            dataSource.clearSelectedItems();
            IData dataset = dataSource.getItems();

            if (dataset != null)
            {
                DataTable dataTable = dataset.getData();

                if (dataTable != null)
                {
                    DataRowCollection rowCollection = dataTable.getRows();
                    Iterator<DataRow> dataRowIterator = rowCollection.fullIterator();

                    while (dataRowIterator.hasNext() && !isProductFound)
                    {
                        DataRow dataRow = dataRowIterator.next();

                        Integer currentProductId = dataRow.getValueAsInt(_indexTable[29]);
                        if (currentProductId != null && currentProductId == productId)
                        {
                            Integer SalesPromotionConditionThresholdDefinitionId =
                                    dataRow.getValueAsInt(_indexTable[33]);

                            // Threshold ids must match exactly: a null threshold matches only rows
                            // without one, and a given threshold matches only rows with the same
                            // id.
                            if ((thresholdDefinition == null && SalesPromotionConditionThresholdDefinitionId == null) ||
                                ((SalesPromotionConditionThresholdDefinitionId != null &&
                                  thresholdDefinition != null && thresholdDefinition.equals(SalesPromotionConditionThresholdDefinitionId))))
                            {
                                isProductFound = true;
                                dataSource.addSelectedItem(dataRow);
                            }
                        }
                    }
                }
            }
        }

        return isProductFound;
    }

    /**
     * Sets the attribute value in the data row.
     * @param row Data row.
     * @param attributeId Attribute id.
     * @param attributeValue Attribute value.
     * @throws Exception
     */
    private void setAttributeValue(DataRow row, int attributeId, AttributeValue attributeValue) throws Exception
    {
        // A null attribute value leaves the column untouched.
        if(attributeValue != null)
        {
            String columnName = DynamicColumnsManager.getDynamicColumnMapping(ATTRIBUTE_ENTITY_ID, attributeId);

            String value = attributeValue.getDisplayValue();
            row.setValue(columnName, value);
        }
    }

    private void setInScopeTypeValue(DataRow row, int productScopeTypeId) throws Exception
    {
        ProductScope scope = findScopeByType(productScopeTypeId);

        boolean inScope = false;

        if (scope != null)
        {
            Integer productId = row.getValueAsInt("ProductId");

            ProductScopeLineElement element = scope.getElementByProductId(productId);
            inScope = element != null;
        }

        String columnName = DynamicColumnsManager.getDynamicColumnMapping(PRODUCT_SCOPE_TYPE_ENTITY_ID, productScopeTypeId);

        // 0 is written both when the product is absent from the scope and when no scope of this
        // type exists.
        row.setValue(columnName, inScope ? 1 : 0);

    }

    private void setMandatoryFilter()
    {
        // The static cancel flag is consumed once. The finally block resets it even when the
        // mandatory filter fails.
        if (BottomButtonsInDocumentSummarizingDialogExtension.WasCancelClicked)
        {
            try
            {
                ProductScopeCompliant prodcutScopeCompliant = new ProductScopeCompliant(_control, _document);

                prodcutScopeCompliant.setMandatoryFilter();
            }
            catch (Exception e)
            {
                ExceptionHandler.handleException(e);
            }
            finally
            {
                BottomButtonsInDocumentSummarizingDialogExtension.WasCancelClicked = false;
            }
        }
    }

    private void setMergedView() throws Exception
    {
        boolean showInventoryQuantityColumn = _document.isWorkingOnInventory();
        boolean isSetView = _document.getIsSetPromotion() == 1;

        _control.setColumnVisibility("AvailabilityName", isSetView);

        _control.setColumnVisibility("AvailabilityUnit", true, false, false);
        _control.setColumnVisibility("AvailabilityQuantity", true, false, false);
        _control.setColumnVisibility("AvailabilityInventoryQuantity", true);
        _control.setColumnVisibility("Availability", isSetView);

        _control.setColumnVisibility("IsInStock", true, showInventoryQuantityColumn);

        DocumentDefinition documentDefinition = _document.getDocumentDefinition();


        Integer availabilityPresentationModeId = documentDefinition.getAvailabilityPresentationModeId();

        // Only in this mode is the boolean Availability column replaced. The loop takes the first
        // Bool column mapped to "Availability".
        if (availabilityPresentationModeId == AvailabilityPresentationMode.OneListWithAvailabilityQuantity.getValue() )
        {
            _control.setColumnVisibility("AvailabilityQuantity", true, true, true);

            IColumnInfo availabilityColumn = null;

            for (Iterator<IColumnInfo> iterator = _control.getColumnIterator();
                 iterator.hasNext() && (availabilityColumn == null); )
            {
                IColumnInfo col = iterator.next();

                if ((col.getFieldMapping().equals("Availability")) && (col.getFieldType() == FieldType.Bool))
                {
                    availabilityColumn = col;
                }
            }

            if (availabilityColumn != null)
            {
                CheckableTextColumn newColumn =
                        createCheckableTextColumn(availabilityColumn);

                List<IColumnInfo> columns = _control.getColumns();

                int index = columns.indexOf(availabilityColumn);

                // The replacement goes into the same index, so column order is kept.
                columns.remove(index);
                columns.add(index, newColumn);
            }
        }

        _control.updateAvailableFilters();

        _control.refreshColumns();

        _control.setSkipSetCheckboxFormRestriction(true);

        if (!isSetView)
        {
            if (_document.getCanRealizeAvailabiltityCheckDocument() == 1)
            {
                // A new availability check document is created only when none is related.
                // Otherwise the list service is initialized once and then reused.
                if (_document != null && _document.getRelatedAvailabilityCheckDocument() == null)
                {
                    createAvailabilityDocument();
                }
                else
                {
                    if (_availabilityDocumentProductListService == null)
                    {
                        initializeAvailabilityChceckDocument();
                    }
                }
            }
        }

        AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
        boolean isDocumentEditable = _document.isEditableDocument();
        boolean isAvailabilityEditable = availabilityCheckDocument != null && availabilityCheckDocument.isEditableDocument();
        boolean isEditable = isDocumentEditable || isAvailabilityEditable;

        if (!isSetView)
        {
            _control.setColumnEditable("Availability", isAvailabilityEditable);
            _control.setColumnEditable("AvailabilityQuantity", isAvailabilityEditable);
        }

        // The list is always editable here, while the keyboard depends on either document being
        // editable.
        _control.setEditable(true);

        _control.setKeyboardAlwaysVisible(isEditable || _document.isEditableDocument());

        _document.setUIBasicDocumentView(true);

        handleSelectedProduct();
    }

    private void setupAvailabilityCheck() throws Exception
    {
        if (_oneListPresentation)
        {
            setMergedView();
        }
        else
        {
            switchView(true);
        }
    }

    private void setupBudgetStateColumn() throws Exception
    {
        // The index table is built before any row is read through _indexTable.
        createIdxTable();

        Integer budgetTypeId = _document.getSelectedBudgetValueEditionVisibilityParamValue();

        if (_document.usesBudgets() && budgetTypeId != null)
        {
            IDataSource dataSource = _control.getDataSource();

            if (dataSource != null)
            {
                DataRowCollection dataRowCollection = dataSource.getDataRowCollection();

                if (dataRowCollection != null)
                {
                    int budgetStateIdx = dataRowCollection.getColumnIndex("BudgetState");

                    Iterator<DataRow> iterator = dataRowCollection.iterator();

                    while (iterator.hasNext())
                    {
                        DataRow row = iterator.next();

                        setupBudgetStateColumnForRow(row, budgetStateIdx);
                    }
                }

            }
        }
    }

    private void setupBudgetStateColumnForRow(DataRow row, Integer budgetStateIdx) throws Exception
    {
        Integer productId = row.getValueAsInt(_indexTable[29]);
        Integer productCatalogEntryId = row.getValueAsInt(_indexTable[28]);
        Integer unitId = row.getValueAsInt(_indexTable[35]);

        // A null index means a single row is being refreshed, so the column index is looked up on
        // the row's table. setupBudgetStateColumn looks it up once and passes it for every row.
        if (budgetStateIdx == null)
        {
            budgetStateIdx = row.getTable().getColumns().getColumnIndex("BudgetState");
        }

        // An index of -1 means the table has no BudgetState column, and the row is left untouched.
        if (budgetStateIdx > -1)
        {
            BigDecimal budgetStatePseudo = _document.getSelectedBudgetStateInPseudoValuesForProduct(productId, row);
            BigDecimal budgetState = null;

            // If the pseudo value, catalog entry or unit is missing, budgetState stays null and
            // null is written, clearing the column.
            if (budgetStatePseudo != null && productCatalogEntryId != null && unitId != null)
            {
                loadUnitsCache();
                ProductUnit unit = _document.getUnitFromCache(productCatalogEntryId, unitId);
                budgetState = UnitCalculator.quanityFromPseudoQuantity(budgetStatePseudo, unit);
            }

            IDataRowChanged dataRowChanged = row.getDataRowChanged();

            // The row's change listener is detached while BudgetState is written, so the write
            // does not notify it, and is then restored. The restore must stay right after the
            // write.
            row.setDataRowChanged(null);
            row.setValue(budgetStateIdx.intValue(), budgetState);
            row.setDataRowChanged(dataRowChanged);
        }
    }

    /**
     * Setup promotion related filters.
     *
     * @throws Exception
     */
    private void setupFilterForPromotion() throws Exception
    {
        boolean isPromotionRealization = _document.getIsSalesPromotionSelected() == 1;

        _control.setColumnVisibility("IsInPromotion",
                                     !isPromotionRealization,
                                     isPromotionRealization);
    }

    /**
     * Setup filters based on compliant.
     *
     * @throws Exception
     */
    private void setupFiltersFromProductScopes() throws Exception
    {
        if (_control != null && _document != null)
        {
            ProductScopeAction productScopeAction = _document.getProductScopeAction();

            boolean isNoAction = productScopeAction == null || productScopeAction.equals(ProductScopeAction.NoAction);

            // Each filter is offered when a product scope action applies or when it is one of the
            // control's default filters.
            _control.setColumnVisibility("IsObligatory", true, !isNoAction || _control.isDefaultFilter("IsObligatory"));

            boolean isListingFilterAvailable = _document.isListingFilterAvailable();
            _control.setColumnVisibility("IsListing", true, isListingFilterAvailable || _control.isDefaultFilter("IsListing"));

            _control.setColumnVisibility("IsNotCompliant", true, !isNoAction || _control.isDefaultFilter("IsNotCompliant"));

            setupFilterForPromotion();

            _control.updateAvailableFilters();
        }
    }

    private void setupInListingFilter() throws Exception
    {
        // The listing filter is applied at most once per extension, and never for set promotions
        // or suggested promotion realization.
        if (!_isListingFilterCreated && _document.isListingFilterAvailable() && _document.getIsSetPromotion() == 0
            && !_document.isProcessingSuggestedPromotionRealization())
        {
            // Only rows whose IsListing value is "1" pass the filter.
            FilterValue filterValue = new FilterValue(Collections.singletonList("1"));
            _control.setFilterValue("IsListing", FilterOperation.IsContainedIn, filterValue);
            _control.applyFilters();

            _isListingFilterCreated = true;
        }
    }

}
