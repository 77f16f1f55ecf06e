/*
 * Keeps an availability-check product list grouped by product: each catalog entry has a master row
 * at grouping level 0 and slave rows at level 1, one per document line, which are looked up and
 * created through the injected multiplication service. Adding or rewriting a master line creates a
 * slave row under it. handleProduct binds a list row to a document line. Every slave edit,
 * availability change or deletion ends in recalculateMasterLineQuantity, which folds the slave
 * lines back into the master line and row. The document's selected line, _editingRowCollection and
 * the base class's rewrite-enabled flag are shared by these methods; the flag is switched off
 * around programmatic row writes and switched back on afterwards.
 */
package mobile.touch.service;

import zallatia.common.component.IComponent;
import zallatia.common.entity.EntityState;
import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;
import zallatia.data.DataRowCollection;
import zallatia.datasource.IDataSource;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;

import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.DocumentDetailLevel;
import mobile.touch.domain.entity.document.ProductUnit;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocument;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLine;
import mobile.touch.domain.entity.document.availabilitycheck.AvailabilityCheckDocumentLineEx;
import mobile.touch.domain.entity.document.inventory.InventoryNarrowingMode;

/**
 * Extends the base list service with master/slave grouping, and keeps batch and serial-number
 * exclusions on the document in step with the slave rows that exist.
 */
public class AvailabilityDocumentProductListWithMultiplicationService extends AvailabilityDocumentProductListService
{
  /**
   * Data source column names, resolved to column indexes before row loops in
   * findRowForDocumentLine and setupDefaultValues.
   */
  private final static String AvailabilityCheckDocumentLineIdDataSourceName = "AvailabilityCheckDocumentLineId";      
  private final static String BatchIdDataSourceName = "BatchId";
  private final static String SerialNumberDataSourceName = "SerialNumber";            
  /**
   * Set to 1 on a new master row when the narrowing mode limits the list to inventory state, and
   * to 0 on some hand-added slave rows.
   */
  private final static String HideActionButtonDataSourceName = "HideActionButton";    
  
  /**
   * Unlike the other identifier columns, this one is read by name inside each row loop rather than
   * through a precomputed index.
   */
  private final static String ProductInstanceIdColumnMapping = "ProductInstanceId";
  
  /**
   * Returned to the base class through getQuickProductUnitChangeComponentId.
   */
  private final static int QuickProductUnitChangeComponentId = 82931;
  
  /**
   * Column holding the grouping level. Code here treats 0 as a master row and 1 as a slave row.
   */
  private final String _groupingLevelMapping;          
  /**
   * Finds and creates master rows, creates slave rows copied from a master row, counts slave rows
   * and refreshes row attributes from a line.
   */
  private final DocumentWithProductMultiplicationListService _service;  
  /**
   * Chooses the identifier (line id, batch, serial number or product instance) that tells two
   * slave rows of one product apart in findRowForDocumentLine and removeDuplicates.
   */
  private final DocumentDetailLevel _detailLevel;
  
  private final boolean _serialNumberOnlyFromScanner;
  /**
   * List supplied by the caller and appended to in createSlaveRow. It is never read here.
   */
  private final List<Integer> _scannedValueItemIds;
  
  public AvailabilityDocumentProductListWithMultiplicationService(IComponent component, MultiRowList control, AvailabilityCheckDocument document, 
      String quantityDataSourceName, String unitDataSourceName, String groupingLevelMapping, String groupingParentMapping,
      DocumentWithProductMultiplicationListService service, DocumentDetailLevel detailLevel, String inventoryQuantityDataSourceName, 
      boolean serialNumberOnlyFromScanner, List<Integer> scannedValueItemIds)
  {
    // The base class receives the document, control and column names. The grouping-specific
    // settings stay in this subclass.
    super(component, control, document, quantityDataSourceName, unitDataSourceName, inventoryQuantityDataSourceName);
    
    _groupingLevelMapping = groupingLevelMapping;  
    _service = service;    
    _detailLevel = detailLevel;
    
    _serialNumberOnlyFromScanner = serialNumberOnlyFromScanner;
    _scannedValueItemIds = scannedValueItemIds;
  }    
  
  @Override
  public void addNewLine() throws Exception
  {
    // Uses the document's currently selected line. If no line is selected, nothing happens and no
    // listener is called.
    AvailabilityCheckDocumentLineEx newLine = _document.getSelectedLine();

    if (newLine != null)
    {
      this.addNewLine(newLine);    
      
      // The listener is told to persist the line only after its master and slave rows exist.
      if (_onLineAddedEvent != null)
      {
        _onLineAddedEvent.persistHandAddedLine(newLine);
      }
    }
  }    
  
  @Override
  public void addNewLine(AvailabilityCheckDocumentLine newLine) throws Exception
  {
    IDataSource dataSource = _control.getDataSource();
    // Clears the list selection before rows are added, so no earlier selection remains alongside
    // the new rows.
    dataSource.clearSelectedItems();
    
    Integer productCatalogEntryId = newLine.getProductCatalogEntryId();
    // Reuses the product's master row if one exists. Otherwise it builds a new one and styles it
    // once, so an existing master keeps its look.
    DataRow masterRow = _service.findMasterRowInDataSource(productCatalogEntryId);
    
    if (masterRow == null)
    {
      masterRow = _service.createMasterRowInDataSource(newLine); 
      
      DocumentDefinition documentDefinition = _document.getDocumentDefinition();
      InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();            
      
      // Converts the narrowing mode to a flag: NarrowToState or NarrowToStateWithAdding gives 1,
      // and any other mode gives 0.
      int shouldHideActionButton = (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState || inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding ? 1 : 0);      
      Integer productId = newLine.getProductId();                                   
      this.deteremineScopesColors(masterRow, productId, true);
      
      // Master rows are read-only. Their values come from recalculateMasterLineQuantity.
      masterRow.setValue("IsEditable", 0);           
      
      if (shouldHideActionButton != 0)
      {
        masterRow.setValue(HideActionButtonDataSourceName, 1);
      }
    }    

    // The master row is registered for editing whether it was found or newly created.
    _editingRowCollection.add(masterRow);
    
    // The line is flagged master until createSlaveRow clears the flag. If a matching slave row
    // already exists, no slave is created and the line stays flagged master.
    newLine.setMasterLine(true);    
    
    if (this.findRowForDocumentLine(newLine) == null)
    {
      this.createSlaveRow(newLine, true);
    }
  }  
  
  /**
   * Removes the slave row of a line that was marked deleted, and removes its master row when the
   * product came from outside inventory and no other slave remains. Before the row goes, it
   * updates the master totals and gives the line's batch or serial number back to the product.
   */
  public void deleteRowForDeletedLine(AvailabilityCheckDocumentLineEx documentLine, DataRow selectedRow) throws Exception
  {
    Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
    Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
      
    DocumentDefinition documentDefinition = _document.getDocumentDefinition();
    InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();                
    
    // Counts as outside inventory when the inventory state is null, zero or negative, or when the
    // line carries the outside-inventory flag.
    boolean outsideInventory = 
        documentLine.getInventoryState() == null || 
        documentLine.getInventoryState().compareTo(BigDecimal.ZERO) <= 0 ||
        (documentLine.isOutsideInventory() != null && documentLine.isOutsideInventory()); 
            
    DataRowCollection dataRowCollection = this.getDataRowCollection();
    
    boolean deleteMasterLine =
        outsideInventory && 
        inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding;        
    
    // The count still includes the row being deleted. A count of 1 therefore means this is the
    // last slave: with two slaves, the count is 2 and the master is only recalculated.
    if (_service.getSlaveRowCountInDataSource(productCatalogEntryId) <= 1 && deleteMasterLine == true)
    {
      //delete master line
      DataRow findMasterRowInDataSource = _service.findMasterRowInDataSource(productCatalogEntryId);            
      dataRowCollection.remove(findMasterRowInDataSource);
    }
    else
    {
      // The master's totals come from the document lines, and deleted lines are skipped there.
      // This makes the totals correct even though the row is still in the collection.
      this.recalculateMasterLineQuantity(productCatalogEntryId, levelId);
    }
    
    // Undoes the exclusion made in createSlaveRow, so the batch or serial number can be chosen
    // again for this product.
    this.restoreBatchIdOrSerialNumber(documentLine, productCatalogEntryId);
    
    // The adapter is refreshed only when the row was actually in the collection. The editing
    // collection is cleaned either way.
    boolean deleted = dataRowCollection.remove(selectedRow);
              
    _editingRowCollection.remove(selectedRow);
                        
    if (deleted == true)
    {
      _control.refreshAdapter();
    }                                
  }
    
  public DataRow findMasterRowInDataSource(Integer productCatalogEntryId) throws NumberFormatException
  {
    return _service.findMasterRowInDataSource(productCatalogEntryId);    
  }
  
  /**
   * Searches all rows linearly and returns the first slave row (level 1) of the line's product
   * whose identifier matches under the current detail level. Any other detail level accepts the
   * first slave row of the product. Returns null if the collection is missing or no row matches.
   */
  @Override
  public DataRow findRowForDocumentLine(AvailabilityCheckDocumentLine documentLine) throws NumberFormatException
  {
  	Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
  	
  	DataRow result = null;

    DataRowCollection collection = this.getDataRowCollection();
  	if (collection != null)
  	{
    	int productCatalogEntryIdColumnIndex = collection.getColumnIndex("ProductCatalogEntryId");
    	int groupingLevelMappingColumnIndex = collection.getColumnIndex(_groupingLevelMapping);
    	
    	int availabilityCheckDocumentLineIdColumnIndex = collection.getColumnIndex(AvailabilityCheckDocumentLineIdDataSourceName);
    	int batchIdColumnIndex = collection.getColumnIndex(BatchIdDataSourceName);
    	int serialNumberColumnIndex = collection.getColumnIndex(SerialNumberDataSourceName);
    	    	    	    	
    	Iterator<DataRow> iterator = collection.fullIterator();
    	
    	// The loop stops as soon as result is set, so the earliest matching row wins.
    	while(iterator.hasNext() && result == null)
    	{                
    	  DataRow dataRow = iterator.next(); 
        Integer value = dataRow.getValueAsInt(productCatalogEntryIdColumnIndex);
        Integer levelId =  dataRow.getValueAsInt(groupingLevelMappingColumnIndex);
        
        boolean isDetailIdValid = false;
        
        switch (_detailLevel)
        {
          case Product:
            Integer basicDocumentLineId = documentLine.getAvailabilityCheckDocumentLineId();
            Integer dataSourceBasicDocumentLineId = dataRow.getValueAsInt(availabilityCheckDocumentLineIdColumnIndex);
            
            // A null id in the row never matches, even when the line's id is also null. The other
            // cases follow the same rule.
            isDetailIdValid = dataSourceBasicDocumentLineId != null && (dataSourceBasicDocumentLineId.equals(basicDocumentLineId));
            
            break;
            
          case ProductAndBatch:
            Integer batchId = documentLine.getBatchId();
            Integer dataSourceBatchId = dataRow.getValueAsInt(batchIdColumnIndex);
            
            isDetailIdValid = dataSourceBatchId != null && dataSourceBatchId.equals(batchId);
            
            break;
            
          case ProductAndSerialNumber:
            String serialNumber = documentLine.getSerialNumber();
            String dataSerialNumber = dataRow.getValueAsString(serialNumberColumnIndex);
            
            isDetailIdValid = dataSerialNumber != null && dataSerialNumber.equals(serialNumber);
            
            break;
            
          case ProductInstance: 
            Integer productInstanceId = documentLine.getProductInstanceId();
            Integer dataProductInstanceId = dataRow.getValueAsInt(ProductInstanceIdColumnMapping);
            
            isDetailIdValid = dataProductInstanceId != null && (dataProductInstanceId.equals(productInstanceId));
            
            break;
            
          default:
            isDetailIdValid = true;
        }

        // Rows at level 0 are skipped, so a master row is never returned.
        if (isDetailIdValid == true && value != null && value.equals(productCatalogEntryId) && levelId.equals(1))
        {
          result = dataRow;
        }      
      }
  	}
    return result;
  }
    
  /**
   * Overload that always allows default values to be applied.
   */
  public void handleProduct(DataRow selectedRow, Integer productCatalogEntryId, Integer batchId, String serialNumber, 
      Integer productInstanceId, Integer availabilityCheckDocumentLineId, Integer inventoryEntryId) throws Exception
  {
    this.handleProduct(selectedRow, productCatalogEntryId, batchId, serialNumber, productInstanceId, availabilityCheckDocumentLineId, inventoryEntryId, true);
  }
  
  /**
   * Binds a list row to its document line: it finds the line by every identifier or creates one,
   * then copies listing, restriction, inventory and optional default values from the row onto the
   * line and the selected line.
   */
  public void handleProduct(DataRow selectedRow, Integer productCatalogEntryId, Integer batchId, String serialNumber, 
      Integer productInstanceId, Integer availabilityCheckDocumentLineId, Integer inventoryEntryId, boolean setDefaultValues)
      throws Exception
  {
    // The combo is detached first and reattached at the end only when conditions allow. A
    // product-instance line is therefore never left connected to it.
    this.disconnectQuickUnitChangeComboWithSelectedLine(); 
    
    Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
    
    // Null means no line in the document matches all of the given identifiers.
    AvailabilityCheckDocumentLine documentLine = _document.getDocumentLine(productCatalogEntryId, batchId, serialNumber, productInstanceId, availabilityCheckDocumentLineId, inventoryEntryId);
     
    boolean isProductAndSerialNumber = _detailLevel == DocumentDetailLevel.ProductAndSerialNumber;
    boolean isProductInstance = _detailLevel == DocumentDetailLevel.ProductInstance;	
    
    boolean newLine = documentLine == null;
    
    if (documentLine == null)
    {   
      //document line does not exists in document - create new            
      boolean isMasterLine = levelId.equals(0);      
      String productScopeIds = selectedRow.getValueAsString("ProductScopeIds");      
      
      documentLine = 
          _document.createNewDocumentLine(productCatalogEntryId, batchId, serialNumber, 
          productInstanceId, isMasterLine, isProductAndSerialNumber || isProductInstance, inventoryEntryId, productScopeIds);              
    }
    else
    {
      //document line is already in document - set it as selected.
      documentLine.setIsDeleted(false);      
      
      _document.setSelectedLine(documentLine);
    }              

    // Several values below are set on both the selected line and the document line, so the two
    // stay in step.
    AvailabilityCheckDocumentLineEx selectedLine = _document.getSelectedLine();    
    
    String instanceExternalNumber = selectedRow.getValueAsString("InstanceExternalNumber");
    documentLine.setInstanceExternalNumber(instanceExternalNumber);           
    
    // Quantity and unit are hidden for serial-number and product-instance detail, and shown for
    // every other level.
    documentLine.setUiIsQuantityAndUnitVisible(isProductAndSerialNumber == false && isProductInstance == false);
    selectedLine.setUiIsQuantityAndUnitVisible(isProductAndSerialNumber == false && isProductInstance == false);
    
    Integer inListing = selectedRow.getValueAsInt("IsListing");       
    // Only a value of 1 marks listing. Null or any other value clears it.
    documentLine.setInListing(inListing != null && inListing == 1);
            
    Integer value = selectedRow.getValueAsInt("EditFromRestriction");
    // A missing restriction value is stored as 0.
    documentLine.setIsEditFromRestriction(value == null ? 0 : value);    
    
    // Inventory values are copied only when the inventory definition matches the document.
    // Otherwise the line's inventory state is left as it was.
    if (_document.isInventoryDefinitionConsistentWithDocument() == true)
    {
      Boolean outsideInventory = documentLine.isOutsideInventory();  
                    
      // Lines outside inventory get a state of zero, and their pseudo quantity is left untouched.
      if (outsideInventory != null && outsideInventory)
      {
        //product is in scope of document, but have no record in inventory (inventory state == 0)      
        selectedLine.setInventoryState(BigDecimal.ZERO);
        
        documentLine.setInventoryState(BigDecimal.ZERO);
      }
      else
      {  
        BigDecimal inventoryStateValue = selectedRow.getValueAsReal("InventoryQuantityInPseudoUnit");
        
        selectedLine.setInventoryState(inventoryStateValue);
        
        documentLine.setInventoryState(inventoryStateValue);
        
        selectedLine.setInventoryPseudoQuantity(inventoryStateValue);
        documentLine.setInventoryPseudoQuantity(inventoryStateValue);
      }    
    }    

    // Defaults apply only to a line created in this call, and only when the caller allows it and
    // the document defines defaults. Existing lines keep their entered quantity and availability.
    if (setDefaultValues && newLine && _document.hasDefaultValues())
    {
      BigDecimal quantity = selectedRow.getValueAsReal(_quantityDataSourceName);
      
      if (quantity != null)
      {
        documentLine.setQuantity(quantity);
      }
      
      Integer avaliabilityValue = selectedRow.getValueAsInt("Availability");
      
      if (avaliabilityValue != null)
      {
        // An availability value of 1 gives true, any other non-null value gives false, and null
        // leaves the line unchanged.
        documentLine.setAvailability(avaliabilityValue == 1);
      }
    }    
            
    // Reconnects the unit combo only when the selected line has a basic line and the detail level
    // is not ProductInstance.
    if (!(selectedLine.getBasicLine() == null || isProductInstance))    
    {
      this.connectQuickUnitChangeComboWithSelectedLine(selectedLine, isProductAndSerialNumber);
    }
  }
  
  /**
   * Rebuilds the master line of a product from its non-deleted slave lines. Pseudo quantities are
   * summed, skipping nulls. Availability is the OR of the non-null values and stays null if every
   * value is null. For example, slaves with (2, false), (null, null) and (3, true) give 5 and
   * true. The result is then written to the master row.
   */
  public void recalculateMasterLineQuantity(Integer productCatalogEntryId, Integer levelId) throws Exception
  {
    // master rows and product instance lists are not recalculated
    if (levelId.compareTo(0) == 0 || _detailLevel == DocumentDetailLevel.ProductInstance)
    {
      return;
    }
    
    boolean isProductAndSerialNumber = _detailLevel == DocumentDetailLevel.ProductAndSerialNumber;            
    
    AvailabilityCheckDocumentLine masterAvailabilityItem = null;
    BigDecimal availabilityPseudoQuantityForMaster = BigDecimal.ZERO;
    Boolean availabilityStateForMaster = null;

    List<AvailabilityCheckDocumentLine> lines = _document.getLines();
    for (AvailabilityCheckDocumentLine item : lines)
    {
      Integer itemProductCatalogEntryId = item.getProductCatalogEntryId();

      if (productCatalogEntryId.equals(itemProductCatalogEntryId) && item.isDeleted() == false)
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
              // Once any slave reports true, the master stays true. A single false value keeps it
              // false.
              availabilityStateForMaster |= availability;
            }
          }
        }
      }
    }
    
    if (masterAvailabilityItem == null)
    {
      // If no master line exists yet, one is created, so slave totals always have a holder.
      masterAvailabilityItem = 
          _document.createNewDocumentLine(productCatalogEntryId, null, null, null, true, isProductAndSerialNumber, null, false, null);
    }
    
    if (masterAvailabilityItem != null)
    {
      masterAvailabilityItem.setPseudoQuantity(availabilityPseudoQuantityForMaster);              
      masterAvailabilityItem.setAvailability(availabilityStateForMaster);                  
      
      DataRow masterRow = _service.findMasterRowInDataSource(productCatalogEntryId);                        
      
      if (masterRow != null)
      {                
        ProductUnit unit = masterAvailabilityItem.getBaseUnit();
        // With serial-number detail, the master's own unit is used. Every other level reads the
        // quantity in the base unit.
        Integer unitId = isProductAndSerialNumber ? masterAvailabilityItem.getUnitId() : unit.getUnitId();
        
        BigDecimal newQuantity = masterAvailabilityItem.getQuantity(unitId);          
        
        // Rewriting is switched off so these programmatic row writes are not copied back onto the
        // entities. It is switched on again below.
        this.setRewriteEntityValuesEnabled(false);        
        
        // A zero quantity is shown as empty. For example, 0 becomes null, while 5 stays 5.
        masterRow.setValue(_quantityDataSourceName, newQuantity != null && newQuantity.compareTo(BigDecimal.ZERO) == 0 ? null : newQuantity);
        // Stored as three states: null when no slave has an availability, otherwise 1 for true and
        // 0 for false.
        masterRow.setValue("Availability", availabilityStateForMaster == null ? null : availabilityStateForMaster ? 1 : 0);                
        
        this.recheckWasInspected(masterRow);
        
        this.setRewriteEntityValuesEnabled(true);        
      }
    }   
  }  
  
  /**
   * Pushes the edited selected line into the list. A master line gets a new slave row. A slave
   * line's row is refreshed, then either deleted or rewritten by the base class. In every case the
   * master totals of the row selected afterwards are recalculated.
   */
  @Override
  public void rewriteValues() throws Exception
  {    
    AvailabilityCheckDocumentLineEx documentLine = _document.getSelectedLine();
      
    if (documentLine.isMasterLine())
    {
      // The flag false lets removeDuplicates retire every matching slave line, not only deleted
      // ones.
      this.createSlaveRow(documentLine, false);
    }
    else
    {
      DataRow selectedRow = this.getSelectedRow();
      if (selectedRow != null)
      {
        _service.refreshDocumentLineAttributesInDataSource(selectedRow, documentLine);                                  

        if (documentLine.isDeleted())
        {
          this.deleteRowForDeletedLine(documentLine, selectedRow);
        }
        else
        {
          super.rewriteValues();                    
        }          
      }
    }
    
    // The selection is read again, because a deletion or a new slave row may have changed it.
    DataRow selectedRow = this.getSelectedRow();
    
    if (selectedRow != null)
    {
      Integer levelId = selectedRow.getValueAsInt(_groupingLevelMapping);
      Integer productCatalogEntryId = selectedRow.getValueAsInt("ProductCatalogEntryId");
      
      this.recalculateMasterLineQuantity(productCatalogEntryId, levelId);            
    }
  }    
          
  /**
   * Runs handleProduct with default values enabled on every row that has a catalog entry id,
   * master rows included. Each call changes the document's selected line, so the last row
   * processed ends up selected.
   */
  @Override
  public void setupDefaultValues() throws Exception
  {             
    DataRowCollection dataRowCollection = this.getDataRowCollection();

    if (dataRowCollection != null)
    {    
      int productCatalogEntryIdColumnIndex = dataRowCollection.getColumnIndex("ProductCatalogEntryId");            
      
      int batchIdColumnIndex = dataRowCollection.getColumnIndex(BatchIdDataSourceName);  
      int serialNumberColumnIndex = dataRowCollection.getColumnIndex(SerialNumberDataSourceName);  
      
      int availabilityCheckDocumentLineIdColumnIndex = dataRowCollection.getColumnIndex(AvailabilityCheckDocumentLineIdDataSourceName);
      
      int inventoryEntryIdColumnIndex = dataRowCollection.getColumnIndex("InventoryEntryId");
      
      Iterator<DataRow> iterator = dataRowCollection.fullIterator();                      
      
      while (iterator.hasNext())
      {            
        DataRow dataRow = iterator.next();         
        
        Integer result = dataRow.getValueAsInt(productCatalogEntryIdColumnIndex);
        
        if (result != null)
        {     
          // Unboxed only after the null check above, so rows without a product are skipped instead
          // of failing.
          int productCatalogEntryId = result;
          
          Integer batchId = dataRow.getValueAsInt(batchIdColumnIndex);
          String serialNumber = dataRow.getValueAsString(serialNumberColumnIndex);
          Integer basicDocumentLineId = dataRow.getValueAsInt(availabilityCheckDocumentLineIdColumnIndex);          
          Integer productInstanceId = dataRow.getValueAsInt(ProductInstanceIdColumnMapping);
          
          Integer inventoryEntryId = dataRow.getValueAsInt(inventoryEntryIdColumnIndex);
          
          handleProduct(dataRow, productCatalogEntryId, batchId, serialNumber, productInstanceId, basicDocumentLineId, inventoryEntryId);              
        }
      }      
    }
  }
  
  /**
   * After the base class changes the row's availability, the product's master availability is
   * rebuilt. For a master row (level 0) the recalculation returns at once.
   */
  @Override
  protected void changeAvailability(DataRow row) throws Exception
  {    
    super.changeAvailability(row);
    
    Integer levelId = row.getValueAsInt(_groupingLevelMapping);
    Integer productCatalogEntryId = row.getValueAsInt("ProductCatalogEntryId");
                
    this.recalculateMasterLineQuantity(productCatalogEntryId, levelId);
  }
  
  /**
   * Turns a line into a new slave row under its product's master. The steps are: retire duplicate
   * lines, clear the master flag, copy the master row, set editability, styling and scanner
   * tracking for hand-added lines, rewrite the line's values into the row, scroll to the master
   * row, and exclude the line's batch or serial number for the product.
   */
  protected void createSlaveRow(AvailabilityCheckDocumentLine documentLine, boolean isHandAdded) throws Exception
  {    
    // Runs while the incoming line may still be flagged master, and lines flagged master are
    // skipped, so that line is not retired by its own call.
    this.removeDuplicates(documentLine, isHandAdded);    
    
    documentLine.setMasterLine(false);
    
    Integer productCatalogEntryId = documentLine.getProductCatalogEntryId();
    
    DataRow sourceRow = _service.findMasterRowInDataSource(productCatalogEntryId);    
    
    // Rewriting stays off while the row is built and while quantity and unit are written. It is
    // back on before availability is written.
    this.setRewriteEntityValuesEnabled(false);
    
    DataRow newRow = _service.createRowInDataSourceForProductMultiplication(documentLine, sourceRow);
    
    // Rows are editable by default. A hand-added row is overridden just below.
    newRow.setValue("IsEditable", 1);
    
    _editingRowCollection.add(newRow);
    
    if (isHandAdded)
    {
      boolean narrowToStateForSerialNumber = this.isNarrowToStateForSerialNumberOrProductInstance();
      boolean narrowToStateForBatch = this.isNarrowToStateForBatch();
      
      // A hand-added row is editable only when narrowing to state for serial numbers or instances,
      // or when the detail level is ProductAndBatch. Otherwise it gets 0.
      boolean isEditable = narrowToStateForSerialNumber || _detailLevel == DocumentDetailLevel.ProductAndBatch;             
                        
      newRow.setValue("IsEditable", isEditable ? 1 : 0);           
      
      if (narrowToStateForSerialNumber || narrowToStateForBatch)
      {        
        newRow.setValue(HideActionButtonDataSourceName, 0);
      }
      
      Integer productId = documentLine.getProductId();                                   
      this.deteremineScopesColors(newRow, productId, false);      
    }
    
    // With scanner-only serial numbers under NarrowToStateWithAdding for serial detail, the new
    // row's item id is recorded in the caller's list.
    if (this._serialNumberOnlyFromScanner && isNarrowToStateWithAddingForSerialNumber())
    {
      int itemId = newRow.getItemId();
      
      _scannedValueItemIds.add(itemId);
    }
            
    this.rewriteQuantity(documentLine, newRow);
    this.rewriteUnit(documentLine, newRow);
    this.setRewriteEntityValuesEnabled(true);    
    this.rewriteAvailability(documentLine, newRow);    
        
    this.rewriteIsEditFromRestriction(documentLine, newRow);
    
    int itemId = sourceRow.getItemId();
    
    // Scrolls to the master row, not to the new slave row.
    _control.scrollToItemId(itemId);    
    
    Integer batchId = documentLine.getBatchId();
    String serialNumber = documentLine.getSerialNumber();
    
    // A batch exclusion takes precedence. The serial number is excluded only when the document is
    // not in batch mode or the line has no batch.
    if (_document.isProductAndBatch() && batchId != null)
    {
      _document.excludeBatchIdForProduct(productCatalogEntryId, batchId);
    }    
    else if (_document.isProductAndSerialNumber() && serialNumber != null)
    {
      _document.excludeSerialNumberForProduct(productCatalogEntryId, serialNumber);
    }
  }  
  
  @Override
  protected int getQuickProductUnitChangeComponentId()
  {
    return QuickProductUnitChangeComponentId;
  }
  
  /**
   * True when inventory is kept per batch and the narrowing mode is NarrowToState or
   * NarrowToStateWithAdding. It uses the inventory detail level, not _detailLevel.
   */
  protected boolean isNarrowToStateForBatch()
  {        
    DocumentDetailLevel inventoryDetailLevel = _document.getInventoryDetailLevel();
    
    DocumentDefinition documentDefinition = _document.getDocumentDefinition();
    InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();                 
    
    return inventoryDetailLevel == DocumentDetailLevel.ProductAndBatch &&
       (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState || inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding);
  }
  
  /**
   * Same test as isNarrowToStateForBatch, but for inventory kept per serial number or per product
   * instance.
   */
  protected boolean isNarrowToStateForSerialNumberOrProductInstance()
  {        
    DocumentDetailLevel inventoryDetailLevel = _document.getInventoryDetailLevel();
    
    DocumentDefinition documentDefinition = _document.getDocumentDefinition();
    InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();                 
    
    return (inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber || inventoryDetailLevel == DocumentDetailLevel.ProductInstance) &&
       (inventoryNarrowingMode == InventoryNarrowingMode.NarrowToState || inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding);
  }
  
  /**
   * Stricter test: inventory per serial number only, and only in NarrowToStateWithAdding mode.
   */
  protected boolean isNarrowToStateWithAddingForSerialNumber()
  {        
    DocumentDetailLevel inventoryDetailLevel = _document.getInventoryDetailLevel();
    
    DocumentDefinition documentDefinition = _document.getDocumentDefinition();
    InventoryNarrowingMode inventoryNarrowingMode = documentDefinition.getInventoryNarrowingMode();                 
    
    return inventoryDetailLevel == DocumentDetailLevel.ProductAndSerialNumber &&
        inventoryNarrowingMode == InventoryNarrowingMode.NarrowToStateWithAdding;
  }
  
  /**
   * Retires the other non-master lines of the same product whose identifier matches the incoming
   * line. A match is turned into a deleted master line with its identifiers cleared. If it is
   * persisted, its state becomes Deleted. If it is new, it is dropped from the document. For a
   * hand-added line, only matches already marked deleted are retired.
   */
  private void removeDuplicates(AvailabilityCheckDocumentLine documentLine, boolean isHandAdded) throws Exception 
  {
    List<AvailabilityCheckDocumentLine> lines = _document.getLines();
    
    for (int i=0; i<lines.size(); i++)
    {       
      AvailabilityCheckDocumentLine item = lines.get(i);
      
      // Lines of another product and lines flagged master are skipped. This also skips a retired
      // line that the index step-back below revisits.
      if (item.getProductCatalogEntryId().equals(documentLine.getProductCatalogEntryId()) == false || item.isMasterLine())
      {
        continue;
      }
      
      boolean isDetailIdValid = false;
      
      switch (_detailLevel)
      {
        case Product:
          Integer documentLineId = documentLine.getAvailabilityCheckDocumentLineId();
          Integer itemDocumentLineId = item.getAvailabilityCheckDocumentLineId();
          
          isDetailIdValid = itemDocumentLineId != null && itemDocumentLineId.equals(documentLineId);
          break;
          
        case ProductAndBatch:
          Integer batchId = documentLine.getBatchId();
          Integer itemBatchId = item.getBatchId();
          
          isDetailIdValid = itemBatchId != null && itemBatchId.equals(batchId);
          break;
          
        case ProductAndSerialNumber:
          String serialNumber = documentLine.getSerialNumber();
          String itemSerialNumber = item.getSerialNumber();
          
          isDetailIdValid = itemSerialNumber != null && itemSerialNumber.equals(serialNumber);
          break;
          
        case ProductInstance:
          Integer productInstanceId = documentLine.getProductInstanceId();
          Integer itemProductInstanceId = item.getProductInstanceId();
          
          isDetailIdValid = itemProductInstanceId != null && itemProductInstanceId.equals(productInstanceId);
          
          break;
          
        default:
          // Any other detail level treats every slave line of the product as a duplicate.
          isDetailIdValid = true;
      }
      
      if (isDetailIdValid && (isHandAdded == false || item.isDeleted()))
      {
        item.setMasterLine(true);
        
        item.setBatchId(null);
        item.setBatchNumber(null);
        item.setSerialNumber(null);
        item.setProductInstanceId(null);                       
        
        item.setIsDeleted(true);
        
        if (item.getState() != EntityState.New)
        {
          item.setState(EntityState.Deleted);
        }
        else 
        {
          item.setAvailabilityCheckDocumentLineId(null);
          
          // Only lines that were never stored are taken out of the list. A stored line stays, so
          // the deletion can be saved.
          lines.remove(i);      
        }                        
        
        // Steps the index back after every match. If the line was removed, the next line moves
        // into slot i. If it was kept, slot i is revisited and skipped because the line is now
        // flagged master.
        i--;          
      }      
    }                   
  }    
    
  /**
   * Gives the line's batch id back to the product, or else its serial number when there is no
   * batch. Nothing happens when both are null.
   */
  private void restoreBatchIdOrSerialNumber(AvailabilityCheckDocumentLineEx documentLine, Integer productCatalogEntryId) 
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
}
