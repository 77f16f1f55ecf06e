/*
 * Post-processes an availability-check product list in which each product has a master row
 * (grouping level 0) and slave rows (level above 0) for its batches, serial numbers or instances.
 * After a refresh it marks slave rows editable, records in-stock products and excludes their
 * batches or serial numbers in the document, hides action buttons on master rows, copies
 * inventory-state attributes into slave rows, flags masters in stock and re-adds lines added
 * outside inventory. A row-change handler keeps each master's error flag in line with its slaves.
 * A long click on a slave row opens a menu whose only item deletes the selected line. Column
 * indexes are resolved lazily and cached, and createService reads the grouping mappings and
 * _service fields, so these must already be set when it runs.
 */
package mobile.touch.component.availabilitydocument;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import zallatia.common.DynamicColumnProperties;
import zallatia.common.IColumnInfo;
import zallatia.common.component.IComponent;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.EntityData;
import zallatia.common.entity.EntityState;
import zallatia.common.exception.LibraryException;
import zallatia.controls.contextmenu.ContextMenu;
import zallatia.controls.contextmenu.ContextMenuItem;
import zallatia.controls.events.OnItemClicked;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.data.IDataRowChanged;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.attribute.AttributeValue;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.OnPersistHandAddedLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;
import mobile.touch.repository.RepositoryFactory;
import mobile.touch.repository.attribute.AttributeValueRepository;
import mobile.touch.service.AvailabilityDocumentProductListWithMultiplicationService;
import mobile.touch.service.DocumentWithProductMultiplicationListService;

import neon.core.DynamicColumnsManager;
import neon.core.component.ActionType;
import neon.core.component.ObservableActionType;
import neon.core.service.NeonBinaryService;

public class AvailabilityDocumentProductListWithMultiplicationExtension
        extends AvailabilityDocumentProductListExtension
{
    private static final String BatchIdDataSourceName = "BatchId";
    private static final String HideActionButtonDataSourceName = "HideActionButton";
    private static final String WasInspectedDataSourceName = "WasInspected";
    private static final String BasicDocumentLineIdDataSourceName = "BasicDocumentLineId";
    /**
     * Binary data id of the icon loaded for the delete menu item through getBitmap.
     */
    private static final int DeleteIconBinaryDataId = 1514;
    /**
     * Dynamic columns whose source id equals this entity type value are treated as attribute
     * columns when inventory values are copied into rows.
     */
    private static final int AttributeEntityId = EntityType.Attribute.getValue();
    /**
     * Identifier used to look up the add-outside-inventory button in the component's container.
     */
    private static final int AddOutsideInventoryButtonIdentifier = 40337;
    
    /**
     * Translated once, when the class loads, and reused for every context menu built.
     */
    private static final String DeleteTranslate =
            Dictionary.getInstance().translate("a9485c7d-96d3-4c4f-b1b8-1c9202bf0f17", "Usuń", ContextType.UserMessage);
	private static final String SelectActionTranslate =
            Dictionary.getInstance().translate("f3f30a7f-5deb-4831-ab06-a8974a1562b0", "Wybierz akcję", ContextType.UserMessage);

    /**
     * Column indexes are cached by createIndexes and hold meaningful values only once
     * _isIndexesCreated is true.
     */
    private int _groupingLevelColumnIndex;
    private int _batchIdColumnIndex;
    private int _serialNumberColumnIndex;
    private int _isInStockColumnIndex;
    private int _productCatalogEntryIdColumnIndex;
    private int _isEditableColumnIndex;
    private int _hideActionButtonColumnIndex;
    private String _groupingLevelMapping;
    private boolean _isIndexesCreated;
    /**
     * Built on the first qualifying long click and reused afterwards.
     */
    private ContextMenu _contextMenu;
    private AttributeValueRepository _attributeRepository;
    /**
     * Attribute ids assigned to document lines of this definition, loaded once and cleared at the
     * end of each refresh.
     */
    private List<Integer> _lineAssignedAttributes;
    private String _groupingParentMapping;
    /**
     * Inventory-state attribute values keyed by attribute id, loaded for one inventory entry at a
     * time; it must be cleared before reading another entry's values.
     */
    private Map<Integer,AttributeValue> _rowAttributes;
    private DocumentWithProductMultiplicationListService _service;
    /**
     * Handler that reacts only to the error validator filter column, so edits to any other column
     * leave the master rows untouched.
     */
    private IDataRowChanged _afterDataRowChanged = new IDataRowChanged()
    {
        @Override
        public void changed(DataRow dataRow, String columnMapping)
                throws Exception
        {
            if (columnMapping.equals(_document.getErrorValidatorFilterName()))
            {
                recalculateMasterLine(dataRow);
            }
        }
    };

    /**
     * 
     * @param component The component.
     * @throws Exception Invalid operation.
     */
    public AvailabilityDocumentProductListWithMultiplicationExtension(IComponent component)
            throws Exception
    {
        super(component);
        
        // Registered here so that every later change to a row's error column reaches
        // recalculateMasterLine.
        this.setAfterDataRowChanged(this._afterDataRowChanged);
    }
    
    @Override
    public void afterAction(EntityData entityData, int actionId)
            throws Exception
    {
        // The base class runs first so the refreshed rows exist before they are adjusted below.
        super.afterAction(entityData, actionId);
        
        if (actionId == ActionType.Refresh.getValue())
        {
            // Indexes are resolved here rather than in the constructor because the data row
            // collection may be null until the first refresh.
            this.createIndexes();
            
            // With product-only detail the list has no master and slave rows to adjust.
            if(this._detailLevel == DocumentDetailLevel.Product) 
            {
                return;
            }
            
            AvailabilityDocumentProductListWithMultiplicationService availabilityDocumentProductListWithMultiplicationService = 
                    (AvailabilityDocumentProductListWithMultiplicationService)this._availabilityDocumentProductListService;
            // Rewriting of entity values is switched off while row values are set below, and
            // switched back on once all rows are done.
            availabilityDocumentProductListWithMultiplicationService.setRewriteEntityValuesEnabled(false);
            
            boolean narrowToStateForSerialNumberOrProductInstance = this.isNarrowToStateForSerialNumberOrProductInstance();
            boolean narrowToStateForBatch = this.isNarrowToStateForBatch();
            
            // A set, so a product with several in-stock slave rows updates its master only once.
            Set<Integer> isInStockProductCollection = new HashSet<>();
            DataRowCollection dataRowCollection = getDataRowCollection();
            boolean inventoryProductNotOnDetail = this._document.getInventoryDetailLevel() != DocumentDetailLevel.Product;
            for (Iterator<DataRow> iterator = dataRowCollection.fullIterator(); iterator.hasNext();) 
            {
                DataRow dataRow = iterator.next();
                Integer levelId = dataRow.getValueAsInt(this._groupingLevelColumnIndex);
                boolean isSlaveRow = levelId > 0;
                
                //Check is editable (measurement unit, quantity).
                boolean isEditable = false;
                // For example, a slave row under ProductAndBatch detail gets IsEditable 1, while a
                // master row always gets 0.
                if (isSlaveRow && (narrowToStateForSerialNumberOrProductInstance || this._detailLevel == DocumentDetailLevel.ProductAndBatch))
                {
                    isEditable = true;
                }
                dataRow.setValue(this._isEditableColumnIndex, isEditable ? 1 : 0);
                
                // In-stock data is used only when the inventory holds more detail than the
                // product, and only from slave rows.
                if(inventoryProductNotOnDetail && isSlaveRow) 
                {
                    Integer isInStock = dataRow.getValueAsInt(this._isInStockColumnIndex);
                    // A null or zero IsInStock leaves the product out; a value of 2, for example,
                    // adds it.
                    if (isInStock != null && isInStock > 0)
                    {
                        Integer productCatalogEntryId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex);
                        isInStockProductCollection.add(productCatalogEntryId);
                        // Depending on the document's mode, the in-stock slave's batch or serial
                        // number is registered as excluded for its product.
                        if(this._document.isProductAndBatch()) 
                        {
                            Integer batchId = dataRow.getValueAsInt(this._batchIdColumnIndex);
                            this._document.excludeBatchIdForProduct(productCatalogEntryId, batchId);
                        }
                        else if(this._document.isProductAndSerialNumber()) 
                        {
                            String serialNumber = dataRow.getValueAsString(this._serialNumberColumnIndex);
                            this._document.excludeSerialNumberForProduct(productCatalogEntryId, serialNumber);
                        }
                    }
                }
                
                // The IsEditable value and in-stock data set above are still applied to rows that
                // skip the steps below.
                if (!narrowToStateForSerialNumberOrProductInstance && !narrowToStateForBatch)
                {
                    //Show action button on every line.
                    continue;
                }
                
                //Hide the action button on master rows.
                dataRow.setValue(this._hideActionButtonColumnIndex, levelId == 0 ? 1 : 0);
                
                // Inventory attributes are copied only into slave rows, and only when the document
                // and inventory detail levels match.
                if (isSlaveRow && this._document.areDocumentAndInventoryDetailLevelsCorrect())
                {
                    this.fillDocumentLineAttributesInDataSourceFromInventory(dataRow);
                }
            }
            
            // Both caches are cleared so the next refresh reads attribute assignments and values
            // from the repository again.
            this._rowAttributes = null;
            this._lineAssignedAttributes = null;

            for (Integer productCatalogEntryId : isInStockProductCollection)
            {
                // The master row of each collected product is marked in stock, so a master shows
                // stock when any of its slaves has it.
                DataRow masterRow = availabilityDocumentProductListWithMultiplicationService.findMasterRowInDataSource(productCatalogEntryId);
                masterRow.setValue("IsInStock", 1);
            }

            InventoryNarrowingMode inventoryNarrowingMode = this._document.getDocumentDefinition().getInventoryNarrowingMode();
            if(inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding)
            {
                List<AvailabilityCheckDocumentLine> lines = this._document.getLines();
                // The loop runs over a copy so it is not disturbed if addNewLine changes the
                // document's line list.
                ArrayList<AvailabilityCheckDocumentLine> linesCopy = new ArrayList<>(lines.size());
                linesCopy.addAll(lines);

                for (AvailabilityCheckDocumentLine line : linesCopy)
                {
                    Boolean isOutsideInventory = line.isOutsideInventory();
                    if (isOutsideInventory != null && isOutsideInventory)
                    {
                        // Each line marked outside inventory becomes the selected line before
                        // addNewLine runs, and is added back into the list.
                        this._document.setSelectedLine(line);
                        this.addNewLine();
                    }
                }
            }

            availabilityDocumentProductListWithMultiplicationService.setRewriteEntityValuesEnabled(true);

            // The adapter is refreshed once, after all row values have been set.
            this._control.refreshAdapter();
        }
    }
    
    @Override
    public void afterInitialization()
            throws Exception
    {
        super.afterInitialization();

        // With serial-number or product-instance detail, the Unit and Quantity columns are made
        // visible, and the filters and columns are rebuilt to match.
        if(this._detailLevel == DocumentDetailLevel.ProductAndSerialNumber || this._detailLevel == DocumentDetailLevel.ProductInstance) 
        {
            this._control.setColumnVisibility("Unit", true);
            this._control.setColumnVisibility("Quantity", true);
            this._control.updateAvailableFilters();
            this._control.refreshColumns();
        }
        
        setupWasInspectedColumnFilter();
    }
    
    @Override
    public void afterObjectPropertiesSet() 
            throws Exception
    {
        super.afterObjectPropertiesSet();

        // The control is set up before its grouping mappings are read below.
        this.setupControl();

        this._groupingLevelMapping = this._control.getGroupingLevelMapping();
        this._groupingParentMapping = this._control.getGroupingParentMapping();
        DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();
        DocumentDetailLevel inventoryDetailLevel = this._document.getInventoryDetailLevel();
        // The HideActionButton column is bound only when narrowing strictly to state with batch,
        // serial-number or instance inventory detail; otherwise action buttons keep their default
        // visibility.
        if(inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState && 
            (inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch 
                || inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber
                || inventoryDetailLevel == DocumentDetailLevel.ProductInstance))
        {
            this._control.setActionButtonInvisibilityMapping(HideActionButtonDataSourceName);
        }

        // The EditFromRestriction column decides whether each row's action button is active.
        this._control.setActionButtonActivityMapping("EditFromRestriction");
    }

    @Override
    public void beforeOnActionsDone(List<Integer> actionTypeIds)
            throws Exception
    {
        super.beforeOnActionsDone(actionTypeIds);

        // Grouping is (neither narrowing applies) or (the selected line was added outside
        // inventory). For example, a batch list narrowed to state opens the menu only for a line
        // whose inventory state is not positive under NarrowToStateWithAdding.
        if (actionTypeIds.contains(ObservableActionType.LongClick.getValue()) 
                && (!this.isNarrowToStateForSerialNumberOrProductInstance() && !this.isNarrowToStateForBatch()
                        || this.isAddedAndOutsideInventory()))
        {
            DataRow selectedRow = this.getSelectedRow();
            
            if (selectedRow != null)
            {
                Integer levelId = selectedRow.getValueAsInt(this._groupingLevelMapping);
                
                // A level other than 0 marks a slave row, and only slave rows get the delete menu.
                if (levelId.compareTo(0) != 0)
                {
                    //Not for master rows.
                    if (this._contextMenu == null)
                    {
                        this.initilaizeContextMenu();
                    }
                    
                    this._contextMenu.show();
                }
            }
        }
    }

    /**
     * Fill document line attributes in data source from inventory.
     * @param dataRow Data row.
     * @throws Exception Invalid operation.
     */
    public void fillDocumentLineAttributesInDataSourceFromInventory(DataRow dataRow)
            throws Exception
    {
        // Rows without an inventory entry, and rows already linked to a basic document line, are
        // left unchanged.
        Integer inventoryEntryId = dataRow.getValueAsInt("InventoryEntryId");
        Integer basicDocumentLineId = dataRow.getValueAsInt(BasicDocumentLineIdDataSourceName);

        if (inventoryEntryId == null || basicDocumentLineId != null)
        {
            return;
        }
        
        // The cached values belong to whichever inventory entry was read first, so they are reset
        // before this row's entry is queried.
        this._rowAttributes = null;
    	
        for (Iterator<IColumnInfo> columnIterator = this._control.getColumnIterator(); columnIterator.hasNext();)
        {
            IColumnInfo column = columnIterator.next();
            
            DynamicColumnProperties dynamicColumnProperties = column.getDynamicColumnProperties();
            if (dynamicColumnProperties != null && dynamicColumnProperties.getSourceId() == AttributeEntityId)
            {
                int attributeId = dynamicColumnProperties.getSourceElementId();
                // For example, an attribute column whose attribute is not assigned to document
                // lines of this definition is skipped for every row.
                if (this.isAttributeAssignedToLine(attributeId))
                {
                    AttributeValue attributeValue = this.getStateAttribute(attributeId, inventoryEntryId);
                    
                    // A missing value leaves the row's cell as it was.
                    this.setAttributeValue(dataRow, attributeId, attributeValue);
                }
            }
        }
    }

	protected void addNewLine()
            throws Exception
    {
		// The list service adds the line for the document's current selected line, then the filter
		// data is reloaded so the filters include the new rows.
		AvailabilityDocumentProductListWithMultiplicationExtension.this._availabilityDocumentProductListService.addNewLine();

        this._control.reloadFilterData();
	}

	@Override
    protected void createService(OnPersistHandAddedLine onPersistHandAddedLine)
    {
        // The list service receives the Quantity, Unit and InventoryQuantity mappings, the
        // grouping mappings and the multiplication service. Its scanner flag is true only when
        // serial numbers come only from the scanner and the after-scan parameter is set and equals
        // CheckAvailabilityAfterScanner.
        this._availabilityDocumentProductListService =
            new AvailabilityDocumentProductListWithMultiplicationService(this._component, this._control, this._document, "Quantity", 
                    "Unit", this._groupingLevelMapping, this._groupingParentMapping, this._service, this._detailLevel,
                    "InventoryQuantity", this._serialNumberOnlyFromScannerParamValue && this._afterScanParamValue != null && this._afterScanParamValue == CheckAvailabilityAfterScanner, this._scannedValueItemIds);
        this._availabilityDocumentProductListService.setOnLineAddedEvent(onPersistHandAddedLine);
    }
	
    protected Bitmap getBitmap(Integer bitmapId)
            throws Exception
    {
        // A new binary service is created on every call; the menu asks for the icon only once,
        // when it is first built.
        NeonBinaryService service = new NeonBinaryService();
        Bitmap bitmap = service.getBitmap(bitmapId);

        return bitmap;
    }

    @Override
    protected void handleSelectedProduct() throws Exception
    {
        // Only the first selected row is handled, and a row with no ProductCatalogEntryId is
        // ignored.
        List<DataRow> selectedItems = this._control.getSelectedItems();

        if (selectedItems != null && !selectedItems.isEmpty())
        {
            DataRow selectedRow = selectedItems.get(0);

            Integer productCatalogEntryId = selectedRow.getValueAsInt("ProductCatalogEntryId");
            if (productCatalogEntryId != null)
            {
                Integer batchId = selectedRow.getValueAsInt(BatchIdDataSourceName);
                String serialNumber = selectedRow.getValueAsString("SerialNumber");
                Integer productInstanceId = selectedRow.getValueAsInt("ProductInstanceId");
                Integer basicDocumentLineId = selectedRow.getValueAsInt(BasicDocumentLineIdDataSourceName);
                Integer inventoryEntryId = selectedRow.getValueAsInt("InventoryEntryId");

                ((AvailabilityDocumentProductListWithMultiplicationService)this._availabilityDocumentProductListService)
                    .handleProduct(selectedRow, productCatalogEntryId, batchId, serialNumber, productInstanceId, basicDocumentLineId, inventoryEntryId);
            }
        }
    }

    @Override
    protected void invokeAddOutsideInventoryAction() throws Exception
    {
        // If the container does not hold the button, nothing happens; otherwise a click is
        // simulated on it.
        IComponent addOutsideInventoryButton = getComponent().getContainer().getOriginalComponent(AddOutsideInventoryButtonIdentifier);

        if(addOutsideInventoryButton != null)
        {
            List<Integer> actionsTypes = new ArrayList<>();
            actionsTypes.add(ObservableActionType.Click.getValue());
            addOutsideInventoryButton.onActionsDone(actionsTypes);
        }
    }

    protected boolean isAddedAndOutsideInventory()
    {
        boolean result = true;

        DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

        AvailabilityCheckDocumentLineEx selectedLine = this._document.getSelectedLine();
        // A line counts as outside inventory when its inventory state is null, zero or negative;
        // for example, a state of 0 gives true and 3 gives false.
        boolean outsideInventory = !(selectedLine.getInventoryState() != null && selectedLine.getInventoryState().compareTo(BigDecimal.ZERO) > 0);

        // The result is true only for an outside-inventory line in NarrowToStateWithAdding mode.
        if(!outsideInventory || inventoryNarrowingMode != InventoryNarrowingMode.NarrowToStateWithAdding)
        {
            result = false;
        }

        return result;
    }
    
    protected boolean isNarrowToStateForBatch()
    {
        DocumentDetailLevel inventoryDetailLevel = this._document.getInventoryDetailLevel();
        DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

        // True only for batch-level inventory detail narrowed to state, with or without adding.
        return (inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch) &&
                (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState ||
                        inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding);
    }
    
    protected boolean isNarrowToStateForSerialNumberOrProductInstance()
    {
        DocumentDetailLevel inventoryDetailLevel = this._document.getInventoryDetailLevel();
        DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
        InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();

        // True for serial-number or product-instance inventory detail narrowed to state, with or
        // without adding.
        return (inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber || inventoryDetailLevel == DocumentDetailLevel.ProductInstance) &&
                (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState ||
                        inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding);
    }
	
    @Override
    protected void setupExtension()
    	throws Exception
    {
        super.setupExtension();
        
        // The grouping mappings are read here so the check below and the multiplication service
        // can use them.
        this._groupingLevelMapping = this._control.getGroupingLevelMapping();
        this._groupingParentMapping = this._control.getGroupingParentMapping();

        DocumentDefinition documentDefinition = this._document.getDocumentDefinition();
        Boolean allowProductMultiplication = documentDefinition.allowProductMultiplication();

        //Check control.
        if (this._control == null || this._groupingLevelMapping == null || this._groupingParentMapping == null || !allowProductMultiplication)
        {
            // Setup fails with a translated LibraryException when the control or either grouping
            // mapping is missing, or when the document definition does not allow product
            // multiplication.
            String message = Dictionary.getInstance().translate(
                    "a0aa81ed-0adf-460a-a90d-b2e77a233dbc", 
                    "Nieprawidłowa definicja listy dla dokumentu z multiplikacją pozycji",
                    ContextType.Error);

            throw new LibraryException(message);
        }

        // The multiplication service is built from the same mappings, detail level and document
        // that createService later passes to the list service.
        this._service = new DocumentWithProductMultiplicationListService(
        		this._control, this._groupingLevelMapping, this._groupingParentMapping, this._detailLevel, this._document);
    }

    private void createIndexes()
    {
        // If the data row collection does not exist yet, nothing is cached and the next call tries
        // again; once resolved, the indexes are never recomputed.
        if (!this._isIndexesCreated && this.getDataRowCollection() != null)
        {
            DataRowCollection dataRowCollection = this.getDataRowCollection();
            
            this._groupingLevelColumnIndex = dataRowCollection.getColumnIndex(this._groupingLevelMapping);
            this._isEditableColumnIndex = dataRowCollection.getColumnIndex("IsEditable");
            this._isInStockColumnIndex = dataRowCollection.getColumnIndex("IsInStock");
            this._productCatalogEntryIdColumnIndex = dataRowCollection.getColumnIndex("ProductCatalogEntryId");
            this._batchIdColumnIndex = dataRowCollection.getColumnIndex(BatchIdDataSourceName);
            this._serialNumberColumnIndex = dataRowCollection.getColumnIndex("SerialNumber");
            this._hideActionButtonColumnIndex = dataRowCollection.getColumnIndex(HideActionButtonDataSourceName);
            
            this._isIndexesCreated = true;
        }
    }

    /**
     * Delete selected line.
     * @throws Exception Invalid operation.
     */
    private void deleteSelectedLine()
    	throws Exception
    {
        // The selected line and its row are read before the line is changed, and the row is then
        // used to find the rows to remove.
        AvailabilityCheckDocumentLineEx selectedLine = this._document.getSelectedLine();

        DataRow selectedRow = this.getSelectedRow();
        
        //Clear the values.
        selectedLine.setQuantity(null);
        selectedLine.setAvailability(null);
        
        //Handle deleted line.
        selectedLine.setIsDeleted(true);
        
        //Persist without the line changed handler.
        selectedLine.setOnLineChanged(null);
        // A line that was never saved keeps the New state, so only lines that were already stored
        // are marked Deleted before persist.
        if (selectedLine.getState() != EntityState.New)
        {
            selectedLine.setState(EntityState.Deleted);
        } 
        selectedLine.persist();
        // The handler is restored only after persist, so saving the deleted line raises no
        // line-changed event.
        selectedLine.setOnLineChanged(this._onLineChanged);
        
        //Find rows and delete from data source.
        ((AvailabilityDocumentProductListWithMultiplicationService)this._availabilityDocumentProductListService).deleteRowForDeletedLine(selectedLine, selectedRow);

        // The filter data is reloaded after the rows are removed, so the filters no longer show
        // the deleted line.
        this._control.reloadFilterData();
    }

    /**
     * Find line assigned attributes.
     * @return Attributes assigned to the line.
     * @throws Exception Invalid operation.
     */
    private List<Integer> findLineAssignedAttributes()
    		throws Exception
    {
		//Repository.
		if(this._attributeRepository == null)
		{
	    	// The repository is created on first use and shared with getStateAttribute.
	    	this._attributeRepository = 
	    			(AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
		}
		
		//Assigned attributes.
		List<Integer> result = this._attributeRepository.getAssignedAttributes(
				EntityType.AttributesForDocumentLineEntityId.getValue(), this._document.getDocumentDefinitionId());
		
		return result;
    }
    
    /**
     * Get drawable for the specified binary data.
     * @param binaryDataId Binary data id.
     * @return Drawable.
     * @throws Exception Exception.
     */
    private Drawable getDrawable(int binaryDataId)
            throws Exception
    {
        // The density is set to 160, Android's baseline medium density, before the bitmap is
        // wrapped with the control's resources, so the icon scales against that baseline.
        Bitmap deleteImage = this.getBitmap(binaryDataId);
        deleteImage.setDensity(160);
        BitmapDrawable drawable = new BitmapDrawable(this._control.getResources(), deleteImage);
        return drawable;
    }
    
    /**
     * Get attribute state value.
     * @param attributeId Attribute identifier.
     * @param inventoryEntryId Inventory entry identifier.
     * @return Attribute state value.
     * @throws Exception Invalid operation.
     */
    private AttributeValue getStateAttribute(Integer attributeId, Integer inventoryEntryId)
        throws Exception
    {
    	//Repository.
    	if(this._attributeRepository == null)
    	{
    		this._attributeRepository = 
        			(AttributeValueRepository)RepositoryFactory.getInstance().getEntityRepository(EntityType.AttributeValue.getValue());
    	}
    	
    	//Attributes values.
    	if (this._rowAttributes == null)
    	{
    		// The query is keyed by the inventory type and this inventory entry, and its result is
    		// reused for every later call until _rowAttributes is set to null.
    		this._rowAttributes = 
    			this._attributeRepository.findList(null, EntityType.AttributesForInventoryState.getValue(), 
    					this._document.getInventoryTypeId(), EntityType.InventoryEntry.getValue(), inventoryEntryId, false);
    	}

        // This gives null when the entry has no value for the attribute, and setAttributeValue
        // then skips it.
        return this._rowAttributes.get(attributeId);
    }
    
    /**
     * Initialize context menu.
     * @throws Exception Invalid operation.
     */
	private void initilaizeContextMenu()
			throws Exception
	{
		//Menu.
		Context context = this._control.getContext();
		// The menu has a translated title and a single delete item with an icon, and clicking it
		// deletes the selected line whatever the position.
		this._contextMenu = new ContextMenu(context);
		this._contextMenu.setTitle(SelectActionTranslate);
    	 
        //Delete.
        ContextMenuItem deleteItem = new ContextMenuItem(context);
        deleteItem.setText(DeleteTranslate);
		Drawable deleteDrawable = this.getDrawable(DeleteIconBinaryDataId);
        deleteItem.setImage(deleteDrawable);
        deleteItem.setOnItemClicked(new OnItemClicked()
        {
            @Override
            public void itemClicked(int position)
                    throws Exception
            {
            	deleteSelectedLine();
            }
        });
        
        //Add.
        this._contextMenu.addControl(deleteItem, null);
	}
	
    /**
     * Is attribute assigned to line.
     * @param attributeId Attribute id.
     * @return Is attribute assigned to line (true/false)
     * @throws Exception Invalid operation.
     */
    private boolean isAttributeAssignedToLine(int attributeId)
            throws Exception
    {
    	if (this._lineAssignedAttributes == null)
    	{
    		// The assigned attribute list is loaded once and then reused, until a refresh clears
    		// it.
    		this._lineAssignedAttributes = this.findLineAssignedAttributes();
    	}
    	
    	return this._lineAssignedAttributes.contains(attributeId);
    }
    
    /**
     * Recalculate master line for the product of the given row.
     * @param dataRow Changed data row.
     * @throws Exception Invalid operation.
     */
    private void recalculateMasterLine(DataRow dataRow)
        throws Exception
    {
        //Skip while validation is initializing.
        if(this._document.getDocumentValidationManager().isInitializeInProgress())
        {
        	return;
        }
    	
        // Indexes are ensured here because a row can change before any refresh has resolved them.
        this.createIndexes();
        
        Integer groupingLevel = dataRow.getValueAsInt(this._groupingLevelColumnIndex);
        
        // Only a changed slave row affects the master flag.
        if (!groupingLevel.equals(0))
        {
            Integer basicProductId = dataRow.getValueAsInt(this._productCatalogEntryIdColumnIndex);
            
            DataRowCollection dataRowCollection = this.getDataRowCollection();
            Iterator<DataRow> dataRowCollectionIterator =  dataRowCollection.iterator();
        
	        DataRow masterDataRow = null;
	        boolean masterErrorValue = false;
	        // The error column index is looked up on each call from the document's error validator
	        // filter name.
	        int errorValidatorFilterNameColumnIndex = dataRowCollection.getColumnIndex(this._document.getErrorValidatorFilterName());
	        
        	// Every row of the changed row's product is scanned. The master row is remembered, and any
        	// slave whose error column equals 1 marks the master. For example, slave values 0, 1
        	// and null give the master 1, while all 0 or null give it 0.
        	while (dataRowCollectionIterator.hasNext())
        	{
        		DataRow masterOrSlaveLine = dataRowCollectionIterator.next();
	        	
	        	Integer basicProductIdToCompare = masterOrSlaveLine.getValueAsInt(this._productCatalogEntryIdColumnIndex);
	        	
	        	// Rows of other products are skipped, and a changed row with no product id matches
	        	// no row, so no master is updated.
	        	if (basicProductId != null && basicProductId.equals(basicProductIdToCompare))
	        	{
		        	Integer groupingLevelSlaveOrMaster = masterOrSlaveLine.getValueAsInt(this._groupingLevelColumnIndex);
		        	
		        	if (groupingLevelSlaveOrMaster != null)
		        	{
			        	if (groupingLevelSlaveOrMaster.equals(0))
			        	{
			        		//Master line.
			        		masterDataRow = masterOrSlaveLine;
			        	}
			        	else
			        	{
			        		//Slave line.
			        		Integer value = masterOrSlaveLine.getValueAsInt(errorValidatorFilterNameColumnIndex);
			        		if (value != null && value.equals(1))
			        		{
			        			masterErrorValue = true;
			        		}	
			        	}
		        	}
	        	}
        	}
    	
        	//Set error value.
        	if (masterDataRow != null)
	        {
	        	// The master is written only if one was found for the product; its flag is cleared
	        	// to 0 when no slave has an error.
	        	masterDataRow.setValue(errorValidatorFilterNameColumnIndex, masterErrorValue ? 1 : 0);
	        }	
        }
    }
    
    /**
     * Set attribute value.
     * @param dataRow Data row.
     * @param attributeId Attribute id.
     * @param attributeValue Attribute value.
     * @throws Exception Invalid operation.
     */
    private void setAttributeValue(DataRow dataRow, int attributeId, AttributeValue attributeValue)
        throws Exception
    {
        // The value is written to the dynamic column mapped for this attribute, as its display
        // string.
        if (attributeValue != null)
        {
            String propertyId = DynamicColumnsManager.getDynamicColumnMapping(AttributeEntityId, attributeId);
            String value = attributeValue.getDisplayValue();
            dataRow.setValue(propertyId, value);
        }
    }

    /**
     * The WasInspected column filters slave rows as well as master rows, while the other columns
     * keep their own filter setting.
     */
    private void setupWasInspectedColumnFilter()
    {
        for (Iterator<IColumnInfo> columnIterator = this._control.getColumnIterator(); columnIterator.hasNext();)
        {
            IColumnInfo column = columnIterator.next();

            if(column.getFieldMapping().equals(WasInspectedDataSourceName))
            {
                column.setFilterOnlyMasterRows(false);
            }
        }
    }
}
