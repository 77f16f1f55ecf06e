package mobile.touch.component.basicdocument;
import android.os.AsyncTask;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.FieldType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.ExceptionHandler;
import zallatia.common.exception.LibraryException;
import zallatia.common.theme.ButtonStyle;
import zallatia.controls.columns.CheckColumn;
import zallatia.controls.dialog.MessageDialog;
import zallatia.data.DataRow;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.core.activity.TouchActivity;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.product.ProductCatalogEntry;
import mobile.touch.domain.entity.productscope.ProductScopeAction;
import mobile.touch.domain.entity.salespromotion.SalesPromotion;
import mobile.touch.domain.entity.shoppingcart.ShoppingCart;
import mobile.touch.repository.productscope.ProductScopeCategoryManager;
import mobile.touch.service.AvailabilityDocumentProductListService;

public class BasicDocumentProductListExtension extends DocumentProductListExtension
{
    /**
     * Static, so it is translated once when the class loads.
     */
    private static final String CLOSE_TEXT =
            Dictionary.getInstance().translate(
                    "07078455-7468-416a-ad5e-f253ed89f8f3",
                    "Zamknij",
                    ContextType.UserMessage);

    private static final int ATTRIBUTE_ENTITY_ID = EntityType.Attribute.getValue();
    private static final int PRODUCT_SCOPE_TYPE_ENTITY_ID = EntityType.ProductScopeType.getValue();

    private static final String WARNING_TEXT =
            Dictionary.getInstance().translate(
                    "3a642d98-c5ca-49b1-8735-b60eaa351527",
                    "Uwaga",
                    ContextType.UserMessage);

    /**
     * Null disables the collection of scanned item ids in afterRefresh.
     */
    Integer _afterScanParamValue;
    AvailabilityDocumentProductListService _availabilityDocumentProductListService;
    /**
     * Non-null while a clear task is running. This guards against starting a second one.
     */
    private AsyncTask<Void, Void, Void> _clearTask;
    private int _currentBenefitsCount;
    protected BasicDocument _document;
    private boolean _existsDiscountPercentColumnInLayout;
    private boolean _isInCheckAllItemsAvailabilityAsynch;
    /**
     * Non-null while a mark task is running. This guards against starting a second one.
     */
    private AsyncTask<Boolean, Void, Void> _markTask;
    private boolean _productsOutsideScopeMandatoryIfAdded;
    private ProductScopeCategoryManager _scopeCategoryManager;
    boolean _serialNumberOnlyFromScannerParamValue;
    private boolean _setInventoryQuantity;
    private boolean _showIfAny;
    /**
     * Item ids are added in afterRefresh for lines that already have a saved line.
     */
    final List<Integer> _scannedValueItemIds = new ArrayList<>();

    private final int[] _indexTable;

    boolean _isBasicDocumentView;

    private final OnValueChanged _onInventoryEntryChanged;
    private final OnValueChanged _onAccruedGiftBenefitCollectionChanged;
    private final OnValueChanged _onSupplierChanged;

    /**
     * Setup dynamic (product attributes category) columns values for given row and product.
     * @param row Data row.
     * @param product Product.
     * @throws Exception Exception.
     */
    public void setupDynamicColumnsValues(DataRow row, ProductCatalogEntry product)
            throws Exception
    {
        Iterator<IColumnInfo> iterator = _control.getColumnIterator();

        while (iterator.hasNext())
        {
            IColumnInfo item = iterator.next();
            DynamicColumnProperties dynamicColumnProperties = item.getDynamicColumnProperties();

            if (dynamicColumnProperties != null)
            {
                if (dynamicColumnProperties.getSourceId() == ATTRIBUTE_ENTITY_ID)
                {
                    int attributeId = dynamicColumnProperties.getSourceElementId();
                    AttributeValue attributeValue = product.getAttributeValue(attributeId);
                    setAttributeValue(row, attributeId, attributeValue);
                }
                else if (dynamicColumnProperties.getSourceId() == PRODUCT_SCOPE_TYPE_ENTITY_ID)
                {
                    int productScopeTypeId = dynamicColumnProperties.getSourceElementId();
                    setInScopeTypeValue(row, productScopeTypeId);
                }
            }
        }
    }

    /**
     * Switches between the basic document view and the availability check view, then updates
     * filters, columns and editability. The branch below reads the field _isBasicDocumentView, not
     * the parameter.
     */
    public void switchView(boolean isBasicDocumentView)
            throws Exception
    {
        setupColumnVisibility(isBasicDocumentView);
        _control.updateAvailableFilters();
        _control.refreshColumns();

        boolean editable = true;

        if (!_isBasicDocumentView)
        {
            // A missing related availability document is created. Otherwise the service is
            // initialized only once.
            if (_document != null && _document.getRelatedAvailabilityCheckDocument() == null)
            {
                createAvailabilityDocument();
            }
            else if (_availabilityDocumentProductListService == null)
            {
                this.initializeAvailabilityChceckDocument();
            }
            AvailabilityCheckDocument availabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
            editable = availabilityCheckDocument.isEditableDocument();
        }

        _control.setEditable(editable);
        // The keyboard stays visible when either the list or the document itself is editable.
        _control.setKeyboardAlwaysVisible(editable || _document.isEditableDocument());

        _document.setUIBasicDocumentView(_isBasicDocumentView);

        this.handleSelectedProduct();
    }

    /**
     * Makes some columns not editable if the
     * {@link BasicDocument#canModificationLineQuantityRuleSetValue()}.
     * @param columns Columns to make read only.
     */
    protected void actualizeColumnEditable(String... columns)
            throws LibraryException
    {
        Iterator<IColumnInfo> iterator = _control.getColumnIterator();

        while (iterator.hasNext())
        {
            IColumnInfo column = iterator.next();

            for (int i = 0; i < columns.length; i++)
            {
                if (column.getFieldMapping().equals(columns[i]))
                {
                    column.setIsEditable(
                            column.isEditable() && _document.canModificationLineQuantityRuleSetValue());
                }
            }
        }
    }

    /**
     * Selects, or creates when absent, the row for the document's selected line, then refreshes
     * and scrolls to it. With no selected line, only the selection is cleared.
     */
    protected void addNewLine()
            throws Exception
    {
        IDataSource dataSource = _control.getDataSource();
        dataSource.clearSelectedItems();

        BasicDocumentLineEx newLine = _document.getSelectedLine();

        if (newLine != null)
        {
            Integer productId = newLine.getProductId();
            Integer productInstanceId = newLine.getProductInstanceId();

            DataRow newRow = this.findProductInDataSource(productId, productInstanceId, null);

            // The product is not in the data source, so a row is created for it.
            if (newRow == null)
            {
                newRow = this.createRowInDataSourceForProductOutsideTheState(newLine);
            }

            // Clearing again leaves newRow as the only selected item.
            dataSource.clearSelectedItems();
            dataSource.addSelectedItem(newRow);

            this.rewriteValues();

            this.setupBudgetStateColumnForRow(newRow, null);
            this.refreshProductsHighlighted();
            _control.reloadFilterData();

            int itemId = newRow.getItemId();
            _control.scrollToItemId(itemId);
        }
    }

    /**
     * Runs after the list data is reloaded and aligns rows, filters, listeners and promotions with
     * the document. The order of steps matters. The index table is built first because every row
     * lookup below goes through _indexTable.
     */
    protected void afterRefresh(EntityData data)
            throws Exception
    {
        this.createIdxTable();

        if (_document.isInterim())
        {
            this.setupLinesByInterimLines();
        }

        boolean linesDeleted = false;

        // Only a new derived document is synchronized. The returned flag drives the warning dialog
        // at the end.
        if ((_document.isNew() && _document.getIsNewDerivedDocument()))
        {
            linesDeleted = this.synchronizeDerivedDocumentWithDataSource();
        }

        ShoppingCart shoppingCart =
                (ShoppingCart) data.getFirstElement(EntityType.ShoppingCart.getEntity());

        // A shopping cart applies only to a new document. Marking it applied makes the in-listing
        // filter below be skipped.
        if (shoppingCart != null && _document.isNew())
        {
            this.applyShoppingCart(shoppingCart);
            _document.setShoppingCartApplied(true);
        }

        // Inventory quantities are copied into the lines once per request, because the flag is
        // reset at the end of this block.
        if (_setInventoryQuantity && _document.isWorkingOnAnyInventory())
        {
            // Row values here come from the document, so rewriting to entities is off while they
            // are set and turned back on afterwards.
            this.disableRewriteEntityValues();
            boolean checkInventoryQuantity = _document.shouldControlQuantityInInventory();

            for (BasicDocumentLine item : _document.getLines())
            {
                int productId = item.getProductId();

                Integer productInstanceId = item.getProductInstanceId();
                DataRow row = this.findProductInDataSource(productId, productInstanceId, null);

                if (row != null)
                {
                    BigDecimal quantityInInventory = row.getValueAsReal(_indexTable[38]);

                    // A missing inventory quantity counts as zero. The pseudo quantity is passed
                    // on even when null.
                    if (quantityInInventory == null)
                    {
                        quantityInInventory = BigDecimal.ZERO;
                    }

                    BigDecimal inventoryPseudoQuantity = row.getValueAsReal(_indexTable[39]);

                    item.setQuantityInInventory(quantityInInventory);
                    item.setInventoryPseudoQuantity(inventoryPseudoQuantity);

                    // This writes the same value that changeQuantityTextColor uses for an
                    // incorrect quantity.
                    if (checkInventoryQuantity && !item.isQuantityCorrect())
                    {
                        row.setValue(
                                _indexTable[32],
                                Integer.valueOf(-2813175));
                    }
                }
            }

            enableRewriteEntityValues();
            _setInventoryQuantity = false;
        }

        if (_document.isProcessingSuggestedPromotionRealization())
        {
            for (BasicDocumentLine item : _document.getLines())
            {
                int productId = item.getProductId();
                // Rows are matched by product id alone, ignoring the product instance.
                DataRow row = this.findProductInDataSource(productId, null, null);

                if (row != null)
                {
                    this.disableRewriteEntityValues();

                    row.setValue(_indexTable[34], item.getUnitName());
                    row.setValue(_indexTable[35], item.getUnitId());

                    row.setValue(_indexTable[31], item.getQuantity());

                    refreshWasInspected(row);

                    this.enableRewriteEntityValues();
                }
            }

            AvailabilityCheckDocument relatedAvailabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();

            if (relatedAvailabilityCheckDocument != null)
            {
                for (AvailabilityCheckDocumentLine item : relatedAvailabilityCheckDocument.getLines())
                {
                    int productId = item.getProductId();
                    DataRow row = this.findProductInDataSource(productId, null, null);

                    if (row != null)
                    {
                        this.disableRewriteEntityValues();

                        row.setValue(_indexTable[11], item.getUnitName());
                        row.setValue(_indexTable[10], item.getQuantity());

                        Boolean availability = item.getAvailability();
                        Integer availabilityInt = null;

                        // A null availability stays null in the row. Otherwise true becomes 1 and
                        // false becomes 0.
                        if (availability != null)
                        {
                            availabilityInt = availability ? 1 : 0;
                        }

                        row.setValue(_indexTable[8], availabilityInt);

                        refreshWasInspected(row);

                        this.enableRewriteEntityValues();
                    }
                }
            }

            boolean isAllDocumentUsed = _document.isAllProductsUsedInPromotionalDocument();
            showInformationAboutPromotionRealization(isAllDocumentUsed);
        }

        addDivisibilityCheckFilterColumn();

        addDocumentValidators();

        if (_scopeCategoryManager != null)
        {
            _scopeCategoryManager.initialize();
        }

        Integer intIsSetPromotion = _document.getIsSetPromotion();
        boolean isSetPromotion = false;

        // Only the value 1 means a set promotion. Null or any other value means it is not one.
        if (intIsSetPromotion != null && intIsSetPromotion == 1)
        {
            isSetPromotion = true;
        }

        _showIfAny = _document.isNew();
        _currentBenefitsCount = calculateCurrentBenefitsCount();

        ProductScopeAction productScopeAction = _document.getProductScopeAction();

        if (isSetPromotion && _document.isNew())
        {
            SalesPromotion salesPromotion = _document.getSalesPromotion();
            salesPromotion.loadConditions();

            // The promotion is realized only when it has conditions defined. Set preparation runs
            // either way.
            if (!salesPromotion.getContent().getConditionDefinitionList().isEmpty())
            {
                _document.realizeSalesPromotion(false);
            }

            prepareSetPromotion();
            _document.setReportChangeIfSetOnGiftBenefitsChanged(true);
        }
        else
        {
            // Compliance is recalculated for all rows only when a scope action other than NoAction
            // is set.
            if (productScopeAction != null && !productScopeAction.equals(ProductScopeAction.NoAction))
            {
                calculateIsNotCompliantColumnForAllRows();
            }
        }

        if (!_document.isShoppingCartApplied())
        {
            setupInListingFilter();
        }

        if (_document.getSalesPromotionDefinitionId() != null)
        {
            _document.setReportChangeIfSetOnGiftBenefitsChanged(true);
        }

        // The listeners are attached before the inventory handler is fired once by hand, so the
        // list reflects the current inventory state immediately.
        _document.setOnGiftBenefitsChanged(_onAccruedGiftBenefitCollectionChanged);

        _document.setOnInventoryEntryChanged(_onInventoryEntryChanged);

        _document.setOnSupplierChanged(_onSupplierChanged);

        _onInventoryEntryChanged.changed();

        if (_existsDiscountPercentColumnInLayout)
        {
            SalesPromotion salesPromotion = _document.getSalesPromotion();

            if (salesPromotion != null && salesPromotion.hasAnyPriceBenefitDefined())
            {
                setupLinesForDisplayDiscount();
            }
        }

        // Rows of lines that already have a saved line are recorded as scanned. This happens only
        // when serial numbers come from the scanner and an after-scan value exists.
        if (_serialNumberOnlyFromScannerParamValue && _afterScanParamValue != null)
        {
            for (BasicDocumentLine line : _document.getLines())
            {
                if (line.hasSaveLine())
                {
                    DataRow row = this.findRowForDocumentLine(line);

                    if (row != null)
                    {
                        int itemId = row.getItemId();
                        _scannedValueItemIds.add(itemId);
                    }
                }
            }
        }

        this.setupBudgetStateColumn();

        // Default values are applied only when the availability service exists.
        if (((_document.isNew() && _document.hasDefaultValues()) || _document.isDefaultValuesFromSurvey())
                && _availabilityDocumentProductListService != null)
        {
            _availabilityDocumentProductListService.setupDefaultValues();
        }

        if (_document.isProcessingSuggestedPromotionRealization())
        {
            setupFilterForPromotion();
            // The flag is true only when the layout has no discount percent column.
            _document.realizeSalesPromotion(!_existsDiscountPercentColumnInLayout);
        }

        // Both suggested promotion realization and new derived documents open filtered to
        // inspected rows.
        if (_document.isProcessingSuggestedPromotionRealization() || _document.getIsNewDerivedDocument())
        {
            FilterValue filterValue = new FilterValue("1");
            _control.setFilterValue("WasInspectedFilter", FilterOperation.IsEqualTo, filterValue);
            _control.applyFilters();
        }

        this.autorealizeSalesPromotion();

        if (_document.isWorkingOnInventory())
        {
            this.addInventoryFilterColumn();
        }

        this.loadDefaultAndSuggestedBasicValuesLines();
        refreshProductsHighlighted();

        if (linesDeleted)
        {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.createDialog(_control.getContext(), WARNING_TEXT, PRODUCTS_REMOVED_TEXT);
            messageDialog.setCancelButtonText(CLOSE_TEXT);
            messageDialog.setCancelButtonStyle(ButtonStyle.Blue);
            // The dialog cannot be dismissed by back or outside touch, only by its close button.
            messageDialog.setCancelable(false);
            messageDialog.showDialog();
        }
    }

    /**
     * Calculates is not compliant category state for row.
     *
     * @param row Row.
     */
    protected void calculateIsNotCompliantCategoryColumn(DataRow row)
            throws Exception
    {
        if (_scopeCategoryManager != null)
        {
            _scopeCategoryManager.updateProductScopeCompliantForRow(row);
        }
    }

    /**
     * Calculates is not compliant category state for this row only.
     *
     * @param row Row.
     */
    protected void calculateIsNotCompliantCategoryColumnForRowOnly(DataRow row)
            throws Exception
    {
        if (_scopeCategoryManager != null)
        {
            _scopeCategoryManager.updateProductScopeCompliantForRowOnly(row);
        }
    }

    /**
     * Derives the not-compliant column from the base compliance, obligatory and listing columns.
     * Rules are checked in order: base null gives null, base 1 gives 0, outside-scope-mandatory
     * with no listing (null or 0) gives 0, and base 0 with obligatory 1 and the action unsatisfied
     * gives 1. Anything else gives null. For example, base 0, obligatory 1, listing 1 and an
     * unsatisfied action give 1. With listing 0 and the mandatory flag on, the same row gives 0.
     */
    protected void calculateIsNotCompliantColumn(DataRow dataRow)
            throws Exception
    {
        Integer value;
        Integer isCompliantBase = dataRow.getValueAsInt(_indexTable[18]);
        Integer fieldValue = dataRow.getValueAsInt(_indexTable[26]);
        Integer isListing = dataRow.getValueAsInt(_indexTable[23]);

        boolean isObligatory = fieldValue != null && fieldValue.equals(1);

        if (isCompliantBase == null)
        {
            value = null;
        }
        else if (isCompliantBase.equals(1))
        {
            value = 0;
        }
        else if (_productsOutsideScopeMandatoryIfAdded && (isListing == null || isListing.equals(0)))
        {
            //Not a listing, not marked
            value = 0;
        }
        else if (isCompliantBase.equals(0) && isObligatory && !this.isActionSatisfied(dataRow))
        {
            value = 1;
        }
        else
        {
            value = null;
        }

        dataRow.setValue(_indexTable[24], value);

        // A null result is only written to the row. It is never pushed to the document line.
        if (value != null && _document.isProcessingSuggestedPromotionRealization())
        {
            this.updateIsCompliantForLine(dataRow, value);
        }
    }

    /**
     * Marks every item's availability with newState in the background. A call is ignored while
     * _markTask is non-null.
     */
    protected void changeAllItemsAvailabilityAsync(final Boolean newState)
    {
        if (_markTask == null)
        {
            final TouchActivity activity = (TouchActivity) _control.getContext();
            final String progressDialogText = Dictionary.getInstance().translate(
                    "e92702cb-520e-469e-b920-fde05c61f169",
                    "Proszę czekać, trwa oznaczanie pozycji...",
                    ContextType.UserMessage);

            // Progress is shown before the task starts. It is dismissed in onPostExecute.
            activity.showProgress(null, progressDialogText);

            _markTask = new AsyncTask<Boolean, Void, Void>()
            {
                @Override
                protected Void doInBackground(Boolean... params)
                {
                    try
                    {
                        changeAllItemsAvailability(params[0]);
                    }
                    catch (Exception ex)
                    {
                        // Exceptions are only handled here, so onPostExecute still runs and resets
                        // the flags and _markTask.
                        ExceptionHandler.handleException(ex);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    try
                    {
                        super.onPostExecute(result);
                        _isInCheckAllItemsAvailabilityAsynch = false;
                        _availabilityDocumentProductListService.setIsInCheckAllItemsAvailabilityAsynch(false);
                        _control.refreshAdapter();
                        _control.attachFakeTextBoxToAdapter(true);
                        _control.updateFakeTextBox();
                        activity.dismissProgress();
                        _markTask = null;
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }
                }

                @Override
                protected void onPreExecute()
                {
                    super.onPreExecute();
                    // The flag is raised on the UI thread before doInBackground starts, and it is
                    // lowered only in onPostExecute.
                    _isInCheckAllItemsAvailabilityAsynch = true;
                    _availabilityDocumentProductListService.setIsInCheckAllItemsAvailabilityAsynch(true);
                }
            };
            _markTask.execute(newState);
        }
    }

    /**
     * Empty here, so quantity changes need no extra handling at this level.
     */
    protected void changeQuantity(DataRow selectedRow)
            throws Exception
    {
    }

    /**
     * Sets the quantity color column of the row. The quantity counts as correct when either value
     * is null or quantity ≤ inventory quantity. For example, 5 against 3 is incorrect, while 3
     * against 3 or 3 against null is correct. The alternate value is used only when the document
     * controls inventory quantity.
     */
    protected void changeQuantityTextColor(
            DataRow selectedRow,
            BigDecimal quantity,
            BigDecimal quantityInInventory)
            throws Exception
    {
        int resultColor = -16777216;

        Boolean isQuantityCorrect = quantityInInventory == null ||
                quantity == null ||
                quantity.compareTo(quantityInInventory) <= 0;
        Boolean shouldControlQuantityInInventory = _document.shouldControlQuantityInInventory();

        if (shouldControlQuantityInInventory && !isQuantityCorrect)
        {
            resultColor = -2813175;
        }

        selectedRow.setValue(
                _indexTable[32],
                Integer.valueOf(resultColor));
    }

    /**
     * Clears quantities and promotion set quantities for all items, with a progress dialog. The
     * progress dialog is shown before the guard, so it also appears when a clear task is already
     * running.
     */
    protected void clearAllItemsQuantityAsync()
    {
        final TouchActivity activity = (TouchActivity)_control.getContext();
        activity.showProgress();

        if (_clearTask == null)
        {
            _clearTask = new AsyncTask<Void, Void, Void>()
            {
                @Override
                protected Void doInBackground(Void... params)
                {
                    try
                    {
                        // Both clears are posted to the UI thread from the background thread
                        // before doInBackground returns. They are therefore queued ahead of
                        // onPostExecute on the main thread and run in this order: items first,
                        // then promotion set quantities.
                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    clearAllItems();
                                }
                                catch (Exception e)
                                {
                                    ExceptionHandler.handleException(e);
                                }
                            }
                        });

                        activity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    clearPromotionSetQuantity();
                                }
                                catch (Exception e)
                                {
                                    ExceptionHandler.handleException(e);
                                }
                            }
                        });
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result)
                {
                    try
                    {
                        // Clearing _clearTask last lets a later call start a new task. While it is
                        // non-null, further calls only show progress.
                        super.onPostExecute(result);
                        _control.refreshAdapter();
                        _control.attachFakeTextBoxToAdapter(true);
                        _control.updateFakeTextBox();
                        activity.dismissProgress();
                        _clearTask = null;
                    }
                    catch (Exception ex)
                    {
                        ExceptionHandler.handleException(ex);
                    }
                }
            };
            _clearTask.execute();
        }
    }

    /**
     * Create the boolean column and populate
     * properties from quantity column.
     * @param quantityColumn Quantity column from which properties are taken.
     * @return New boolean column.
     */
    protected CheckColumn createBooleanColumn(IColumnInfo quantityColumn)
    {
        CheckColumn newColumn = new CheckColumn();
        newColumn.setComponentColumnId(quantityColumn.getComponentColumnId());
        newColumn.setCanUserReorder(quantityColumn.canUserReorder());
        newColumn.setCanUserResize(quantityColumn.canUserResize());
        newColumn.setCanUserFilter(quantityColumn.canUserFilter());
        newColumn.setCanUserSort(quantityColumn.canUserSort());
        newColumn.setColumnId(quantityColumn.getColumnId());
        newColumn.setIsFrozen(quantityColumn.isFrozen());
        newColumn.setIsHidden(quantityColumn.isHidden());
        newColumn.setIsReadOnly(quantityColumn.isReadOnly());
        newColumn.setWidth(quantityColumn.getWidth());
        newColumn.setHeight(quantityColumn.getHeight());
        newColumn.setLevel(quantityColumn.getLevel());
        newColumn.setParentMapping(quantityColumn.getParentMapping());
        newColumn.setShowName(quantityColumn.showName());
        newColumn.setShowSeparator(quantityColumn.showSeparator());
        newColumn.setFormat(quantityColumn.getFormat());
        newColumn.setIsEditable(quantityColumn.isEditable());
        newColumn.setGroupingLevel(quantityColumn.getGroupingLevel());
        newColumn.setFieldType(FieldType.Bool);
        newColumn.setFieldMapping(quantityColumn.getFieldMapping());
        newColumn.setHeader(quantityColumn.getHeader());
        // Called after all copies, so the original hidden, sort and filter values are those of the
        // quantity column.
        newColumn.setUpOriginalValues(
                newColumn.isHidden(), newColumn.canUserSort(), newColumn.canUserFilter());

        return newColumn;
    }

}
