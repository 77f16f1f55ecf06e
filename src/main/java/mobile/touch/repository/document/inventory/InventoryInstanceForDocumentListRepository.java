/*
 * Builds a three-column table that names the inventories a document works with: section name,
 * inventory type name and inventory instance name. getData takes the Document from the entity
 * data, defines the columns, then adds up to four rows. There is one row for each inventory slot
 * (main, value, related, related value), added only when that slot's inventory type is present and
 * requires an instance. The section name comes from mapping the slot's action type through
 * InventoryRepository. The instance name is read from the database through the shared
 * InventoryInstanceRepository.
 */
package mobile.touch.repository.document.inventory;

import zallatia.common.FilterManager;
import zallatia.common.SortManager;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityData;
import zallatia.common.exception.LibraryException;
import zallatia.common.repository.ClientRequestInfo;
import zallatia.common.repository.RepositoryIdentity;
import zallatia.data.Data;
import zallatia.data.DataColumn;
import zallatia.data.DataColumnCollection;
import zallatia.data.DataTable;
import zallatia.data.IData;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.entity.document.Document;
import mobile.touch.domain.entity.document.DocumentDefinition;
import mobile.touch.domain.entity.document.inventory.InventoryDocumentActionType;
import mobile.touch.domain.entity.document.inventory.InventoryType;

import neon.core.repository.GenericDataDbRepository;

public class InventoryInstanceForDocumentListRepository
	extends GenericDataDbRepository
{
	
	/**
	 * Created along with this repository, so constructing it also obtains a database connector;
	 * that lookup must succeed or construction throws.
	 */
	private InventoryInstanceRepository _inventoryRepository = new InventoryInstanceRepository();
	
	/**
	 * Contstructor.
     * @param repositoryIdentity Repository identity
	 * @throws Exception
	 */
	public InventoryInstanceForDocumentListRepository(RepositoryIdentity repositoryIdentity) throws Exception
	{	
		super(repositoryIdentity);
	}

	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData)
			throws Exception 
	{
		// Delegates to the full overload with no sort order and no filter.
		return this.getData(clientInformation, entityData, null, null);
	}
	
	@Override
	public IData getData(ClientRequestInfo clientInformation, EntityData entityData, SortManager orders, FilterManager filterManager)
			throws Exception
	{
		Document document = this.findDocument(entityData);
		
		if(document == null)
		{
			// Without a Document there is nothing to describe, so an exception with a translated
			// message is thrown instead of returning an empty table.
			throw new LibraryException(Dictionary.getInstance().translate("dd0e5aa5-7e7a-4ec3-82d6-f15a966c344f", "Nie znaleziono encji dokumentu.", ContextType.Error));
		}
			
		DataTable dataTable = new DataTable();
		// Columns must be loaded before rows, because createRow supplies positional arrays that
		// are matched to the column order.
		this.loadColumns(dataTable);

		this.addRows(document, dataTable);

		IData result = new Data(dataTable);
		return result;
	}
	
	/**
	 * Builds one row for a single inventory slot; the instance name is null when no dbo_Inventory
	 * record matches the id.
	 */
	private void addRow(InventoryDocumentActionType inventoryActionType, InventoryType inventoryType, Integer inventoryInstanceId, DataTable dataTable) throws Exception
	{
		String sectionName = InventoryRepository.inventoryActionToSectionName(inventoryActionType);
		String inventoryTypeName = inventoryType.getName();
        String inventoryInstanceName = this._inventoryRepository.getInstanceName(inventoryInstanceId);
		this.createRow(sectionName, inventoryTypeName, inventoryInstanceName, dataTable);
	}

	private void addRows(Document document, DataTable dataTable) throws Exception
	{
		DocumentDefinition definition = document.getDocumentDefinition();

        InventoryType inventory = document.getInventoryType();
        InventoryDocumentActionType inventoryDocActionType = definition.getInventoryDocumentActionType();
        Integer inventoryId = document.getInventoryEntityElementId();
        // A slot yields a row only if its type exists and requires an instance. For example, a
        // main inventory that needs an instance plus a value inventory that does not gives exactly
        // one row.
        if((inventory != null) && (inventory.isInventoryInstanceRequired()))		
            this.addRow(inventoryDocActionType, inventory, inventoryId, dataTable);
		
        // The value slot's action type comes from the document definition, like the main slot's,
        // while the two related slots read theirs from the document itself.
        inventoryDocActionType = definition.getValueInventoryDocumentActionType();
        inventory = document.getValueInventoryType();
        inventoryId = document.getValueInventoryEntityElementId();
        if((inventory != null) && (inventory.isInventoryInstanceRequired()))
            this.addRow(inventoryDocActionType, inventory, inventoryId, dataTable);

        inventoryDocActionType = document.getRelatedInventoryDocumentActionType();
        inventory = document.getRelatedInventoryType();
        inventoryId = document.getRelatedInventoryEntityElementId();
        if((inventory != null) && (inventory.isInventoryInstanceRequired()))
            this.addRow(inventoryDocActionType, inventory, inventoryId, dataTable);
		        
		inventoryDocActionType = document.getRelatedValueInventoryDocumentActionType();
        inventory = document.getRelatedValueInventoryType();
        inventoryId = document.getRelatedValueInventoryEntityElementId();
		if((inventory != null) && (inventory.isInventoryInstanceRequired()))
			this.addRow(inventoryDocActionType, inventory, inventoryId, dataTable);
	}

	private void createRow(String recipient, String inventoryName, String instanceName, DataTable dataTable)
	{
		// Element order must follow the column order set in loadColumns: section, type name,
		// instance name.
		Object[] row = {recipient, inventoryName, instanceName};
		
		dataTable.loadDataRow(row);
	}

	private Document findDocument(EntityData entityData)
	{
		Entity entity = EntityType.Document.getEntity();
		// Returns the first Document element in the entity data, or whatever getFirstElement
		// yields when none exists; getData treats null as missing.
		Document document = (Document)entityData.getFirstElement(entity);
		
		return document;
	}

	private void loadColumns(DataTable dataTable)
	{
		DataColumnCollection dataColumns = new DataColumnCollection();

        // The names and the order in which columns are added here define the layout that every row
        // array must follow.
        DataColumn recipeint = new DataColumn("SectionName");
        dataColumns.add(recipeint);
		
		DataColumn inventoryTypeName = new DataColumn("InventoryTypeName"); 
		dataColumns.add(inventoryTypeName);
		
		DataColumn inventoryInstanceName = new DataColumn("InventoryInstanceName");
		dataColumns.add(inventoryInstanceName);
		
		//load columns
		dataTable.loadColumns(dataColumns);
	}
}
