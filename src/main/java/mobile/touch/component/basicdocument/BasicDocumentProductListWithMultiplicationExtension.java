/*
 * Shows each product catalog entry as one master row (grouping level 0) with slave rows (level
 * above 0) for the individual document lines. A slave row is keyed by document line id, batch,
 * serial number or product instance, depending on the detail level.
 * DocumentWithProductMultiplicationListService finds and creates these rows. Whenever a slave
 * changes, recalculateMasterLineQuantity and recalculateMasterLine rebuild the master's quantity,
 * price, availability, error flag and edit date from the document lines and any related
 * availability check document. Setup runs in order: afterObjectPropertiesSet reads the grouping
 * mappings from the control, and afterInitialization checks them and builds the service. Each
 * Refresh action then resets editability, action-button flags, excluded batches or serial numbers,
 * and the cached attribute lookups.
 */
package mobile.touch.component.basicdocument;

import zallatia.common.Date;
import zallatia.common.DynamicColumnProperties;
import zallatia.common.IColumnInfo;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.controls.barcodescanner.util.ScannedCode;
import zallatia.controls.barcodescanner.util.ScannedCodeSearchResult;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.DataTable;
import zallatia.data.IDataRowChanged;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.BasicDocumentLine;
import mobile.touch.domain.entity.document.BasicDocumentLineEx;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.DocumentLine;
import mobile.touch.domain.entity.document.OnCreateEmptyLine;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.repository.product.ProductCatalogEntryRepository;
import mobile.touch.service.AvailabilityDocumentProductListService;
import mobile.touch.service.AvailabilityDocumentProductListWithMultiplicationService;
import mobile.touch.service.DocumentWithProductMultiplicationListService;

import neon.core.DynamicColumnsManager;
import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;

public class BasicDocumentProductListWithMultiplicationExtension extends BasicDocumentProductListExtension
{
    /**
     * Source id that marks a dynamic column as showing an attribute value; it is matched against
     * DynamicColumnProperties.getSourceId and used to build the column mapping in
     * setAttributeValue.
     */
    private static final int AttributeEntityId = EntityType.Attribute.getValue();
    /**
     * Column handed to the control as the action-button invisibility mapping; it is set to 1 on
     * master rows and 0 on slave rows while narrowing to inventory state.
     */
    private static final String HideActionButtonDataSourceName = "HideActionButton";
    private static final String BatchIdDataSourceName = "BatchId";
    private static final String BasicDocumentLineIdDataSourceName = "BasicDocumentLineId";
    private static final String ProductInstanceDataSourceName = "ProductInstanceId";
 
    /**
     * Component id returned by getQuickProductUnitChangeComponentId.
     */
    private static final int QuickProductUnitChangeComponentId = 82858;
    /**
     * Id under which invokeAddOutsideInventoryAction looks up the add-outside-inventory button in
     * the container.
     */
    private static final int AddOutsideInventoryButtonIdentifier = 39878;
    
    /**
     * Built with a null argument; it is used only by handleQrCodeNotFound to look up a catalog
     * entry for a scanned product.
     */
    private final ProductCatalogEntryRepository _productCatalogEntryRepository = 
            new ProductCatalogEntryRepository(null);
    
    /**
     * Builds and finds master and slave rows. It is created by afterInitialization or by
     * initializeAvailabilityChceckDocument, whichever runs first, and both need the grouping
     * mappings already read.
     */
    private DocumentWithProductMultiplicationListService _service;
    /**
     * Fetched from RepositoryFactory on first use by findLineAssignedAttributes or
     * getStateAttribute, then reused.
     */
    private AttributeValueRepository _attributeRepository;

    /**
     * Name of the column that holds the grouping level: 0 on a master row and a positive number on
     * a slave row.
     */
    private String _groupingLevelMapping;  
    private String _groupingParentMapping;
    
    /**
     * True only while afterRefresh runs, so that handleInventoryEntryChange does not fire
     * RefreshStaticData during a refresh.
     */
    private boolean _isRefreshing;

    /**
     * Inventory-state attribute values keyed by attribute id, loaded for a single inventory entry.
     * fillDocumentLineAttributesInDataSourceFromInventory clears it for each row so the next
     * lookup loads that row's entry. It is also cleared after a refresh.
     */
    private Map<Integer, AttributeValue> _rowAttributes;
    /**
     * Ids of attributes assigned to document lines of this document definition. They are loaded on
     * first need and kept until the next Refresh action clears them.
     */
    private List<Integer> _lineAssignedAttributes;
    
    /**
     * Registered in the constructor. It reacts only to changes of the error-validator filter
     * column, so that the master row's flag follows its slaves.
     */
    private IDataRowChanged _afterDataRowChanged = new IDataRowChanged()
    {   
        @Override
        public void changed(DataRow row, String columnName)
                throws Exception
        {
            if (columnName.equals(_document.getErrorValidatorFilterName()))
            {
                recalculateMasterLine(row);
            }
        }
    };
    
    public BasicDocumentProductListWithMultiplicationExtension(IComponent component)
            throws Exception
    {
        // The base class must be set up before the listener is registered on it.
        super(component);
        
        setAfterDataRowChanged(_afterDataRowChanged);
    }

    /**
     * Only Refresh gets extra handling here: every row is revisited to reset editability,
     * action-button visibility and restriction flags, inventory attributes and excluded detail
     * ids.
     */
    @Override
    public void afterAction(EntityData data, int actionTypeId)
            throws Exception
    {
        super.afterAction(data, actionTypeId);
        
        if (actionTypeId == ActionType.Refresh.getValue())
        {
            // Rewriting of entity values stays off from here to enableRewriteEntityValues, so all
            // cell writes in the loop happen with it off.
            disableRewriteEntityValues();
            
            boolean narrowToStateForSerialNumberOrProductInstance = _document.isNarrowToStateForSerialNumberOrProductInstance();
            boolean narrowToStateForBatch = isNarrowToStateForBatch();
            
            DataRowCollection collection = getDataRowCollection();
            
            Iterator<DataRow> iterator = collection.fullIterator();
  
            boolean isProductAndBatch = _document.isProductAndBatch();
            boolean isProductAndSerialNumber = _document.isProductAndSerialNumber();
            
            // Column indexes are looked up once, so the loop reads and writes cells by index.
            int groupingLevelColumnIndex = collection.getColumnIndex(_groupingLevelMapping);
            int isEditableColumnIndex = collection.getColumnIndex("IsEditable");
            int hideActionButtonColumnIndex = collection.getColumnIndex(HideActionButtonDataSourceName);
            
            int productCatalogEntryIdColumnIndex = collection.getColumnIndex("ProductCatalogEntryId");
            int batchIdColumnIndex = collection.getColumnIndex(BatchIdDataSourceName);
            int serialNumberColumnIndex = collection.getColumnIndex("SerialNumber");
            int isEditFromRestrictionColumnIndex = collection.getColumnIndex("EditFromRestriction");
            
            while (iterator.hasNext())
            {
                DataRow dataRow = iterator.next();
                
                // The level column must hold a value on every row: the comparison on the next line
                // unboxes it, and a null would throw a NullPointerException.
                Integer levelId = dataRow.getValueAsInt(groupingLevelColumnIndex);
                
                boolean isSlaveRow = levelId > 0;
                
                // Only slave rows can be editable, and only when narrowing to state for serial
                // numbers or product instances, or when the list detail level is Product or
                // ProductAndBatch. For example, a level 1 row at ProductAndSerialNumber detail
                // without narrowing gets 0.
                boolean isEditable = levelId > 0 
                        && (narrowToStateForSerialNumberOrProductInstance 
                                || _detailLevel == DocumentDetailLevel.ProductAndBatch
                                || _detailLevel == DocumentDetailLevel.Product) ? true : false;
                
                dataRow.setValue(isEditableColumnIndex, isEditable ? 1 : 0);
                
                // While narrowing to inventory state, master rows hide their action button (1) and
                // slave rows show it (0). Slave rows also take attribute values from their
                // inventory entry when the document and inventory detail levels agree.
                if (narrowToStateForSerialNumberOrProductInstance
                        || narrowToStateForBatch)
                {
                    dataRow.setValue(hideActionButtonColumnIndex, levelId == 0 ? 1 : 0);
                    
                    if (levelId > 0 
                            && _document.areDocumentAndInventoryDetailLevelsCorrect())
                    {
                        fillDocumentLineAttributesInDataSourceFromInventory(dataRow);
                    }
                }
                
                // EditFromRestriction is the action-button activity mapping set in
                // afterObjectPropertiesSet. Zeroing it on master rows disables their button when
                // the quantity rule cannot set values.
                if (!_document.canModificationLineQuantityRuleSetValue()
                        && levelId == 0)
                {
                    dataRow.setValue(isEditFromRestrictionColumnIndex, 0);
                }
                
                // Each slave row with a non-zero catalog entry registers its batch or serial
                // number as excluded for that product. restoreBatchIdOrSerialNumber includes it
                // again when the line is deleted.
                if (isSlaveRow)
                {
                    Integer productCatalogEntryId = dataRow.getValueAsInt(productCatalogEntryIdColumnIndex);
                                    
                    if (productCatalogEntryId != null && !productCatalogEntryId.equals(0))
                    {
                        if (isProductAndBatch)
                        {
                            Integer batchId = dataRow.getValueAsInt(batchIdColumnIndex);

                            _document.excludeBatchIdForProduct(productCatalogEntryId, batchId);
                        }
                        else if (isProductAndSerialNumber)
                        {
                            String serialNumber = dataRow.getValueAsString(serialNumberColumnIndex);

                            _document.excludeSerialNumberForProduct(productCatalogEntryId, serialNumber);
                        }
                    }
                    
                }
            }
            
            // Cleared so that attribute lookups after this refresh reload from the repository
            // instead of reusing earlier results.
            _rowAttributes = null;
            _lineAssignedAttributes = null;
            
            enableRewriteEntityValues();
            
            // The adapter is refreshed once, after all row values have been written.
            _control.refreshAdapter();
        }
    }

    /**
     * Checks the list setup and creates the service. It relies on afterObjectPropertiesSet having
     * read both grouping mappings.
     */
    @Override
    public void afterInitialization()
            throws Exception
    {
        super.afterInitialization();
        
        DocumentDefinition documentDefinition = _document.getDocumentDefinition();
        
        Boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();
        
        // A missing control or grouping mapping, or a definition that disallows multiplication,
        // stops initialization with a translated LibraryException.
        if (_control == null || _groupingLevelMapping == null || _groupingParentMapping == null 
                || allowProductMultiplication == false)
        {
            String message = Dictionary.getInstance().translate("a0aa81ed-0adf-460a-a90d-b2e77a233dbc",
                    "Nieprawidłowa definicja listy dla dokumentu z multiplikacją pozycji",
                    ContextType.Error);
            
            throw new LibraryException(message);
        }
        
        // The service may already exist if initializeAvailabilityChceckDocument ran first; in that
        // case it is kept.
        if (_service == null)
        {
            _service = new DocumentWithProductMultiplicationListService(_control, 
                    _groupingLevelMapping, _groupingParentMapping, _detailLevel, _document);
        }
        
        // Lets the WasInspectedFilter column filter slave rows as well as master rows.
        setupWasInspectedColumnFilter();
        
        actualizeColumnEditable("Quantity", "UnitId");
    }

    /**
     * Reads the grouping mappings from the control right after setupControl; afterInitialization
     * and the service both depend on them.
     */
    @Override
    public void afterObjectPropertiesSet()
            throws Exception
    {
        super.afterObjectPropertiesSet();
        
        setupControl();
        
        _groupingLevelMapping = _control.getGroupingLevelMapping();
        _groupingParentMapping = _control.getGroupingParentMapping();
        
        DocumentDefinition documentDefinition = _document.getDocumentDefinition();
        
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();
        DocumentDetailLevel inventoryDetailLevel = _document.getInventoryDetailLevel();
        
        // The invisibility mapping is set only for plain NarrowToState with batch, serial number
        // or product instance inventory detail. NarrowToStateWithAdding does not set it, even
        // though isNarrowToStateForBatch accepts both modes.
        if (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState 
                && (inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch
                    || inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber
                    || inventoryDetailLevel == DocumentDetailLevel.ProductInstance))
        {
            _control.setActionButtonInvisibilityMapping(HideActionButtonDataSourceName);
        }

        // The EditFromRestriction column drives whether the action button is active on every row;
        // afterAction zeroes it on master rows when needed.
        _control.setActionButtonActivityMapping("EditFromRestriction");
    }
    
    /**
     * ActionButtonClick is checked first, so a list containing both it and LongClick is handled as
     * a button click only.
     */
    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
            throws Exception
    {
        super.beforeOnActionsDone(actionTypeIds);

        if (actionTypeIds.contains(ObservableActionType.ActionButtonClick.getValue()))
        {
            // At serial number or product instance detail in the basic view, a line whose quantity
            // is not editable has its pseudo quantity forced to 1. For example, 0, 2 or null all
            // become 1, while an existing 1 is left untouched.
            if (_isBasicDocumentView
                    && (_detailLevel == DocumentDetailLevel.ProductAndSerialNumber || _detailLevel == DocumentDetailLevel.ProductInstance)
                    && _document.canModificationLineQuantityRuleSetValue())
            {
                BasicDocumentLineEx selectedLine = _document.getSelectedLine();

                if (selectedLine.getIsQuantityEditable() == 0)
                {
                    BigDecimal pseudoQuantity = selectedLine.getPseudoQuantity();

                    if (pseudoQuantity == null || pseudoQuantity.compareTo(BigDecimal.ONE) != 0)
                    {
                        selectedLine.setPseudoQuantity(BigDecimal.ONE);
                    }
                }
            }
        }
        else if (actionTypeIds.contains(ObservableActionType.LongClick.getValue()))
        {
            // A long click opens the context menu only when not narrowing to inventory state, and
            // only on a slave row (level not 0). The menu is built the first time it is needed.
            if (!_document.isNarrowToStateForSerialNumberOrProductInstance()
                    && !isNarrowToStateForBatch())
            {
                DataRow selectedRow = getSelectedRow();
                
                if (selectedRow != null)
                {
                    Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);

                    if (levelId.compareTo(0) != 0)
                    {
                        if (_contextMenu == null)
                        {
                            initilaizeContextMenu();
                        }

                        _contextMenu.show();
                    }
                }
            }
        }
    }
    
    /**
     * Fills attribute columns only for rows tied to an inventory entry but not yet to a document
     * line. Each attribute dynamic column whose attribute is assigned to document lines gets the
     * inventory entry's display value.
     */
    public void fillDocumentLineAttributesInDataSourceFromInventory(DataRow row) 
            throws Exception
    {    
        Integer inventoryEntryId = row.getValueAsInt("InventoryEntryId");
        Integer basicDocumentLineId = row.getValueAsInt(BasicDocumentLineIdDataSourceName);
        
        if (inventoryEntryId != null && basicDocumentLineId == null)
        {
            // The cache is keyed only by attribute id, so it must be dropped before each row;
            // otherwise the previous row's inventory entry values would be reused.
            _rowAttributes = null;
            
            Iterator<IColumnInfo> iterator = _control.getColumnIterator();
            
            while (iterator.hasNext())
            {
                IColumnInfo item = iterator.next();
                
                DynamicColumnProperties dynamicColumnProperties = item.getDynamicColumnProperties();
                
                if (dynamicColumnProperties != null 
                        && dynamicColumnProperties.getSourceId() == AttributeEntityId)
                {
                    int attributeId = dynamicColumnProperties.getSourceElementId();
                    
                    if (isAttributeAssignedToLine(attributeId))
                    {
                        AttributeValue attributeValue = getStateAttribute(attributeId, inventoryEntryId);

                        setAttributeValue(row, attributeId, attributeValue);
                    }
                }
            }
        }
    }

    /**
     * Adds the currently selected document line as a new slave row beneath its product's master
     * row, creating that master row first if needed.
     */
    @Override
    protected void addNewLine()
            throws Exception
    {
        IDataSource dataSource = _control.getDataSource();
        
        // Clears the list selection first, so the new rows are not added alongside a stale
        // selection.
        dataSource.clearSelectedItems();

        BasicDocumentLineEx newLine = _document.getSelectedLine();
        
        if (newLine != null)
        {
            Integer productCatalogEntryId = newLine.getProductCatalogEntryId();
            
            DataRow masterRow = _service.findMasterRowInDataSource(productCatalogEntryId);

            // A new master row is coloured by scope, made non-editable, and has its action button
            // hidden while narrowing to inventory state.
            if (masterRow == null)
            {
                masterRow = _service.createMasterRowInDataSource(newLine);
                
                Integer productId = newLine.getProductId();
                
                deteremineScopesColors(masterRow, productId, true);
                
                boolean narrowToStateForSerialNumber = _document.isNarrowToStateForSerialNumberOrProductInstance();
                boolean narrowToStateForBatch = isNarrowToStateForBatch();
                
                masterRow.setValue("IsEditable", 0);
                
                if (narrowToStateForSerialNumber
                        || narrowToStateForBatch)
                {
                    masterRow.setValue(HideActionButtonDataSourceName, 1);
                }
            }
            
            _editingRowCollection.add(masterRow);
            
            // The line is marked as master here, and createSlaveRow immediately sets it back to
            // slave and builds its row. With isHandAdded true, removeDuplicates is skipped.
            newLine.setMasterLine(true);
            
            createSlaveRow(newLine, true);
            
            _control.reloadFilterData();
        }
    }

    /**
     * Wraps the base refresh with _isRefreshing, so inventory entry changes raised during it do
     * not trigger RefreshStaticData.
     */
    @Override
    protected void afterRefresh(EntityData entity)
            throws Exception
    {
        _isRefreshing = true;
        super.afterRefresh(entity);
        _isRefreshing = false;
    }

    /**
     * After the base quantity change, the master row is recomputed from the slave lines unless the
     * document is being cleared.
     */
    @Override
    protected void changeQuantity(DataRow selectedRow)
            throws Exception
    {        
        super.changeQuantity(selectedRow);
        
        if (!_document.isClearing())
        {
            Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
            Integer productCatalogEntryId = selectedRow.getValueAsInt("ProductCatalogEntryId");
            Integer productId = selectedRow.getValueAsInt("ProductId");

            recalculateMasterLineQuantity(productCatalogEntryId, productId, levelId);
        } 
    }
    
    /**
     * Builds the availability list service with the availability column names, the grouping
     * mappings and the current _service. Serial numbers are limited to scanner input only when
     * that parameter is on and the after-scan action is the availability check entry.
     */
    @Override
    protected AvailabilityDocumentProductListService createService()
    {
        return new AvailabilityDocumentProductListWithMultiplicationService(null, _control, 
                _document.getRelatedAvailabilityCheckDocument(), "AvailabilityQuantity",
                "AvailabilityUnit", _groupingLevelMapping, _groupingParentMapping, _service,
                _detailLevel, "AvailabilityInventoryQuantity", 
                _serialNumberOnlyFromScannerParamValue && _afterScanParamValue == CHECK_AVAILABILITY_ENTRY_ID,
                _scannedValueItemIds);
    }
    
    /**
     * Recomputes the master row and text colour before deciding whether the slave row itself can
     * go.
     */
    @Override
    protected void deleteRowForDeletedLine(BasicDocumentLineEx documentLine, DataRow selectedRow)
            throws Exception
    {
        Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
        Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
        Integer productId = documentLine.getProductId();
        
        recalculateMasterLineQuantity(productCatalogEntryId, productId, levelId);
        refreshQuantityTextColor(documentLine, selectedRow);
        
        boolean canBeDeleted = true;
        
        AvailabilityCheckDocument relatedAvailabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
        
        // A row whose product, batch, serial number, instance and inventory entry still match a
        // live availability check line stays in the list. Without a related availability document,
        // the row is always removed.
        if (relatedAvailabilityCheckDocument != null)
        {
            AvailabilityCheckDocumentLine availabilityCheckDocumentLine = 
                relatedAvailabilityCheckDocument.getDocumentLine(productCatalogEntryId, 
                        documentLine.getBatchId(), documentLine.getSerialNumber(), 
                        documentLine.getProductInstanceId(), null, documentLine.getInventoryEntryId());

            if (availabilityCheckDocumentLine != null && !availabilityCheckDocumentLine.isDeleted())
            {
                canBeDeleted = false;
            }
            else
            {
                canBeDeleted = true;
            }
        }
        
        // The batch or serial number is made available again whether or not the row is removed.
        restoreBatchIdOrSerialNumber(documentLine, productCatalogEntryId);
        
        if (canBeDeleted)
        {
            DataRowCollection dataRowCollection = getDataRowCollection();

            boolean deleted = dataRowCollection.remove(selectedRow);
            
            _editingRowCollection.remove(selectedRow);
            
            // Only after a real removal is the master's selected-position filter value refreshed
            // and the adapter redrawn.
            if (deleted)
            {
                DataRow masterRow = _service.findMasterRowInDataSource(productCatalogEntryId);
                
                refreshSeletedPositionFilterColumnValue(masterRow);
                
                _control.refreshAdapter();
            }
        }
    }

    /**
     * Flags every row of a product whose master quantity exceeds its inventory quantity. The
     * method depends on each master row (LevelId 0) coming before its slaves in the table.
     */
    @Override
    protected void fillIncorrectInventoryFlag(DataTable dataTable, int incorrectInventoryIndex)
            throws Exception
    {
        Map<Integer, Boolean> productCatalogEntryIds = new LinkedHashMap<Integer, Boolean>();

        for (DataRow row : dataTable.getRows())
        {
            // Both the catalog entry and LevelId are unboxed by the casts, so a null in either
            // column throws.
            int productCatalogEntryId = (int)row.getValueAsInt("ProductCatalogEntryId");
            int levelId = (int)row.getValueAsInt("LevelId");
            
            if (levelId == 0)
            {
                BigDecimal quantityInInventory = row.getValueAsReal("InventoryQuantity");
                BigDecimal quantity = row.getValueAsReal("Quantity");
                
                // A null quantity or null inventory quantity counts as correct. For example,
                // quantity 5 against inventory 3 gives false, and quantity 3 against inventory 3
                // gives true.
                Boolean isQuantityCorrect = quantityInInventory == null || quantity == null
                        || quantity.compareTo(quantityInInventory) <= 0;
                
                productCatalogEntryIds.put(productCatalogEntryId, isQuantityCorrect);
            }
            
            // Slave rows reuse the verdict stored by their master. A slave that appears before any
            // master of its product finds no entry and gets 0.
            Boolean correct = productCatalogEntryIds.get(productCatalogEntryId);
            
            if (correct != null && !correct)
            {
                row.setValue(incorrectInventoryIndex, 1);
            }
            else
            {
                row.setValue(incorrectInventoryIndex, 0);
            }
        }
    }
    
    /**
     * Scans every row for the level 1 row whose catalog entry and detail id match the line, and
     * returns the first match, or null if there is none or no row collection.
     */
    @Override
    protected DataRow findRowForDocumentLine(BasicDocumentLine documentLine)
            throws NumberFormatException
    {
        Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
        
        DataRow result = null;
        
        DataRowCollection collection = getDataRowCollection();

        if (collection != null)
        {
            int productCatalogEntryIdColumnIndex = collection.getColumnIndex("ProductCatalogEntryId");
            int groupingLevelColumnIndex = collection.getColumnIndex(_groupingLevelMapping);
            int basicDocumentLineIdColumnIndex = collection.getColumnIndex(BasicDocumentLineIdDataSourceName);
            int batchIdColumnIndex = collection.getColumnIndex(BatchIdDataSourceName);
            int serialNumberColumnIndex = collection.getColumnIndex("SerialNumber");
            int productInstanceIdColumnIndex = collection.getColumnIndex("ProductInstanceId");

            Iterator<DataRow> iterator = collection.fullIterator();

            while (iterator.hasNext() && result == null)
            {
                DataRow dataRow = iterator.next();

                Integer value = dataRow.getValueAsInt(productCatalogEntryIdColumnIndex);
                Integer levelId = dataRow.getValueAsInt(groupingLevelColumnIndex);
                
                boolean isDetailIdValid;
                
                // The detail level decides which identifier must match: document line id, batch,
                // serial number or product instance. Any other level matches on catalog entry
                // alone, and a null value in the row never matches.
                switch (_detailLevel)
                {
                    case Product:
                    {
                        Integer basicDocumentLineId = documentLine.getBasicDocumentLineId();
                        
                        Integer dataSourceBasicDocumentLineId = dataRow.getValueAsInt(basicDocumentLineIdColumnIndex);
                        
                        isDetailIdValid = dataSourceBasicDocumentLineId != null 
                                && dataSourceBasicDocumentLineId.equals(basicDocumentLineId) ? true : false;
                    }
                    break;
                    
                    case ProductAndBatch:
                    {
                        Integer batchId = documentLine.getBatchId();
                        
                        Integer dataSourceBatchId = dataRow.getValueAsInt(batchIdColumnIndex);
                        
                        isDetailIdValid = dataSourceBatchId != null 
                                && dataSourceBatchId.equals(batchId) ? true : false;
                    }
                    break;
                    
                    case ProductAndSerialNumber:
                    {
                        String serialNumber = documentLine.getSerialNumber();
                        
                        String dataSerialNumber = dataRow.getValueAsString(serialNumberColumnIndex);
                        
                        isDetailIdValid = dataSerialNumber != null 
                                && dataSerialNumber.equals(serialNumber) ? true : false;
                    }
                    break;
                    
                    case ProductInstance:
                    {
                        Integer productInstanceId = documentLine.getProductInstanceId();
                        
                        Integer dataProductInstanceId = dataRow.getValueAsInt(productInstanceIdColumnIndex);
                        
                        isDetailIdValid = dataProductInstanceId != null 
                                && dataProductInstanceId.equals(productInstanceId) ? true : false;
                    }
                    break;
                    
                    default:
                        isDetailIdValid = true;
                }
                
                if (isDetailIdValid && value != null && value.equals(productCatalogEntryId)
                        && levelId.equals(1))
                {
                    result = dataRow;
                }
            }
        }
        
        return result;
    }

    @Override
    protected int getQuickProductUnitChangeComponentId()
    {
        return QuickProductUnitChangeComponentId;
    }
    
    /**
     * Returns the first selected item, or null when nothing is selected.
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
     * Outside a refresh, an inventory entry change makes the component refresh its static data.
     */
    @Override
    protected void handleInventoryEntryChange()
            throws Exception
    {
        if (!_isRefreshing)
        {
            List<Integer> list = new ArrayList<Integer>();
            
            list.add(ObservableActionType.RefreshStaticData.getValue());
            
            _component.onActionsDone(list);
        }
    }

    /**
     * The scanned code is stored on the document first. A QR code goes to handleQrCodeNotFound;
     * any other code at serial number detail clicks the add-outside-inventory button and returns
     * false. All remaining cases return true.
     */
    @Override
    protected boolean handleScannedCodeNotFound(ScannedCodeSearchResult codeSearchResult)
            throws Exception
    {
        boolean result = true;
        
        ScannedCode code = codeSearchResult.getScannedCode();
        
        _document.setCurrentlyScannedBarCode(code);
        
        if (code.isQrCode())
        {
            result = handleQrCodeNotFound(codeSearchResult);
        }
        else if (_detailLevel == DocumentDetailLevel.ProductAndSerialNumber)
        {
            result = false;
            
            invokeAddOutsideInventoryAction();
        }
        
        return result;
    }
    
    /**
     * Reads every identifier from the first selected row and routes it by presentation mode. In
     * one-list mode, both the basic view handler and the availability service get it; otherwise,
     * only one of them does.
     */
    @Override
    protected void handleSelectedProduct(boolean connectQuickCombo)
            throws Exception
    {
        List<DataRow> selectedRows = _control.getSelectedItems();

        if (selectedRows != null && !selectedRows.isEmpty())
        {
            boolean isProductInstance =  _detailLevel == DocumentDetailLevel.ProductInstance;
            
            DataRow selectedRow = selectedRows.get(0);

            Integer result = selectedRow.getValueAsInt("ProductCatalogEntryId");
            
            if (result != null)
            {
                Integer productCatalogEntryId = result;

                Integer value = selectedRow.getValueAsInt("ProductId");
                // A missing product id becomes 0; the other identifiers are passed on as they are,
                // nulls included.
                int productId = value == null ? 0 : value.intValue();
                Integer batchId = selectedRow.getValueAsInt(BatchIdDataSourceName);
                String serialNumber = selectedRow.getValueAsString("SerialNumber");
                Integer productInstanceId = selectedRow.getValueAsInt(ProductInstanceDataSourceName);
                Integer basicDocumentLineId = selectedRow.getValueAsInt(BasicDocumentLineIdDataSourceName);
                Integer inventoryEntryId = selectedRow.getValueAsInt("InventoryEntryId");

                // The quick unit-change combo is never connected at product instance detail. In
                // availability-only mode, the service's handleProduct overload without the combo
                // flag is used.
                if (_oneListPresentation)
                {
                    handleSelectedProductInBasicDocumentView(selectedRow, productCatalogEntryId, productId, batchId, 
                            serialNumber, productInstanceId, basicDocumentLineId, inventoryEntryId, 
                            connectQuickCombo && !isProductInstance);
                    
                    getAvailabilityDocumentService().handleProduct(selectedRow, productCatalogEntryId, 
                            batchId, serialNumber, productInstanceId,
                            basicDocumentLineId, inventoryEntryId, connectQuickCombo && !isProductInstance);
                }
                else if (_isBasicDocumentView)
                {
                    handleSelectedProductInBasicDocumentView(selectedRow, productCatalogEntryId, productId, batchId, 
                            serialNumber, productInstanceId, basicDocumentLineId, inventoryEntryId, 
                            connectQuickCombo && !isProductInstance);
                }
                else
                {
                    getAvailabilityDocumentService().handleProduct(selectedRow, productCatalogEntryId, 
                            batchId, serialNumber, productInstanceId, basicDocumentLineId, inventoryEntryId);
                }
            }
        }
    }
    
    /**
     * Finds or creates the document line for the selected row, sets its display and editability
     * flags, and reconnects the quick unit combo.
     */
    protected void handleSelectedProductInBasicDocumentView(DataRow selectedRow, Integer productCatalogEntryId, 
            Integer productId, Integer batchId, String serialNumber, Integer productInstanceId, Integer basicDocumentLineId, 
            Integer inventoryEntryId, boolean connectQuickCombo)
            throws Exception
    { 
        // The combo is detached from the previous line before the selection moves to another line.
        if (connectQuickCombo)
        {
            disconnectQuickUnitChangeComboWithSelectedLine();
        }
        
        Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
        
        BasicDocumentLine documentLine = _document.getDocumentLine(productCatalogEntryId, productId, batchId, 
                serialNumber, productInstanceId, basicDocumentLineId, inventoryEntryId);
        
        boolean isProductAndSerialNumber = _detailLevel == DocumentDetailLevel.ProductAndSerialNumber;
        boolean isProductInstance = _detailLevel == DocumentDetailLevel.ProductInstance;
        int showAvailabilityButton = _oneListPresentation ? 1 : 0;
        
        // A new line is created as a master line when the row is level 0. An existing line is
        // revived, by clearing its deleted flag, and made the selected line.
        if (documentLine == null)
        {
            boolean isMasterLine = levelId.equals(0);
            Integer unitId = selectedRow.getValueAsInt("UnitId");
            
            documentLine = _document.createNewDocumentLine(productCatalogEntryId, 
                    productId, batchId, serialNumber, productInstanceId, basicDocumentLineId, unitId,
                    _oneListPresentation, isMasterLine, isProductAndSerialNumber || isProductInstance, 
                    inventoryEntryId);
        }
        else
        {
            documentLine.setIsDeleted(false);
            
            _document.setSelectedLine(documentLine);
        }
        
        String instanceExternalNumber = selectedRow.getValueAsString("InstanceExternalNumber");
        
        documentLine.setInstanceExternalNumber(instanceExternalNumber);
        documentLine.setUIShowAvailabilityButton(showAvailabilityButton);

        // This is the same editability rule as in afterAction, but without the slave-row
        // condition. For example, a master row at Product detail gets quantity editable 1 here,
        // while its list row gets IsEditable 0.
        boolean isEditable = _document.isNarrowToStateForSerialNumberOrProductInstance()
                || _detailLevel == DocumentDetailLevel.ProductAndBatch 
                || _detailLevel == DocumentDetailLevel.Product ? true : false;
        
        documentLine.setIsQuantityEditable(isEditable ? 1 : 0);
        
        Integer value = selectedRow.getValueAsInt("EditFromRestriction");
        
        // A missing EditFromRestriction value counts as 0.
        documentLine.setIsEditFromRestriction(value == null ? 0 : value);
        
        if (connectQuickCombo && !isProductInstance)
        {
            BasicDocumentLineEx selectedLine = _document.getSelectedLine();

            if (selectedLine != null && selectedLine.getBasicLine() != null)
            {
                boolean isMasterLine = selectedLine.isMasterLine();
                boolean isGiftBenefit = selectedLine.getSalesPromotionGiftBenefitId() != null;
                
                // The second argument is true for master lines, serial number detail, and lines
                // tied to a sales promotion gift benefit.
                connectQuickUnitChangeComboWithSelectedLine(selectedLine, isMasterLine 
                        || isProductAndSerialNumber || isGiftBenefit);
            }
        }
    }
    
    /**
     * Makes sure _service exists before the base class initializes the availability check
     * document.
     */
    @Override
    protected void initializeAvailabilityChceckDocument()
    {
        if (_service == null)
        {
            _service = new DocumentWithProductMultiplicationListService(_control, 
                _groupingLevelMapping, _groupingParentMapping, _detailLevel, _document);
        }
        
        super.initializeAvailabilityChceckDocument();
    }

    /**
     * True when inventory detail is ProductAndBatch and the narrowing mode is NarrowToState or
     * NarrowToStateWithAdding.
     */
    protected boolean isNarrowToStateForBatch()
    {
        DocumentDetailLevel inventoryDetailLevel = _document.getInventoryDetailLevel();
        
        DocumentDefinition documentDefinition = _document.getDocumentDefinition();
        
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();
        
        return inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch 
                && (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState
                    || inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding);
    } 
    
    /**
     * Master rows, and inventories kept at batch, serial number or product instance detail, use
     * the base colouring. Slave rows otherwise colour the master row, comparing its quantity with
     * InventoryQuantity, but only when the document controls inventory quantity.
     */
    @Override
    protected void refreshQuantityTextColor(BasicDocumentLineEx documentLine, DataRow selectedRow)
            throws Exception
    {
        Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
        
        DocumentDetailLevel inventoryDetailLevel = _document.getInventoryDetailLevel();
        
        boolean isInventoryMultpiplicationEnabled = inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch 
                || inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber
                || inventoryDetailLevel == DocumentDetailLevel.ProductInstance;

        boolean isMasterLine = levelId.equals(0);
        
        if (isMasterLine || isInventoryMultpiplicationEnabled)
        {
            super.refreshQuantityTextColor(documentLine, selectedRow);
        }
        else if (_document.shouldControlQuantityInInventory())
        {
            Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
            
            DataRow masterRow = _service.findMasterRowInDataSource(productCatalogEntryId);

            if (masterRow != null)
            {
                BigDecimal quantity = getQuantityFromRow(masterRow);
                
                BigDecimal inventoryQuantity = masterRow.getValueAsReal("InventoryQuantity");
                
                changeQuantityTextColor(masterRow, quantity, inventoryQuantity);
            }
        }
    }
 
    /**
     * Syncs the selected document line back into the list. A master line gains a new slave row; a
     * slave line's row is updated or removed.
     */
    @Override
    protected void rewriteValues()
            throws Exception
    {
        boolean isNarrow = false;
        
        BasicDocumentLineEx documentLine = _document.getSelectedLine();
        
        if (documentLine.isMasterLine())
        {   
            if (!_document.isClearing())
            {
                // While clearing, no slave rows are created for master lines.
                createSlaveRow(documentLine, false);
            }
        }
        else
        {
            DataRow selectedRow = null;
            
            // During clearing, the row is found from the line's own identifiers, because the list
            // selection need not point at that line.
            if (_document.isClearing())
            {
                selectedRow = findRowForDocumentLine(documentLine);
            }
            else
            {
                selectedRow = getSelectedRow();
            }
            
            if (selectedRow != null)
            {
                // Without narrowing to inventory state, the row is removed when the line is
                // deleted outside clearing, or when clearing leaves a null or zero quantity. For
                // example, clearing a line with quantity 0 removes its row, but while narrowing
                // the row stays and is refreshed.
                isNarrow = _document.isNarrowToStateForSerialNumberOrProductInstance()
                        || isNarrowToStateForBatch() ? true : false;
                
                BigDecimal quantity = documentLine.getQuantity();
                
                if (!isNarrow
                    && (documentLine.isDeleted() && !_document.isClearing()   
                        || (_document.isClearing() 
                                && (quantity == null || quantity.compareTo(BigDecimal.ZERO) == 0))))
                {    
                    deleteRowForDeletedLine(documentLine, selectedRow);
                }
                else
                {
                    // Line attributes are written into the row before the base class rewrites the
                    // remaining values.
                    _service.refreshDocumentLineAttributesInDataSource(selectedRow, documentLine);
                    
                    super.rewriteValues();
                }
            }
        }
    }

    /**
     * After the base write, the master row is recomputed, except during clearing without
     * narrowing. A level 0 row makes recalculateMasterLineQuantity do nothing.
     */
    @Override
    protected void setQuantityInDataSourceRow(DataRow row, BigDecimal quantity)
            throws Exception
    {       
        super.setQuantityInDataSourceRow(row, quantity);
        
        Integer levelId = row.getValueAsInt(_groupingLevelMapping);
        Integer productCatalogEntryId = row.getValueAsInt("ProductCatalogEntryId");
        Integer productId = row.getValueAsInt("ProductId");
        
        boolean isNarrow = _document.isNarrowToStateForSerialNumberOrProductInstance()
                || isNarrowToStateForBatch() ? true : false;
        
        if (!_document.isClearing() || isNarrow)
        {
            recalculateMasterLineQuantity(productCatalogEntryId, productId, levelId);
        }
    }

    @Override
    protected void setupColumnVisibility(boolean isBasicDocumentView)
    {
        super.setupColumnVisibility(isBasicDocumentView);
        
        // At serial number or product instance detail, the availability unit and quantity columns
        // are shown whatever the base class decided.
        if (_detailLevel == DocumentDetailLevel.ProductAndSerialNumber 
                || _detailLevel == DocumentDetailLevel.ProductInstance)
        {
            _control.setColumnVisibility("AvailabilityUnit", true);
            _control.setColumnVisibility("AvailabilityQuantity", true);
        }
    }

    /**
     * Rebuilds the document's line list in place, keeping only lines whose product still has a
     * master row. Each kept line gets a slave row and its master is recomputed. Returns true if
     * any line was dropped.
     */
    @Override
    protected boolean synchronizeDerivedDocumentWithDataSource()
            throws Exception
    {
        boolean linesDeleted = false;
        
        // A copy is iterated because the live list is cleared and refilled in the loop.
        List<BasicDocumentLine> lines = new ArrayList<BasicDocumentLine>(_document.getLines());
        
        _document.getLines().clear();
        
        for (BasicDocumentLine basicDocumentLine : lines)
        {
            DataRow masterRow = _service.findMasterRowInDataSource(basicDocumentLine.getProductCatalogEntryId());
            
            if (masterRow == null)
            {
                linesDeleted = true;
                
                continue;
            }
            else
            {
                _document.getLines().add(basicDocumentLine);
            }
            
            _service.createRowInDataSourceForProductMultiplication(basicDocumentLine, masterRow);
            
            // Level 1 is passed only so that the master recalculation is not skipped, since any
            // non-zero level runs it.
            recalculateMasterLineQuantity(basicDocumentLine.getProductCatalogEntryId(),
                    basicDocumentLine.getProductId(), 1);
        }
        
        // Document totals are recomputed once, after all lines are re-added.
        _document.calculateValues();
        
        return linesDeleted;
    }
    
    /**
     * Adding products outside the inventory is allowed only in NarrowToStateWithAdding mode.
     */
    private boolean canAddProductOutsideInventory()
    {
        DocumentDefinition documentDefinition = _document.getDocumentDefinition();
        
        InventoryNarrowingMode narrowingMode = documentDefinition.getInventoryNarrowingMode();
        
        return narrowingMode.equals(InventoryNarrowingMode.NarrowToStateWithAdding);
    }
    
    /**
     * Turns a document line into a slave row under its product's master row and returns that row.
     * The master row must already exist, because both its EditDate and its item id are used below.
     */
    private DataRow createSlaveRow(BasicDocumentLineEx documentLine, boolean isHandAdded)
            throws Exception
    {
        // For lines not added by hand, matching slave lines are removed first. This runs while the
        // line is still flagged as master, so it cannot match itself.
        if (!isHandAdded)
        {
            removeDuplicates(documentLine);
        }
        
        AvailabilityCheckDocument relatedAvailabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
        
        // In one-list mode, the selected availability line receives the same batch, serial,
        // instance and inventory identifiers. It is marked as slave and persisted, so both
        // documents describe the same detail.
        if (_oneListPresentation && relatedAvailabilityCheckDocument != null)
        {
            AvailabilityCheckDocumentLineEx selectedLine = relatedAvailabilityCheckDocument.getSelectedLine();
            
            selectedLine.setBatchId(documentLine.getBatchId());
            selectedLine.setBatchNumber(documentLine.getBatchNumber());
            selectedLine.setSerialNumber(documentLine.getSerialNumber());
            selectedLine.setProductInstanceId(documentLine.getProductInstanceId());
            selectedLine.setInstanceExternalNumber(documentLine.getInstanceExternalNumber());
            selectedLine.setInventoryEntryId(documentLine.getInventoryEntryId());
            
            selectedLine.setMasterLine(false);
            
            selectedLine.persistBaseEntityValues();
        }
        
        documentLine.setMasterLine(false);
        
        Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
        
        DataRow sourceRow = _service.findMasterRowInDataSource(productCatalogEntryId);

        // The master's was-inspected state is refreshed before the slave row is added.
        refreshWasInspected(sourceRow);
        
        // The row is created with rewriting off, so filling it does not write back into entity
        // values.
        disableRewriteEntityValues();
        
        DataRow newRow = _service.createRowInDataSourceForProductMultiplication(documentLine, sourceRow);
        
        enableRewriteEntityValues();
        
        BigDecimal quantity = documentLine.getQuantity();
        
        newRow.setValue("Quantity", quantity);
        
        BigDecimal price = documentLine.getPrice();
        
        newRow.setValue("Price", price);
        
        Date editDate = documentLine.getEditDate();
        newRow.setValue("EditDate", editDate != null ? editDate.toString() : null);
        // The master row also takes the slave's edit date, so both show the latest edit.
        sourceRow.setValue("EditDate", editDate != null ? editDate.toString() : null);
        
        if (_oneListPresentation)
        {
            // The availability service handles the new row with its own rewriting off, and
            // rewriting is turned back on after its values are copied in.
            _availabilityDocumentProductListService.setRewriteEntityValuesEnabled(false);
            
            Integer batchId = newRow.getValueAsInt(BatchIdDataSourceName);
            String serialNumber = newRow.getValueAsString("SerialNumber");
            Integer productInstanceId = newRow.getValueAsInt(ProductInstanceDataSourceName);
            Integer availabilityCheckDocumentLineId = newRow.getValueAsInt("AvailabilityCheckDocumentLineId");
            Integer inventoryEntryId = newRow.getValueAsInt("InventoryEntryId");
            
            ((AvailabilityDocumentProductListWithMultiplicationService)_availabilityDocumentProductListService)
                .handleProduct(newRow, productCatalogEntryId, batchId, serialNumber, 
                        productInstanceId, availabilityCheckDocumentLineId, inventoryEntryId);
            
            _availabilityDocumentProductListService.rewriteValues(newRow);
            
            _availabilityDocumentProductListService.setRewriteEntityValuesEnabled(true);
        }

        boolean narrowToStateForSerialNumber = _document.isNarrowToStateForSerialNumberOrProductInstance();
        boolean narrowToStateForBatch = isNarrowToStateForBatch();
        
        // This uses the same editability rule as afterAction for slave rows.
        boolean isEditable = narrowToStateForSerialNumber 
                || _detailLevel == DocumentDetailLevel.ProductAndBatch 
                || _detailLevel == DocumentDetailLevel.Product ? true : false;
        
        newRow.setValue("IsEditable", isEditable ? 1 : 0);
        
        if (narrowToStateForSerialNumber
                || narrowToStateForBatch)
        {
            newRow.setValue(HideActionButtonDataSourceName, 0);
        }
        
        // Scope colours are set only on rows added by hand; other paths leave them to the service.
        if (isHandAdded)
        {
            Integer productId = documentLine.getProductId();
            
            deteremineScopesColors(newRow, productId, false);
        }
        
        _editingRowCollection.add(newRow);
        
        _control.reloadFilterData();
        
        _control.refreshAdapter();
        
        // The list scrolls to the master row, not to the new slave row.
        int itemId = sourceRow.getItemId();
        
        _control.scrollToItemId(itemId);
        
        Integer batchId = documentLine.getBatchId();
        String serialNumber = documentLine.getSerialNumber();
        
        // The new row's batch, or otherwise its serial number, is excluded for the product. This
        // matches what afterAction does on refresh.
        if (_document.isProductAndBatch() && batchId != null)
        {
            _document.excludeBatchIdForProduct(productCatalogEntryId, batchId);
        }
        else if (_document.isProductAndSerialNumber() && serialNumber != null)
        {
            _document.excludeSerialNumberForProduct(productCatalogEntryId, serialNumber);
        }
        
        return newRow;
    }
    
    /**
     * Asks the attribute repository for the attributes assigned to document lines of this document
     * definition.
     */
    private List<Integer> findLineAssignedAttributes()
            throws Exception
    {
        if (_attributeRepository == null)
        {
            _attributeRepository = 
                    (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
        }
        
        List<Integer> result = 
                _attributeRepository.getAssignedAttributes(EntityType.AttributesForDocumentLineEntityId.getValue(), 
                        _document.getDocumentDefinitionId());
        
        return result;
    }

    private AvailabilityDocumentProductListWithMultiplicationService getAvailabilityDocumentService()
    {
        return (AvailabilityDocumentProductListWithMultiplicationService)_availabilityDocumentProductListService;
    }
    
    /**
     * Returns the inventory-state value of one attribute, or null if it has none. The map is
     * loaded for the first inventory entry id passed after a reset, and later calls read from it
     * whatever entry id they pass.
     */
    private AttributeValue getStateAttribute(Integer attributeId, Integer inventoryEntryId)
            throws Exception
    {
        if (_attributeRepository == null)
        {
            _attributeRepository = 
                    (AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
        }
        
        if (_rowAttributes == null)
        {
            _rowAttributes = _attributeRepository.findList(null, 
                    EntityType.AttributesForInventoryState.getValue(), 
                    _document.getInventoryTypeId(),
                    EntityType.InventoryEntry.getValue(),
                    inventoryEntryId,
                    false);
        }
        
        AttributeValue result = _rowAttributes.get(attributeId);
        
        return result;
    }

    /**
     * Returns false when the scan was handled. If adding outside inventory is allowed, the
     * ProductId tag is resolved to a catalog entry and the add button is clicked. Otherwise, in
     * increment-after-scan mode, the first partial match is selected and its quantity incremented.
     */
    private boolean handleQrCodeNotFound(ScannedCodeSearchResult searchResult)
            throws Exception
    {
        boolean notify = true;
        
        ScannedCode scannedCode = searchResult.getScannedCode();
        
        if (canAddProductOutsideInventory())
        {
            String productIdText = scannedCode.getValueForTag("ProductId");
            
            if (productIdText != null && !productIdText.isEmpty())
            {
                // The ProductId tag must be numeric; otherwise Integer.parseInt throws
                // NumberFormatException.
                Integer productId = Integer.parseInt(productIdText);
                
                Integer productCatalogId = _document.getProductCatalogId();
                Integer documentDefinitionId = _document.getDocumentDefinitionId();
                
                Integer productCatalogEntryId = 
                        _productCatalogEntryRepository.getProductCatalogEntryIdForDocumentDefinition(
                                productId, productCatalogId, documentDefinitionId);
                
                if (productCatalogEntryId != null)
                {
                    // This is a one-shot callback: the next empty line created gets the scanned
                    // product and catalog entry, then the callback unregisters itself from the
                    // document.
                    _document.setOnCreateEmptyLine(new OnCreateEmptyLine()
                    {   
                        @Override
                        public void onCreate(DocumentLine line)
                                throws Exception
                        {
                            BasicDocumentLine documentLine = (BasicDocumentLine)line;
                            
                            documentLine.setProductId(productId);
                            documentLine.setProductCatalogEntryId(productCatalogEntryId);
                            
                            documentLine.getBasicDocument().setOnCreateEmptyLine(null);
                        }
                    });
                    
                    invokeAddOutsideInventoryAction();
                    
                    notify = false;
                }
            }
        }
        else if (isIncrementingAfterScanning())
        {
            // The first row that matched on the ProductId tag is selected and handled like a tap
            // on its action button. The scanned serial number then goes onto the resulting line.
            List<DataRow> partialResults = searchResult.getPartialResultsForTag("ProductId");
            
            if (partialResults != null && !partialResults.isEmpty())
            {
                DataRow row = partialResults.get(0);
                
                Integer itemId = row.getItemId();
                
                _control.getDataSource().setSelectedItemId(itemId);
                
                handleSelectedProduct();
                
                notifyActionButtonClick();
                
                String serialNumber = scannedCode.getSerialNumber();
                
                BasicDocumentLine selectedLine = _document.getSelectedLine();
                
                selectedLine.setSerialNumber(serialNumber);
                
                notify = false;
            }
        }
        
        return notify;
    }
    
    /**
     * Simulates a Click on the add-outside-inventory button, but only if the container holds it
     * and the quantity rule allows setting values.
     */
    private void invokeAddOutsideInventoryAction()
            throws Exception
    {   
        IComponent addOutsideInventoryButton = getComponent().getContainer().getOriginalComponent(
                AddOutsideInventoryButtonIdentifier);
        
        if (addOutsideInventoryButton != null
                && _document.canModificationLineQuantityRuleSetValue())
        {
            List<Integer> actionTypeIds = new ArrayList<Integer>();
                   
            actionTypeIds.add(ObservableActionType.Click.getValue());
            
            addOutsideInventoryButton.onActionsDone(actionTypeIds);
        }
    }

    /**
     * Loads the assigned attribute list on first use. contains boxes the int, so it compares
     * values, not list positions.
     */
    private boolean isAttributeAssignedToLine(int attributeId)
            throws Exception
    {
        if (_lineAssignedAttributes == null)
        {
            _lineAssignedAttributes = findLineAssignedAttributes();
        }
        
        boolean result = _lineAssignedAttributes.contains(attributeId);
        
        return result;
    }
    
    private boolean isIncrementingAfterScanning()
    {
        // True only when the after-scan parameter equals the increase-amount entry.
        return _afterScanParamValue != null && _afterScanParamValue.equals(INCREASE_AMOUNT_ENTRY_ID);
    }

    /**
     * Raises ActionButtonClick on the component, as a tap on the action button would.
     */
    private void notifyActionButtonClick()
            throws Exception
    {
        List<Integer> list = new ArrayList<Integer>();
       
        list.add(ObservableActionType.ActionButtonClick.getValue());
        
        _component.onActionsDone(list);
    }
    
    /**
     * Runs when the error-validator column of a row changes, and is skipped while validation is
     * initializing. The master row gets 1 if any slave of the same product has 1, and 0 otherwise;
     * for example, slaves 0, 1, 0 give 1. It also takes the changed slave's edit date.
     */
    private void recalculateMasterLine(DataRow changedRow)
            throws Exception
    {
        // While validation is initializing, no master row is touched.
        if (!_document.getDocumentValidationManager().isInitializeInProgress())
        {   
            if (changedRow != null)
            {
                Integer levelId = changedRow.getValueAsInt(_groupingLevelMapping);

                // Master row changes are ignored; only slave changes are folded into the master.
                if (!levelId.equals(0))
                {
                    Integer productCatalogEntryId = changedRow.getValueAsInt("ProductCatalogEntryId");

                    String editDate = changedRow.getValueAsString("EditDate");

                    DataRowCollection dataRowCollection = _control.getDataSource().getDataRowCollection();

                    Iterator<DataRow> iterator = dataRowCollection.iterator();

                    DataRow masterRow = null;
                    Integer wrongPositionValue;
                    boolean wrongPosition = false;

                    int productCatalogEntryIdColumnIndex = 
                            dataRowCollection.getColumnIndex("ProductCatalogEntryId");
                    int groupingLevelColumnIndex = dataRowCollection.getColumnIndex(_groupingLevelMapping);
                    int editDateColumnIndex = dataRowCollection.getColumnIndex("EditDate");
                    int errorValidatorFilterNameColumnIndex =  dataRowCollection.getColumnIndex(_document.getErrorValidatorFilterName());

                    while (iterator.hasNext())
                    {
                        DataRow row = iterator.next();

                        Integer rowProductCatalogEntryId = row.getValueAsInt(productCatalogEntryIdColumnIndex);

                        if (productCatalogEntryId != null && productCatalogEntryId.equals(rowProductCatalogEntryId))
                        {
                            Integer valueAsInt = row.getValueAsInt(groupingLevelColumnIndex);

                            if (valueAsInt != null)
                            {
                                // The master row found last in the iteration is the one that gets
                                // updated.
                                if (valueAsInt.equals(0))
                                {
                                    masterRow = row;
                                }
                                else
                                {
                                    wrongPositionValue = row.getValueAsInt(errorValidatorFilterNameColumnIndex);

                                    if (wrongPositionValue != null && wrongPositionValue.equals(1))
                                    {
                                        wrongPosition = true;
                                    }
                                }
                            }
                        }
                    }

                    if (masterRow != null)
                    {
                        masterRow.setValue(errorValidatorFilterNameColumnIndex, wrongPosition ? 1 : 0);
                        masterRow.setValue(editDateColumnIndex, editDate);
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds the master line and master row of one product from its live slave lines. Nothing
     * happens for level 0, so only slave changes trigger it.
     */
    private void recalculateMasterLineQuantity(Integer productCatalogEntryId, Integer productId, Integer levelId)
            throws Exception
    {
        if (levelId.compareTo(0) != 0)
        {
            boolean isProductAndSerialNumber = _detailLevel == DocumentDetailLevel.ProductAndSerialNumber;
            
            BasicDocumentLine masterItem = null;
            // The master pseudo quantity is the sum of its slaves' pseudo quantities, ignoring
            // nulls. For example, slaves 2, null and 3 give 5.
            BigDecimal pseudoQuantityForMaster = BigDecimal.ZERO;
            BigDecimal priceForMaster = null;
            
            List<BasicDocumentLine> lines = _document.getLines();
            
            for (BasicDocumentLine item : lines)
            {
                Integer itemProductCatalogEntryId = item.getProductCatalogEntryId();
                
                if (productCatalogEntryId.equals(itemProductCatalogEntryId) && !item.isDeleted()
                        && item.getState() != EntityState.Deleted)
                {
                    if (item.isMasterLine())
                    {
                        if (!item.isDeleted())
                        {
                            masterItem = item;
                        }
                    }
                    else
                    {
                        BigDecimal pseudoQuantity = item.getPseudoQuantity();
                        
                        if (pseudoQuantity != null)
                        {
                            pseudoQuantityForMaster = pseudoQuantityForMaster.add(pseudoQuantity);
                        }
                        
                        BigDecimal price = item.getPrice();
                        
                        // The master price is the sum, not the average, of slave prices with
                        // positive pseudo quantity. For example, prices 10 and 12 with quantities
                        // 1 and 3 give 22, and a price with quantity 0 is left out.
                        if (price != null && pseudoQuantity != null 
                                && pseudoQuantity.compareTo(BigDecimal.ZERO) > 0)
                        {
                            if (priceForMaster == null)
                            {
                                priceForMaster = BigDecimal.ZERO;
                            }

                            priceForMaster = priceForMaster.add(price);
                        }
                    }
                }
            }
            
            AvailabilityCheckDocumentLine masterAvailabilityItem = null;
            BigDecimal availabilityPseudoQuantityForMaster = null;
            Boolean availabilityStateForMaster = null;
            
            AvailabilityCheckDocument relatedAvailabilityCheckDocument = _document.getRelatedAvailabilityCheckDocument();
            
            // Availability quantities are summed the same way. The availability flag is the OR of
            // the slaves' non-null flags, and stays null if no slave reports one.
            if (relatedAvailabilityCheckDocument != null)
            {
                availabilityPseudoQuantityForMaster = BigDecimal.ZERO;
                
                List<AvailabilityCheckDocumentLine> availabilityLines = relatedAvailabilityCheckDocument.getLines();
            
                for (AvailabilityCheckDocumentLine item : availabilityLines)
                {
                    Integer itemProductCatalogEntryId = item.getProductCatalogEntryId();

                    if (productCatalogEntryId.equals(itemProductCatalogEntryId) && !item.isDeleted())
                    {
                        if (item.isMasterLine())
                        {
                            masterAvailabilityItem = item;
                        }
                        else
                        {
                            BigDecimal pseudoQuantity = item.getPseudoQuantity();

                            if (pseudoQuantity != null)
                            {
                                availabilityPseudoQuantityForMaster = availabilityPseudoQuantityForMaster.add(pseudoQuantity);
                            }

                            Boolean availability = item.getAvailability();

                            if (availability != null)
                            {
                                if (availabilityStateForMaster == null)
                                {
                                    availabilityStateForMaster = availability;
                                }
                                else
                                {
                                    availabilityStateForMaster |= availability;
                                }
                            }
                        }
                    }
                }
            }
            
            // A missing master document line is created as a master line with no detail
            // identifiers; the same is done for the availability document.
            if (masterItem == null)
            {
                masterItem = _document.createNewDocumentLine(productCatalogEntryId, productId, 
                        null, null, null, null, null, _oneListPresentation, true, isProductAndSerialNumber, null);
            }
            
            if (relatedAvailabilityCheckDocument != null && masterAvailabilityItem == null)
            {
                masterAvailabilityItem = relatedAvailabilityCheckDocument.createNewDocumentLine(productCatalogEntryId, 
                        null, null, null, true, isProductAndSerialNumber, null, null);
            }
            
            ProductUnit unit;

            if (masterItem != null)
            {
                masterItem.setPseudoQuantity(pseudoQuantityForMaster);

                DataRow masterRow = _service.findMasterRowInDataSource(productCatalogEntryId);

                if (masterRow != null)
                {
                    unit = masterItem.getDefaultUnit();
                    
                    // At serial number detail, the master line's own unit is used; otherwise, the
                    // quantity is read in the product's default unit.
                    Integer unitId = isProductAndSerialNumber ? masterItem.getUnitId() : unit.getUnitId();

                    BigDecimal newQuantity = masterItem.getQuantity(unitId);

                    disableRewriteEntityValues();
                    
                    // A zero quantity, or any quantity during clearing, is shown as an empty cell.
                    if (_document.isClearing() 
                            || newQuantity != null && newQuantity.compareTo(BigDecimal.ZERO) == 0)
                    {
                        newQuantity = null;
                    }

                    // The base setter is called directly, skipping this class's override and its
                    // extra master recalculation.
                    super.setQuantityInDataSourceRow(masterRow, newQuantity);

                    if (_document.isClearing() || priceForMaster == null)
                    {
                        priceForMaster = null;
                    }

                    masterRow.setValue("Price", priceForMaster);

                    DocumentDetailLevel inventoryDetailLevel = _document.getInventoryDetailLevel();
                    
                    // Inventory quantities are copied from the master row to the master line only
                    // when the inventory is not kept per batch or serial number.
                    if (inventoryDetailLevel != DocumentDetailLevel.ProductAndBatch
                            && inventoryDetailLevel != DocumentDetailLevel.ProductAndSerialNumber)
                    {
                        BigDecimal quantityInInventory = masterRow.getValueAsReal("InventoryQuantity");
                        BigDecimal inventoryPseudoQuantity = masterRow.getValueAsReal("InventoryQuantityInPseudoUnit");

                        masterItem.setQuantityInInventory(quantityInInventory);
                        masterItem.setInventoryPseudoQuantity(inventoryPseudoQuantity);
                    }

                    enableRewriteEntityValues();
                    
                    // Compliance and was-inspected values are recalculated because the master
                    // quantity has just changed.
                    calculateIsNotCompliantColumn(masterRow);
                    calculateIsNotCompliantCategoryColumnForRowOnly(masterRow);
                    
                    refreshWasInspected(masterRow);
                }
            }
            
            if (masterAvailabilityItem != null)
            {
                masterAvailabilityItem.setPseudoQuantity(availabilityPseudoQuantityForMaster);
                masterAvailabilityItem.setAvailability(availabilityStateForMaster);

                DataRow masterRow = _service.findMasterRowInDataSource(productCatalogEntryId);

                if (masterRow != null)
                {
                    // Availability quantity is read in the base unit, unlike the document quantity
                    // above, which uses the default unit.
                    unit = masterItem.getBaseUnit();
                    
                    Integer unitId = isProductAndSerialNumber ? masterItem.getUnitId() : unit.getUnitId();

                    BigDecimal newQuantity = masterAvailabilityItem.getQuantity(unitId);

                    disableRewriteEntityValues();
                    
                    if (_document.isClearing() 
                            || newQuantity != null && newQuantity.compareTo(BigDecimal.ZERO) == 0)
                    {
                        newQuantity = null;
                    }

                    masterRow.setValue("AvailabilityQuantity", newQuantity);
                    // During clearing, Availability is emptied; otherwise, it holds 1 or 0, or
                    // empty when no slave reported availability.
                    masterRow.setValue("Availability", _document.isClearing() ? null 
                                    : availabilityStateForMaster == null ? null : (availabilityStateForMaster ? 1 : 0));

                    enableRewriteEntityValues();
                }
            }
        }
    }
    
    /**
     * Removes from the document the slave lines of the same product that match the new line's
     * detail id, marking each one as a deleted master line with cleared identifiers.
     */
    private void removeDuplicates(BasicDocumentLineEx documentLine) 
            throws Exception
    {
        List<BasicDocumentLine> lines = _document.getLines();
        
        for (int i = 0; i < lines.size(); i++)
        {
            BasicDocumentLine item = lines.get(i);
            
            if (item.getProductCatalogEntryId().equals(documentLine.getProductCatalogEntryId())
                    && !item.isMasterLine())
            {
                boolean isDetailIdValid;
                
                switch (_detailLevel)
                {
                    case Product:
                    {
                        Integer basicDocumentLineId = documentLine.getBasicDocumentLineId();

                        Integer itemBasicDocumentLineId = item.getBasicDocumentLineId();

                        isDetailIdValid = itemBasicDocumentLineId != null 
                                && itemBasicDocumentLineId.equals(basicDocumentLineId) ? true : false;
                    }
                    break;
                    
                    case ProductAndBatch:
                    {
                        Integer batchId = documentLine.getBatchId();

                        Integer itemBatchId = item.getBatchId();

                        isDetailIdValid = itemBatchId != null 
                                && itemBatchId.equals(batchId) ? true : false;
                    }
                    break;
                    
                    case ProductAndSerialNumber:
                    {
                        String serialNumber = documentLine.getSerialNumber();

                        String itemSerialNumber = item.getSerialNumber();

                        // At serial number detail, an existing line matches only if it is already
                        // deleted or has zero pseudo quantity. Its pseudo quantity must therefore
                        // not be null.
                        boolean isPseudoQuantityZero = item.getPseudoQuantity().compareTo(BigDecimal.ZERO) == 0;

                        isDetailIdValid = itemSerialNumber != null 
                                && itemSerialNumber.equals(serialNumber) 
                                && (item.isDeleted() 
                                    || isPseudoQuantityZero) ? true : false;
                    }
                    break;
                    
                    case ProductInstance:
                    {
                        Integer productInstanceId = documentLine.getProductInstanceId();

                        Integer itemProductInstanceId = item.getProductInstanceId();

                        isDetailIdValid = itemProductInstanceId != null 
                                && itemProductInstanceId.equals(productInstanceId) ? true : false;
                    }
                    break;
                    
                    // Other detail levels treat every slave line of the product as a duplicate.
                    default:
                        isDetailIdValid = true;
                }

                if (isDetailIdValid)
                {
                    item.setMasterLine(true);

                    item.setBatchId(null);
                    item.setBatchNumber(null);
                    item.setSerialNumber(null);
                    item.setProductInstanceId(null);
                    item.setBasicDocumentLineId(null);
                    
                    item.setIsDeleted(true);
                    
                    lines.remove(i);
                    
                    // Step back so the element shifted into this position is not skipped.
                    i -= 1;
                }
            }
        } 
    }
    
    /**
     * Includes the line's batch again for its product, or, if there is no batch, its serial
     * number. A line with neither leaves the exclusions as they are.
     */
    private void restoreBatchIdOrSerialNumber(BasicDocumentLineEx documentLine,
            Integer productCatalogEntryId)
    {
        Object includedObject = null;

        Integer batchId = documentLine.getBatchId();

        if (batchId != null)
        {
            includedObject = batchId;
        }
        else
        {
            String serialNumber = documentLine.getSerialNumber();

            if (serialNumber != null)
            {
                includedObject = serialNumber;
            }
        }

        if (includedObject != null)
        {
            _document.includeObjectForProduct(productCatalogEntryId, includedObject);
        }
    }
    
    /**
     * A missing attribute value leaves the row's cell as it was.
     */
    private void setAttributeValue(DataRow row, int attributeId, AttributeValue attributeValue)
            throws Exception
    {
        if (attributeValue != null)
        {
            String dynamicColumnMapping = DynamicColumnsManager.getDynamicColumnMapping(AttributeEntityId, attributeId);
            
            String displayValue = attributeValue.getDisplayValue();
            
            row.setValue(dynamicColumnMapping, displayValue);
        }
    }

    /**
     * Finds the WasInspectedFilter column by its field mapping and lets it filter slave rows too.
     */
    private void setupWasInspectedColumnFilter()
    {
        Iterator<IColumnInfo> iterator = _control.getColumnIterator();
        
        while (iterator.hasNext())
        {
            IColumnInfo column = iterator.next();
            
            if (column.getFieldMapping().equals("WasInspectedFilter"))
            {
                column.setFilterOnlyMasterRows(false);
            }
        }
    }
}
