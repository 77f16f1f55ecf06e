package mobile.touch.component.basicdocument;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.component.ComponentObjectMediator;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.salespromotion.SalesPromotionGiftBenefit;
import mobile.touch.domain.entity.shoppingcart.ShoppingCart;
import mobile.touch.domain.entity.shoppingcart.ShoppingCartElement;
import mobile.touch.service.AvailabilityDocumentProductListService;

public class BasicDocumentProductListExtension
        extends DocumentProductListExtension
{
    protected BasicDocument _document;
    private boolean _disableMessage;
    
    final DocumentDetailLevel _detailLevel;
    private int _rewriteEntityValuesDisableCount;
    private int _savedRewriteEntityValuesDisableCount;
    
    final private int[] _indexTable;

    private boolean _isInCheckAllItemsAvailabilityAsynch;

    /// <summary>
    /// Flag that determines whether the document uses the one list presentation.
    /// </summary>
    boolean _oneListPresentation;

    /// <summary>
    /// Inner service handling the availability document.
    /// </summary>
    AvailabilityDocumentProductListService _availabilityDocumentProductListService;

    /// <summary>
    /// Flag determining if the asynchronous task is currently run.
    /// </summary>
    private boolean _isRunAsyncTask;

    private boolean _existsDiscountPercentColumnInLayout;

    boolean _isBasicDocumentView;

    protected void rewriteValues()
            throws Exception
    {
        boolean isSelectedRow = !_control.getSelectedItems().isEmpty();

        if (isSelectedRow)
        {
            DataRow selectedRow = (DataRow) _control.getSelectedItems().get(0);
            BasicDocumentLineEx documentLine = _document.getSelectedLine();

            documentLine._modifyEditDate = true;

            // The branch below removes the row rather than rewriting it. It is taken only when
            // adding outside the scope is allowed and the value read into inLisitng is 0, and then
            // either the line is deleted outside clearing, or the document is clearing and the
            // line has no saved line. && binds tighter than ||, so the clearing test stands as its
            // own alternative.
            Integer inLisitng = (Integer) selectedRow.getValueAsInt(_indexTable[23]);

            /* Deleted line of a product added outside the listing scope */
            if (_document.isAddingOutsideScopeAvailable() && inLisitng != null
                    && inLisitng.equals(0) && (documentLine.isDeleted() && !_document.isClearing()
                    || _document.isClearing() && !documentLine.hasSaveLine()))
            {
                deleteRowForDeletedLine(documentLine, selectedRow);
            }
            else
            {
                if (_oneListPresentation)
                {
                    if (!_isInCheckAllItemsAvailabilityAsynch)
                    {
                        rewriteBasicDocumentValues();
                    }

                    Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[7]);

                    // A null value counts as 1 here. Only rows holding some other value skip the
                    // availability document update.
                    if (isNotGratis == null || isNotGratis == 1)
                    {
                        if (!_document.isClearing())
                        {
                            AvailabilityCheckDocument relatedAvailabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
                            if (relatedAvailabilityCheckDocument.isEditableDocument())
                            {
                                AvailabilityCheckDocumentLineEx selectedLine = relatedAvailabilityCheckDocument.getSelectedLine();


                                // The service's entity value rewriting is switched off only for
                                // this one rewriteValues call and switched back on right after it.
                                // The base entity values are then persisted separately, and only
                                // when the selected line has a basic line.
                                this._availabilityDocumentProductListService.setRewriteEntityValuesEnabled(false);
                                this._availabilityDocumentProductListService.rewriteValues();
                                this._availabilityDocumentProductListService.setRewriteEntityValuesEnabled(true);

                                if (selectedLine.getBasicLine() != null)
                                {
                                    selectedLine.persistBaseEntityValues();
                                }
                            }
                        }
                    }
                }
                else
                {
                    if ((_isBasicDocumentView || _document.isClearing()) && !_isInCheckAllItemsAvailabilityAsynch)
                    {
                        rewriteBasicDocumentValues();
                    }
                    else
                    {
                        Integer isNotGratis = selectedRow.getValueAsInt(_indexTable[7]);

                        if (isNotGratis == null || isNotGratis == 1)
                        {
                            if (!_document.isClearing())
                            {
                                this._availabilityDocumentProductListService.rewriteValues();
                                changeQuantity(selectedRow);
                            }
                        }
                    }
                }
            }

            // The fake text box is refreshed only outside an asynchronous task, but it is
            // reattached to the adapter in both cases.
            if (!isRunAsyncTask())
            {
                _control.updateFakeTextBox();
            }

            _control.attachFakeTextBoxToAdapter(true);
        }
    }


    protected void saveAndClearRewriteEntityValues()
    {
        // The count is saved and cleared only while nothing is saved yet, so a repeated call
        // cannot overwrite the saved count with the cleared 0. With a disable count of 2, the
        // first call saves 2 and sets the count to 0, and a second call leaves the saved 2
        // untouched.
        if (_savedRewriteEntityValuesDisableCount == 0)
        {
            _savedRewriteEntityValuesDisableCount = _rewriteEntityValuesDisableCount;
            _rewriteEntityValuesDisableCount = 0;
        }
    }


    /// <summary>
    /// Sets the quantity for the product under the data row.
    /// The quantity will be expressed in the appropriate unit, according to the columns visibility.
    /// </summary>
    /// <param name="row">Data row.</param>
    /// <param name="quantity">Quantity to be set.</param>
    protected void setQuantityInDataSourceRow(DataRow row, BigDecimal quantity)
            throws Exception
    {
        row.setValue(_indexTable[31], quantity);
    }

    /// <summary>
    /// Sets the columns visibility according to the document lines mode.
    /// </summary>
    /// <param name="isBasicDocumentView">A flag which indicates if the basic document lines are to be presented.</param>
    protected void setupColumnVisibility(boolean isBasicDocumentView)
    {
        boolean hasAvailabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument() != null;
        boolean isWorkingOnInventory = _document.isWorkingOnInventory();

        if (!hasAvailabilityCheckDocument)
        {
            _control.setColumnVisibility("AvailabilityName", isBasicDocumentView, false, false);
            _control.setColumnVisibility("AvailabilityUnit", isBasicDocumentView, false, false);
            _control.setColumnVisibility("AvailabilityQuantity", isBasicDocumentView, false, false);
            _control.setColumnVisibility("Availability", isBasicDocumentView, false, false);
            _control.setColumnVisibility("AvailabilityInventoryQuantity", isBasicDocumentView, false, false);
        }
        else
        {
            // The flag is stored only when an availability check document exists. Otherwise it
            // keeps its earlier value, which rewriteValues reads to choose between the two rewrite
            // paths.
            this._isBasicDocumentView = isBasicDocumentView;


            _control.setColumnVisibility("AvailabilityName", isBasicDocumentView);
            _control.setColumnVisibility("AvailabilityUnit", isBasicDocumentView);
            _control.setColumnVisibility("AvailabilityQuantity", isBasicDocumentView);
            _control.setColumnVisibility("Availability", isBasicDocumentView);
            _control.setColumnVisibility("AvailabilityInventoryQuantity", isBasicDocumentView);
        }

        _control.setColumnVisibility("Unit", !isBasicDocumentView);
        _control.setColumnVisibility("Quantity", !isBasicDocumentView);
        _control.setColumnVisibility("InventoryQuantity", !isBasicDocumentView);
        _control.setColumnVisibility("IsInStock", true, isWorkingOnInventory);
    }

    protected void setupControl()
    {
        // The control is resolved only once. A failure in the filter refresh is handled here and
        // does not undo the assignment.
        if (_control == null)
        {
            ComponentObjectMediator mediator = (ComponentObjectMediator) _component.getComponentObjectMediator();
            _control = (MultiRowList) mediator.getObject();

            try
            {
                DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();
                documentValidationManager.refreshFilter(_control);
            }
            catch (Exception ex)
            {
                ExceptionHandler.handleException(ex);
            }
        }
    }

    /// <summary>
    /// Prepares the document lines for the rows in promotion and realizes the sales promotion.
    /// </summary>
    protected void setupLinesForDisplayDiscount()
            throws Exception
    {
        DataRowCollection dataRowCollection = getDataRowCollection();

        this.loadUnitsCache();

        for (DataRow row : dataRowCollection)
        {
            Integer isInPromotion = row.getValueAsInt(_indexTable[21]);

            // Every row must carry a value in this column, because a null would throw on equals.
            if (isInPromotion.equals(1))
            {
                Integer productCatalogEntryId = row.getValueAsInt(_indexTable[28]);
                Integer productId = row.getValueAsInt(_indexTable[29]);
                Integer productInstanceId = row.getValueAsInt(_indexTable[43]);
                Integer salesPromotionConditionThresholdDefinitionId = row.getValueAsInt(_indexTable[33]);
                Integer unitId = row.getValueAsInt(_indexTable[35]);
                // This is 1 for the one list presentation and 0 otherwise. It goes into new lines
                // and is also written onto existing ones.
                int showAvailabilityButton =  _oneListPresentation ? 1:0;

                BasicDocumentLine documentLine = _document.getDocumentLine 
                                                 (
                                                     productCatalogEntryId.intValue(), productId.intValue(), 
                                                     productInstanceId, salesPromotionConditionThresholdDefinitionId
                                                 );

                // A line is looked up by catalog entry, product, instance and threshold
                // definition, and it is created only when that lookup finds none. Existing lines
                // are reused and updated in place.
                if (documentLine == null)
                {
                    documentLine =  _document.createNewDocumentLineWithCache 
                                    (
                                        productCatalogEntryId, productId, 
                                        salesPromotionConditionThresholdDefinitionId, isInPromotion,
                                        unitId, showAvailabilityButton
                                    );
                }

                documentLine.setUIShowAvailabilityButton(showAvailabilityButton);
                documentLine.setIsInPromotion(isInPromotion.intValue());

                // Quantity stays editable only for rows without a threshold definition, and only
                // while the document has no set promotion.
                boolean isQuantityEditable = salesPromotionConditionThresholdDefinitionId == null
                                             && _document.getIsSetPromotion().intValue() == 0;

                documentLine.setIsQuantityEditable(isQuantityEditable ? 1 : 0);
            }
        }

        // Realization is skipped for new documents. Its argument is true when the layout has no
        // discount percent column.
        _disableMessage = true;
        if (!_document.isNew())
        {
            _document.realizeSalesPromotion(!_existsDiscountPercentColumnInLayout);
        }
        _disableMessage = false;
    }

    /// <summary>
    /// Finds product instances in the actual data source.
    /// Based on this information, document lines are deleted.
    /// If at least one document line was deleted, calculate values for the document.
    /// </summary>
    /// <returns>Returns information whether any document line was deleted</returns>
    protected boolean synchronizeDerivedDocumentWithDataSource()
            throws Exception
    {
        boolean linesDeleted = false;

        // Lines are removed through the iterator so that the list can shrink while it is being
        // walked.
        Iterator<BasicDocumentLine> it = _document.getLines().iterator();
        while (it.hasNext())
        {
            BasicDocumentLine basicDocumentLine = it.next();

            DataRow dataRow = findRowForDocumentLine(basicDocumentLine);

            if (dataRow == null)
            {
                it.remove();
                linesDeleted = true;
            }
        }

        // Values are recalculated only when at least one line was removed, so a document whose
        // lines all have rows stays untouched.
        if (linesDeleted)
        {
            _document.calculateValues();
        }

        return linesDeleted;
    }

    /// <summary>
    /// Update the "discount" (UN) column
    /// </summary>
    protected void updateDiscountColumn()
            throws Exception
    {
        if (_existsDiscountPercentColumnInLayout)
        {
            // Entity value rewriting stays off while discount values are written into rows, and
            // the adapter is refreshed once after all rows are done.
            disableRewriteEntityValues();

            DataRowCollection dataRowCollection = getDataRowCollection();

            for (DataRow row : dataRowCollection)
            {
                Integer isInPromotion = row.getValueAsInt(_indexTable[21]);
                boolean inPromotion = isInPromotion.equals(1);

                if (inPromotion)
                {
                    Integer productCatalogEntryId = row.getValueAsInt(_indexTable[28]);
                    Integer productId = row.getValueAsInt(_indexTable[29]);
                    Integer productInstanceId = row.getValueAsInt(_indexTable[43]);
                    Integer salesPromotionConditionThresholdDefinitionId = row.getValueAsInt(_indexTable[33]);

                    BasicDocumentLine documentLine = _document.getDocumentLine
                            (
                                    productCatalogEntryId.intValue(), productId.intValue(),
                                    productInstanceId, salesPromotionConditionThresholdDefinitionId
                            );

                    if (documentLine != null)
                    {
                        rewriteDiscountPercent(documentLine, row);
                    }
                }
            }

            enableRewriteEntityValues();
            refreshListAdapter();
        }
    }

    protected void updateIsCompliant(List<Integer> compliantProducts)
            throws Exception
    {
        DataRowCollection collection = getDataRowCollection();

        if (collection != null)
        {
            Iterator<DataRow> iterator = collection.fullIterator();

            while (iterator.hasNext())
            {
                DataRow row = iterator.next();
                Integer productId = row.getValueAsInt(_indexTable[29]);
                // Matching rows are only ever set to 1 here. Rows for products absent from the
                // list keep whatever value they had.
                if (compliantProducts.contains(productId))
                {
                    row.setValue(_indexTable[18], Integer.valueOf(1));
                    calculateIsNotCompliantColumn(row);
                    calculateIsNotCompliantCategoryColumn(row);
                }
            }
        }
    }

    /// <summary>
    /// Rewrites price precision for the data row items.
    /// </summary>
    /// <param name="dataRow">Data row to format.</param>
    protected void updatePricePrecisionForLine(DataRow dataRow)
            throws Exception
    {
        DocumentDefinition definition = _document.getDocumentDefinition();

        if (definition.isPriceAndQuantityMeasure())
        {
            // Price precision is set to 2 only for price-and-quantity measure definitions. Any
            // other definition leaves the row unchanged.
            dataRow.setValue(_indexTable[1], Integer.valueOf(2));
        }
    }

    /// <summary>
    /// Rewrites quantity precision for the data row.
    /// </summary>
    /// <param name="dataRow">Data row to format.</param>
    protected void updateQuantityPrecisionForLine
            (
                    DataRow dataRow, Integer productCatalogEntryId, Integer unitId
            )
            throws Exception
    {
        DocumentDefinition definition = _document.getDocumentDefinition();

        if (definition.isValueMeasure())
        {
            // A value measure always gets 2 decimal places. Otherwise a divisible unit gets 3 and
            // an indivisible one 0, and without a divisibility marker definition the precision is
            // left as it was.
            dataRow.setValue(_indexTable[0], Integer.valueOf(2));
        }
        else
        {
            Integer divisibilityUnitMarkerDefinitionId = definition.getDivisibilityUnitMarkerDefinitionId();

            if (divisibilityUnitMarkerDefinitionId != null)
            {
                boolean isUnitDivisible = this.isUnitDivisible
                        (divisibilityUnitMarkerDefinitionId, productCatalogEntryId,
                                unitId, _document.getProductCatalogId());

                Integer precision = isUnitDivisible ? 3 : 0;

                dataRow.setValue(_indexTable[0], precision);
            }
        }

        // This reads the field directly, while rewriteValues goes through isRunAsyncTask().
        if (!_isRunAsyncTask)
        {
            _control.updateFakeTextBox();
        }
    }

    void abandonSalesPromotion()
            throws Exception
    {
        // Abandon Promotion.
        deleteUnusedDataSourceRows(_document.getGratises());
        // Update Data Source.
        disableRewriteEntityValues();

        DataRowCollection dataRowCollection = getDataRowCollection();

        // Every remaining row leaves the promotion. The promotion column is set to 0, the gratis
        // column to 1 and the threshold definition to null, all while rewriting is off.
        for (DataRow row : dataRowCollection)
        {
            row.setValue(_indexTable[21], Integer.valueOf(0));
            row.setValue(_indexTable[7], Integer.valueOf(1));
            row.setValue(_indexTable[33], null);
        }

        enableRewriteEntityValues();

        setupFilterForPromotion();

        BasicDocumentInPromotionMenuItemExtension inPromotionComponentExtension = findInPromotionComponentExtension();

        if (inPromotionComponentExtension != null)
        {
            if (inPromotionComponentExtension.isFilterOn())
            {
                inPromotionComponentExtension.setFilterOff();
            }

            inPromotionComponentExtension.getControl().setVisible(false);
        }

        MenuItem grantedBenefitsMenuItem = findGrantedBenefitsMenuItem();
        if (grantedBenefitsMenuItem != null)
        {
            grantedBenefitsMenuItem.setVisible(false);
        }

        MenuItem promotionDetailsMenuItem = findPromotionDetailsMenuItem();
        if (promotionDetailsMenuItem != null)
        {
            promotionDetailsMenuItem.setVisible(false);
        }

        MenuItem promotionAbandonMenuItem = findPromotionAbandonMenuItem();
        if (promotionAbandonMenuItem != null)
        {
            promotionAbandonMenuItem.setVisible(false);
        }

        // After abandoning, only the realize item stays visible among the promotion menu items.
        MenuItem promotionRealizeMenuItem = findRealizePromotionMenuItem();
        if (promotionRealizeMenuItem != null)
        {
            promotionRealizeMenuItem.setVisible(true);
        }

        _control.clearFilter("IsInPromotion");
        _control.applyFilters();

        refreshListAdapter();
    }

    void addDocumentValidators()
            throws Exception
    {
        DataRow dataRow = null;

        for (BasicDocumentLine item : _document.getLines())
        {
            int productId = item.getProductId();
            Integer productInstanceId = item.getProductInstanceId();

            // Rows are matched by product and instance only. Validators are added only for lines
            // that have a row, and only while the document has a selected line.
            dataRow = findProductInDataSource(productId, productInstanceId, null);

            // Add validator.

            if (dataRow != null)
            {
                DocumentLine selectedLine = _document.getSelectedLine();

                if (selectedLine != null)
                {
                    IDataSource dataSource = this._control.getDataSource();

                    AttributeValueValidator validationItem = new AttributeValueValidator(item, dataRow);
                    final FullAmountValidator fullAmountValidator = new FullAmountValidator(item, dataRow, _document);

                    DocumentValidationManager documentValidationManager = _document.getDocumentValidationManager();

                    // The full amount definition is built from the selected line's units, not from
                    // the units of item.
                    documentValidationManager.addToValidate(_document.getFullAmountValidatorDefinition(selectedLine.getUnits()),
                            fullAmountValidator, dataRow, dataSource);

                    documentValidationManager.addToValidate(_document.getErrorValidatorDefinition(), validationItem, dataRow, dataSource);

                    // The instance-in-inventory validator is added only at product instance detail
                    // level, and only when the action type is not InventoryUpdate.
                    if (_detailLevel == DocumentDetailLevel.ProductInstance && 
                        _document.getDocumentDefinition().getInventoryDocumentActionType() != InventoryDocumentActionType.InventoryUpdate)
                    {
                        ProductInstanceInInventoryValidator productInstanceInInventoryValidator = new ProductInstanceInInventoryValidator(item, dataRow);
                        documentValidationManager.addToValidate(_document.getProductInstanceInInventoryValidatorDefinition(),
                                productInstanceInInventoryValidator, dataRow, dataSource);
                    }
                    
                    MaxDiscountExceededValidator maxDiscountExceededValidator = new MaxDiscountExceededValidator(item, dataRow);
                    documentValidationManager.addToValidate(_document.getMaxDiscountExceededValidatorDefinition(),
                            maxDiscountExceededValidator, dataRow, dataSource);

                    ConsumerPromotionObjectsSettlementValidator objectsValidator =
                            new ConsumerPromotionObjectsSettlementValidator(_document, dataRow);
                    documentValidationManager.addToValidate(_document.getObjectSettlementValidatorDefinition(), 
                            objectsValidator, dataRow, dataSource);

                    ConsumerPromotionObjectsQuantitySettlementValidator objectsQuantityValidator =
                            new ConsumerPromotionObjectsQuantitySettlementValidator(_document, dataRow);
                    documentValidationManager.addToValidate(_document.getObjectQuantitySettlementValidatorDefinition(), 
                            objectsQuantityValidator, dataRow, dataSource);

                    // The filter is refreshed once per validated line, not once at the end.
                    documentValidationManager.refreshFilter(this._control);

                }
            }
        }
    }

    /// <summary>
    /// Informs about the return to the standard document and refreshes the list.
    /// </summary>
    private void afterBackToStandardDocument()
            throws Exception
    {
        showInformationAboutBackToStandardDocument();

        clearSelectionInStandardDocument();

        refreshListAdapter();
    }

    private void appendColumnsForScopesWithCategory()
    {
        IColumnInfo isNotCompliantColumn = null;
        Iterator<IColumnInfo> iterator = _control.getColumnIterator();

        // The loop stops at the first IsNotCompliant column that users can filter and whose
        // grouping level is null or 0. Only that column is remapped.
        while (iterator.hasNext() && isNotCompliantColumn == null)
        {
            IColumnInfo column = iterator.next();

            if (column.getFieldMapping().equals("IsNotCompliant"))
            {
                if (column.canUserFilter() && (column.getGroupingLevel() == null || column.getGroupingLevel() == 0))
                {
                    isNotCompliantColumn = column;
                }
            }
        }

        if (isNotCompliantColumn != null)
        {
            isNotCompliantColumn.setFieldMapping("IsNotCompliantCategory");
        }
    }

    private void applyShoppingCart(ShoppingCart shoppingCart)
            throws Exception
    {
        IDataSource dataSource = _control.getDataSource();
        List<DataRow> dataRowCollection = getDataRowCollection().getRealCollection();
        int appliedProcuctCount = 0;

        for (DataRow row : dataRowCollection)
        {
            Integer productId = row.getValueAsInt(_indexTable[29]);
            ShoppingCartElement shoppingCartElement = shoppingCart.getShoppingCartElement(productId);

            if (shoppingCartElement != null)
            {
                // Matched products are counted even when their undeleted line is skipped just
                // below.
                appliedProcuctCount++;
                BasicDocumentLine documentLine = _document.getDocumentLineForProductId(productId);
                if (documentLine != null && documentLine.isLineUndeleted())
                {
                    continue;
                }

                // Each matched row is made the sole selected item before handleSelectedProduct.
                // The line edited afterwards is whatever the document then reports as selected.
                dataSource.clearSelectedItems();
                dataSource.addSelectedItem(row);
                Integer unitId = shoppingCartElement.getUnitId();
                handleSelectedProduct();
                BasicDocumentLineEx selectedLine = _document.getSelectedLine();
                ProductUnit productUnit = (ProductUnit) selectedLine.getUnits().get(unitId);
                Collection<ProductUnit> availableUnits = selectedLine.getAvailableUnits();

                // The cart's unit is used only when the line knows it and lists it as available.
                // Otherwise the line's default unit is used.
                if (productUnit == null || !availableUnits.contains(productUnit))
                {
                    ProductUnit defaultUnit = selectedLine.getDefaultUnit();
                    unitId = defaultUnit.getUnitId();
                }

                selectedLine.setUnitId(unitId);
                selectedLine.setPseudoQuantity(shoppingCartElement.getPseudoQuantity());
                selectedLine.persist();
            }
        }

        // Once the cart is applied, the selection and all filters are cleared, and the list shows
        // only rows whose WasInspectedFilter equals "1".
        dataSource.clearSelectedItems();
        _control.clearFilters();
        _control.clearFilter("WasInspectedFilter");
        _control.setFilterValue("WasInspectedFilter", FilterOperation.IsEqualTo, new FilterValue("1"));
        _control.applyFilters();

        // The message appears whenever the matched count differs from shoppingCart.getQuantity().
        // For example, 3 matched rows against a quantity of 5 shows it.
        if (appliedProcuctCount != shoppingCart.getQuantity())
        {
            showInformationAboutAppliedShoppingCart();
        }
    }

    private void autorealizeSalesPromotion()
            throws Exception
    {
        _document.automaticRealizeSalesPromotion();
    }

    private int calculateCurrentBenefitsCount()
    {
        List<SalesPromotionGiftBenefit> giftBenefits = _document.getGiftBenefits();
        int currentBenefitsCount = 0;

        // Deleted benefits are left out. Each pseudo quantity is truncated by intValue, so 2.5 and
        // 1 add up to 3.
        for (SalesPromotionGiftBenefit item : giftBenefits)
        {
            if (item.getState() != EntityState.Deleted)
            {
                currentBenefitsCount += item.getPseudoQuantity().intValue();
            }
        }

        return currentBenefitsCount;
    }

    private BigDecimal calculateDistributionHistoryFactQuantity(BasicDocumentLineEx documentLine, DataRow selectedRow,
            String inPseudoUnitColumnMapping, int unitMarker)
            throws NumberFormatException
    {
        BigDecimal pseudoQuantity = selectedRow.getValueAsReal(inPseudoUnitColumnMapping);
        BigDecimal result;

        // Only marker 2 converts through the selected unit, and the result is null when no unit is
        // selected. Any other marker returns the pseudo quantity as read.
        if (unitMarker == 2)
        {
            ProductUnit selectedUnit = documentLine.getSelectedUnit();
            if (selectedUnit != null)
            {
                result = calculateQuantityFromUnit(selectedUnit, pseudoQuantity);
            }
            else
            {
                result = null;
            }
        }
        else
        {
            result = pseudoQuantity;
        }

        return result;
    }

    /**
     * This is the marker 2 conversion fixed to the InventoryQuantityInPseudoUnit column, and it
     * also returns null without a selected unit.
     */
    private BigDecimal calculateInventoryQuantityFromUnit(BasicDocumentLineEx documentLine, DataRow selectedRow)
            throws NumberFormatException
    {
        BigDecimal pseudoQuantity = selectedRow.getValueAsReal("InventoryQuantityInPseudoUnit");
        ProductUnit selectedUnit = documentLine.getSelectedUnit();
        BigDecimal result;

        if (selectedUnit != null)
        {
            result = calculateQuantityFromUnit(selectedUnit, pseudoQuantity);
        }
        else
        {
            result = null;
        }

        return result;
    }
}
