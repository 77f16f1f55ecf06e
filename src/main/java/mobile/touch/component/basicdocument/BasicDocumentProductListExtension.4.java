package mobile.touch.component.basicdocument;

import zallatia.common.BooleanTools;
import zallatia.common.FieldType;
import zallatia.common.FilterOperation;
import zallatia.common.FilterValue;
import zallatia.common.IColumnInfo;
import zallatia.common.component.Action;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityField;
import zallatia.common.entity.EntityState;
import zallatia.controls.columns.CheckColumn;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.events.OnBeforeApplyFilter;
import zallatia.controls.events.OnSelectedChanged;
import zallatia.controls.menu.MenuItem;
import zallatia.controls.multirowlist.IListWithQuickFilter;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.controls.multirowlist.OnEditableColumnValueChanged;
import zallatia.controls.multirowlist.OnFoundedItem;
import zallatia.controls.multirowlist.OnScannedCode;
import zallatia.controls.multirowlist.OnScannedCodeNotFound;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.component.document.DocumentProductListExtension;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.domain.entity.document.BasicDocument;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.OnValueChanged;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.repository.productscope.ProductScopeCategoryManager;
import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

public class BasicDocumentProductListExtension extends DocumentProductListExtension
{
    private static final EntityField IS_SET_PROMOTION_ENTITY_FIELD = new EntityField(BASIC_DOCUMENT_ENTITY, "IsSetPromotion");

    private static final String YES_FILTER_VALUE_NAME = Dictionary.getInstance().translate("148e4b80-6aed-49f0-81f6-1c4c292ce970", "Tak", ContextType.UserMessage);
    private static final String NO_FILTER_VALUE_NAME = Dictionary.getInstance().translate("0d1648fb-265a-4ee0-b5f9-e90bd00481c7", "Nie", ContextType.UserMessage);
    private static final String VALUE_FILTER_NAME = Dictionary.getInstance().translate("4e80e6d7-845d-4143-b057-23317696a586", "Wartość", ContextType.UserMessage);

    private IDataRowChanged _afterDataRowChanged;

    private OnSelectedChanged _itemSelectedForPromotionSet;

    private MultiRowList _setListControl;
    
    ContextMenu _contextMenu;

    Integer _afterScanParamValue;

    final List<Integer> _scannedValueItemIds = new ArrayList<Integer>();

    boolean _oneListPresentation;

    boolean _serialNumberOnlyFromScannerParamValue;

    protected BasicDocument _document;

    boolean _isBasicDocumentView;

    private boolean _shouldConnectQuickCombo;

    //Flaga stwierdza czy kolumna rabatu (DiscountPercent) jest obecna w układzie listy.
    private boolean _existsDiscountPercentColumnInLayout;

    private ProductScopeCategoryManager _scopeCategoryManager;

    private final BigDecimal DefaultNumericValue;

    private final int[] _indexTable;

    private final OnScannedCodeNotFound _scannedCodeNotFound;

    private final OnEditableColumnValueChanged _onCheckBoxValueChanged;

    private final OnValueChanged _onPositionSupplierChanged;

    private final OnFoundedItem _foundedItem;

    private final OnScannedCode _scannedCode;

    private final IDataRowChanged _dataRowChanged;

    private final OnSelectedChanged _selectedChanged;

    @Override
    public boolean isReplaceAction(int actionTypeId)
    {
        // No action is replaced, so replacedDoAction is never needed.
        return false;
    }
    
    @Override
    public void replacedDoAction(EntityData entityData, int actionFilterId)
    {
        //don't implement this method (because isReplaceAction returns false)
    }
    
    @Override
    public EntityData afterProcessComponentData(Action action, EntityData data)
    {
        //don't implement this method
        return null;
    }

    @Override
    public void afterObjectPropertiesSet() throws Exception
    {
        this.setupControl();

        DocumentDefinition documentDefinition = _document.getDocumentDefinition();
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

        // The extra list button is allowed when narrowing to state permits adding, or when adding
        // outside the scope is available.
        boolean showAdditionalListButton = ((inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding) || _document.isAddingOutsideScopeAvailable());

        AppParameterValueManager manager = AppParameterValueManager.getInstance();

        IAppParameterValue serialNumberOnlyFromScannerParameterValue = manager.getAppParameterValue(Integer.valueOf(22), _document.getDocumentDefinitionId(), _document.getClientPartyRoleId());

        // With no parameter value, or a null one, the flag keeps its current value, which is false
        // unless set earlier.
        if (serialNumberOnlyFromScannerParameterValue != null && serialNumberOnlyFromScannerParameterValue.hasValue())
        {
            String showListButtonsValue = serialNumberOnlyFromScannerParameterValue.getValue();
            if (showListButtonsValue != null)
            {
                _serialNumberOnlyFromScannerParamValue = BooleanTools.getBooleanValue(showListButtonsValue);
            }
        }

        // Scanner-only serial numbers need a barcode pattern. When both are present, manual adding
        // is shut off: the list buttons, the action button and adding outside the inventory are
        // all disabled.
        if (_serialNumberOnlyFromScannerParamValue && _control.getBarCodeScannerPattern() != null)
        {
            _control.setShowListButtons(false);
            _control.setActionButtonEnabled(false);
            _document.setCanAddProductOutsideOfInventory(false);
        }
        else
        {
            // Otherwise list buttons appear only when adding beyond the narrowed state or outside
            // the scope is allowed, and the quantity rule can be modified.
            _control.setShowListButtons(showAdditionalListButton && _document.canModificationLineQuantityRuleSetValue());
        }
    }

    @Override
    public void afterInitialization() throws Exception
    {
        if (_component == null)
        {
            return;
        }

        this.setupControl();
        this.setupIsListingAndIsObligatoryFilters();

        //Dla zakresów z kategorią dodajemy kolumny kategorii i tworzymy menedżera kategorii.
        if (_document.hasAnyScopeWithCategory())
        {
            appendColumnsForScopesWithCategory();

            IDataSource dataSource = _control.getDataSource();
            _scopeCategoryManager = new ProductScopeCategoryManager(dataSource, _document);
            _document.setProductScopeCategoryManager(_scopeCategoryManager);
        }

        _control.setOnSelectedChanged(_selectedChanged);
        _control.setDataRowChanged(_dataRowChanged);
        _control.setDefaultNumericValue(DefaultNumericValue);
        _control.setDisableFastClicking(false);
        _control.setBeforeApplyFilter(new OnBeforeApplyFilter()
        {
            @Override
            public void beforeApplyFilter() throws Exception
            {
                updateWasInspectedFilter();
            }
        });

        AppParameterValueManager appParameterValueManager = AppParameterValueManager.getInstance();

        EntityData companyData = this._component.getContainer().getContainerComponent().getStaticComponentData();

        IAppParameterValue afterScanParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(19), _document.getDocumentDefinitionId(), _document.getClientPartyRoleId());

        if (afterScanParameterValue != null && afterScanParameterValue.hasValue())
        {
            String afterScanParamValue = afterScanParameterValue.getValue();
            if (afterScanParamValue != null)
            {
                // Integer.valueOf throws NumberFormatException on non-numeric parameter text, and
                // that exception propagates out of afterInitialization.
                this._afterScanParamValue = Integer.valueOf(afterScanParamValue);

                // Both -2912 and -2913 pass this test, but -2911 does not. Those two values are
                // the ones checked when rows are clicked, so the scan and found-item handlers are
                // registered only for values below -2911.
                if (_afterScanParamValue < -2911)
                {
                    _control.setOnScannedCode(_scannedCode);
                    _control.setOnFoundedItem(_foundedItem);

                    DocumentDefinition documentDefinition = _document.getDocumentDefinition();

                    DocumentDetailLevel documentDetailLevel = documentDefinition.getDocumentDetailLevel();

                    boolean showSearchDialog = false;
                    boolean useBarCodeScanner = false;

                    InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

                    if (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)
                    {
                        if (documentDetailLevel == DocumentDetailLevel.ProductAndSerialNumber)
                        {
                            showSearchDialog = true;
                        }
                    }
                    else if ((inventoryNarrowingMode == InventoryNarrowingMode.NoNarrow) && (documentDetailLevel.equals(DocumentDetailLevel.ProductAndBatch) || documentDetailLevel.equals(DocumentDetailLevel.ProductAndSerialNumber)))
                    {
                        useBarCodeScanner = _control.getBarCodeScannerPattern() != null;
                    }

                    // The not-found handler is set for ProductInstance documents whatever the
                    // narrowing mode. Other detail levels get it only through the search-dialog or
                    // barcode-scanner cases above.
                    if (showSearchDialog || useBarCodeScanner || (documentDetailLevel == DocumentDetailLevel.ProductInstance))
                    {
                        _control.setScannedCodeNotFound(_scannedCodeNotFound);
                    }
                }
            }
        }

        // Unlike parameters 19 and 22, this one is resolved against the container's static company
        // data, not the client party role id.
        afterScanParameterValue = appParameterValueManager.getAppParameterValue(Integer.valueOf(20), _document.getDocumentDefinitionId(), companyData);

        if (afterScanParameterValue != null && afterScanParameterValue.hasValue())
        {
            String showScanDialogValue = afterScanParameterValue.getValue();

            if (showScanDialogValue != null)
            {
                Boolean showScanDialog = BooleanTools.getBooleanValue(showScanDialogValue);
                _control.setSearchAsBarcodeScan(showScanDialog);
            }
        }

        if (_document.ifHideDocumentLineDetails())
        {
            _control.hideActionButtonLayout(true);
        }

        _existsDiscountPercentColumnInLayout = _control.existsColumnInLayout("DiscountPercent");

        //Find the container data view component.
        IComponent setListComponent = _component.getContainer().getOriginalComponent(6718);

        //Jeżeli nie znaleziono komponentu, szukamy komponentu alternatywnego.
        if (setListComponent == null)
        {
            // 60614 is used only when 6718 is not found. If neither exists, _setListControl stays
            // null, and code using it checks for that.
            setListComponent = _component.getContainer().getOriginalComponent(60614);
        }

        if (setListComponent != null)
        {
            _setListControl = (MultiRowList) setListComponent.getComponentObjectMediator().getObject();
        }

        BasicDocumentLineEx selectedLine = _document.getSelectedLine();

        if (selectedLine != null)
        {
            selectedLine.setOnSupplierChanged(_onPositionSupplierChanged);
        }

        this.setupAvailabilityCheck();

        if (_document.getDocumentDefinition().isValueMeasure())
        {
            this._control.changeFilterVisibleName("Quantity", VALUE_FILTER_NAME);
        }

        actualizeColumnEditable("Quantity", "UnitId");

        boolean narrowToStateForSerialNumberOrProductInstance = this._document.isNarrowToStateForSerialNumberOrProductInstance();

        DocumentDetailLevel inventoryDetailLevel = this._document.getInventoryDetailLevel();
        boolean inventoryMultpiplicationEnabled = (inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch) ||
                (inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber);

        boolean productInstances = _document.isProductInstance();

        if (narrowToStateForSerialNumberOrProductInstance || inventoryMultpiplicationEnabled || productInstances)
        {
            //Replace the decimal column with single-check column.
            IColumnInfo decimalQuantityColumn = null;

            Iterator<IColumnInfo> iterator = this._control.getColumnIterator();

            while(iterator.hasNext() && decimalQuantityColumn == null)
            {
                IColumnInfo columnInfo =  iterator.next();

                // For documents that are not product-instance documents, only a Quantity column
                // with grouping level above 0 matches. This skips the Quantity column of the tool
                // row.
                if(columnInfo.getFieldMapping().equals("Quantity") && columnInfo.getFieldType() == FieldType.Decimal && (productInstances || columnInfo.getGroupingLevel() > 0)) // Znalezienie kolumny Quantity nie z kolumny narzędziowej.
                {
                    decimalQuantityColumn = columnInfo;
                }
            }

            if(decimalQuantityColumn != null)
            {
                if (narrowToStateForSerialNumberOrProductInstance || productInstances)
                {
                    CheckColumn booleanQuantityColumn = createBooleanColumn(decimalQuantityColumn);

                    List<IColumnInfo> columns = this._control.getColumns();
                    // The check column goes in at the same index as the removed decimal column, so
                    // column order is kept. refreshColumns makes the control show the change.
                    int index = columns.indexOf(decimalQuantityColumn);

                    columns.remove(index);
                    columns.add(index, booleanQuantityColumn);
                    this._control.refreshColumns();
                }

                if (inventoryMultpiplicationEnabled)
                {
                    decimalQuantityColumn.setColorMapping("QuantityTextColor");
                }

                if (_serialNumberOnlyFromScannerParamValue)
                {
                    // The checkbox handler is attached only when a decimal Quantity column was
                    // found.
                    this._control.setOnCheckBoxValueChanged(_onCheckBoxValueChanged);
                }
            }
        }

        if(_document != null)
        {
            Integer returnFocusAftertextFilterClear = _document.getReturnFocusAftertextFilterClear();
            if(returnFocusAftertextFilterClear != null && returnFocusAftertextFilterClear == 1)
            {
                _control.setEnableFastKeybordShow(true);
            }
        }
    }

    @Override
    public void afterInitializeChildren() throws Exception
    {
        super.afterInitializeChildren();

        // Runs after the base class has initialized the children, so the quick unit combo exists
        // when it is disconnected.
        this.disconnectQuickUnitChangeComboWithSelectedLine(true);
    }
    
    @Override
    public void beforeOnActionsDone(List<Integer> actionList) throws Exception
    {
        boolean actionClick = actionList.contains(ObservableActionType.Click.getValue());

        // Click and ActionButtonClick are handled the same way. LongClick is handled only when
        // neither of them is present.
        if (actionClick || (actionList.contains(ObservableActionType.ActionButtonClick.getValue())))
        {
            if (_isBasicDocumentView)
            {
                BasicDocumentLineEx selectedLine = _document.getSelectedLine();
                // In the basic document view a selected line is expected to exist here.
                selectedLine.setCanSetQuantity(true);
                selectedLine.rewriteValues();

                if(_oneListPresentation)
                {
                    AvailabilityCheckDocumentLineEx availabilityCheckDocumentLineEx = _document.getRelatedAvailabilityCheckDocument().getSelectedLine();

                    availabilityCheckDocumentLineEx.rewriteValues();
                }

                if(_serialNumberOnlyFromScannerParamValue && _afterScanParamValue != null)
                {
                    DataRow dataRow = getSelectedRow();

                    int itemId = dataRow.getItemId();

                    // The availability document is kept in step only for after-scan value -2913 in
                    // the one-list presentation, and only while that document is not done.
                    if((_afterScanParamValue == -2913 && _oneListPresentation) || !_isBasicDocumentView)
                    {
                        AvailabilityCheckDocument availabilityDocument = _document.getRelatedAvailabilityCheckDocument();

                        if(availabilityDocument != null && !availabilityDocument.isDone()) // Do tej pory nie wykonano żadnej akcji.
                        {
                            AvailabilityCheckDocumentLineEx line = _document.getAvailabilityCheckSelectedLine();
                            Boolean availability = line.getAvailability();

                            // Availability may be set if this item was scanned, or if the line is
                            // not New and is already marked available. A null availability counts
                            // as not available.
                            boolean canSetAvailable = _scannedValueItemIds.contains(itemId) || (line.getState() != EntityState.New && availability != null && availability);

                            line.setCanSetAvailable(canSetAvailable);
                            line.setAvailability(dataRow.getValueAsBoolean("Availability"));

                            availability = line.getAvailability();

                            // The row stores availability as an Integer: true becomes 1, false
                            // becomes 0, and null stays null.
                            Integer availabilityValue = (availability == null) ? null : (availability ? 1 : 0);
                            dataRow.setValue(_indexTable[8], availabilityValue);
                        }
                    }

                    if(_afterScanParamValue == -2912)
                    {
                        BasicDocumentLine basicLine = selectedLine.getBasicLine();

                        boolean lineWasPersistedClear = (basicLine.getState().equals(EntityState.New) && basicLine.wasPersisted());

                        // Quantity may be set if the item was scanned in this session, or if the
                        // line already exists. An existing line here is one that is saved, was
                        // persisted while still New, or is a master line. A new, unsaved line that
                        // was not scanned gets its quantity cleared below.
                        boolean canSetQuantity = _scannedValueItemIds.contains(itemId) || !((selectedLine.getState() == EntityState.New || !selectedLine.hasSaveLine()) && !lineWasPersistedClear && !selectedLine.isMasterLine());

                        if(!canSetQuantity)
                        {
                            selectedLine.setQuantity(null);
                            // The quantity is cleared in both the line entity and the list row, so
                            // the two stay in step.
                            dataRow.setValue(_indexTable[31], null);
                        }

                        selectedLine.setCanSetQuantity(canSetQuantity);
                    }
                }
            }

            this.notifyPromotionSetExtension();

            BasicDocumentLineEx lineEx = (BasicDocumentLineEx) this._document.getSelectedDocumentLine();
            lineEx.setShouldRewriteValuesFromLine(true);
        }
        else if (actionList.contains(ObservableActionType.LongClick.getValue()) && _document.isAddingOutsideScopeAvailable())
        {
            DataRow selectedRow = getSelectedRow();

            if (selectedRow != null)
            {
                Integer inListing = selectedRow.getValueAsInt(_indexTable[23]);

                //Menu kontekstowe tylko dla pozycji spoza listingu.
                if (inListing != null && inListing.equals(0))
                {
                    if (_contextMenu == null)
                    {
                        initilaizeContextMenu();
                    }

                    _contextMenu.show();
                }
            }
        }

        // This runs for every action list, not only for clicks.
        initializeClearQuantity();
    }

    @Override
    public void beforeAction(EntityData entityData, Action action) throws Exception
    {
        if (action.getActionTypeId() == ActionType.Refresh.getValue())
        {
            this.setupFiltersFromProductScopes();

            Object value = entityData.getValue(IS_SET_PROMOTION_ENTITY_FIELD);

            // Only an Integer value of 1 turns the set-promotion list properties on. A null value
            // or any other value turns them off. A non-null value must be an Integer.
            boolean enable = (value != null) && ((Integer)value == 1);
            this.changeListProperties(enable);
        }
    }

    @Override
    public void afterAction(EntityData data, int actionId) throws Exception
    {
        if (actionId == ActionType.BindKeyboard.getValue())
        {
            if (_document.getIsSetPromotion() == 1)
            {
                // The keyboard is moved only when the set list exists and the main list currently
                // has a keyboard.
                if ((_setListControl != null)&& (_control.getKeyboard() != null))
                {
                    _control.setKeyboard(null);
                    _setListControl.setKeyboard(_control.getKeyboard());
                }
            }
        }
        else if (actionId == ActionType.Refresh.getValue())
        {
            this.afterRefresh(data);
        }
    }

    public void addInventoryFilterColumn() throws Exception
    {
        MultiRowList control = this._control;
        if (control == null)
        {
            return;
        }

        IData data = control.getDataSource().getItems();
        if (data == null)
        {
            return;
        }

        DataTable dataTable = data.getData();
        if (dataTable == null)
        {
            return;
        }

        String filterName = "IncorrectInventory";

        // Returns early if the column already exists, so repeated calls add no second column.
        if (dataTable.getColumns().getColumnIndex(filterName) != -1)
        {
            return;
        }

        // The column set is rebuilt with the new column appended last. Rows are then widened to
        // match, and the new column is registered as a filter column.
        DataColumnCollection newColumnCollection = new DataColumnCollection();
        newColumnCollection.addAll(dataTable.getColumns());
        dataTable.clearColumns();
        newColumnCollection.add(new DataColumn(filterName));
        dataTable.loadColumns(newColumnCollection);
        dataTable.addColumnToDataRowCollection();

        int newIndex = newColumnCollection.getColumnIndex(filterName);

        dataTable.getRows().addFilterColumn(newIndex);

        for (DataRow row : dataTable.getRows())
        {
            // Every row starts as "0", meaning not incorrect, until fillIncorrectInventoryFlag
            // recalculates it.
            row.setValue(newIndex, "0");
        }

        IColumnInfo newColumn = this.createIncorrectInventoryColumn(newIndex);

        // LinkedHashMap keeps the Yes entry before No in the filter's value list.
        Map<String, String> tmp = new LinkedHashMap<String, String>();

        tmp.put(YES_FILTER_VALUE_NAME, "1");
        tmp.put(NO_FILTER_VALUE_NAME, "0");

        if (newColumn != null)
        {
            newColumn.setCustomFilterValueItems(tmp);

            control.addColumn(newColumn);
        }
    }

    public void filterProductListToIncorrectInventory() throws Exception
    {
        if ((_control == null) || !_document.shouldControlQuantityInInventory())
        {
            return;
        }

        IDataSource dataSource = _control.getDataSource();
        DataTable dataTable = dataSource.getItems().getData();

        // This expects addInventoryFilterColumn to have added the IncorrectInventory column
        // already.
        int incorrectInventoryIndex = dataTable.getColumns().getColumnIndex("IncorrectInventory");

        this.fillIncorrectInventoryFlag(dataTable, incorrectInventoryIndex);

        Map<String, Map<FilterOperation, FilterValue>> filterMap = new HashMap<String, Map<FilterOperation, FilterValue>>();

        String filterName = "IncorrectInventory";
        Map<FilterOperation, FilterValue> validationFilterMap = new HashMap<FilterOperation, FilterValue>();

        FilterValue filterValue = new FilterValue("1");
        // The filter also applies to child rows, not only master rows, so incorrect lines at any
        // grouping level are shown.
        filterValue.setOnlyOnMasterRows(false);
        validationFilterMap.put(FilterOperation.IsEqualTo, filterValue);

        filterMap.put(filterName, validationFilterMap);

        // The quick filter is cleared first, so only the IncorrectInventory = 1 filter limits the
        // list. Selection is cleared afterwards because the selected row may have been filtered
        // out.
        _control.clearQuickFilter();

        if (_control instanceof IListWithQuickFilter)
        {
            IListWithQuickFilter filterSortControl = (IListWithQuickFilter)_control;
            filterSortControl.setFilterMap(filterMap);
            filterSortControl.applyFilters();
        }

        _control.getCustomAdapter().clearSelection();
    }

    public void initializeIsInPromotionFlag() throws Exception
    {
        // Rewriting to entities is switched off while the in-promotion flags are written to rows,
        // and switched back on at the end.
        disableRewriteEntityValues();

        List<Integer> productsInPromotion = _document.getProductsWithPromotion();

        if (!productsInPromotion.isEmpty())
        {
            DataRowCollection dataRowCollection = this.getDataRowCollection();

            for (DataRow row: dataRowCollection)
            {
                // Every row is compared with every promoted product. A row's product id is
                // expected to be non-null.
                Integer rowProductId = row.getValueAsInt(_indexTable[29]);
                for (Integer productId : productsInPromotion)
                {
                    if (rowProductId.equals(productId))
                    {
                        row.setValue(_indexTable[21], Integer.valueOf(1));
                    }
                }
            }
        }

        enableRewriteEntityValues();
    }

    /**
     * Ustawia filtr promocji, pozycje menu promocji i odświeża adapter listy.
     */
    public void applySalesPromotion() throws Exception
    {
        this.setupFilterForPromotion();
        this._control.updateAvailableFilters();

        BasicDocumentInPromotionMenuItemExtension inPromotionComponentExtension = this.findInPromotionComponentExtension();

        if (inPromotionComponentExtension != null)
        {
            // filterList is called only when the filter is off, so an active filter is left as it
            // is.
            if (!inPromotionComponentExtension.isFilterOn())
            {
                inPromotionComponentExtension.filterList();
            }
            inPromotionComponentExtension.getControl().setVisible(true);
        }

        MenuItem promotionAbandonMenuItem = this.findPromotionAbandonMenuItem();

        if (promotionAbandonMenuItem != null)
        {
            promotionAbandonMenuItem.setVisible(true);
        }

        MenuItem promotionRealizeMenuItem = this.findRealizePromotionMenuItem();

        if (promotionRealizeMenuItem != null)
        {
            promotionRealizeMenuItem.setVisible(false);
        }

        // The adapter is refreshed last so the filter and menu visibility changes are shown.
        this.refreshListAdapter();
    }

    public void setAfterDataRowChanged(IDataRowChanged afterDataRowChanged)
    {
        _afterDataRowChanged = afterDataRowChanged;
    }

    public void setOnItemSelectedForPromotionSet(OnSelectedChanged onItemSelectedForPromotionSet)
    {
        _itemSelectedForPromotionSet = onItemSelectedForPromotionSet;
    }

    public void setShouldConnectQuickCombo(boolean shouldConnectQuickCombo)
    {
        _shouldConnectQuickCombo = shouldConnectQuickCombo;
    }

}
