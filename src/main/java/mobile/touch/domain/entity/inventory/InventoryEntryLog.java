package mobile.touch.domain.entity.inventory;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Log record that refers to an entry by entity id and element id. The matching inventory entry is
 * built in memory on first request.
 */
public class InventoryEntryLog extends TouchEntityElement
{
	//#region Members
	
	private static final Entity _entity;
	
	private Integer _entryEntityElementId;
	
	private Integer _entryEntityId;
	
	private InventoryEntry _inventoryEntry;
	
	private Integer _inventoryEntryLogId;
	
	//#endregion
	
	//#region Constructor
	
	static
	{
		_entity = new Entity(EntityType.InventoryEntryLog.getValue());
	}
	
	public InventoryEntryLog()
	{
		super(_entity);
	}
	
	//#endregion

	//#region Finder
	
	/**
	 * Find inventory entry log.
	 * 
	 * @param inventoryEntryLogId inventory entry log id
	 * @return inventory entry log
	 * @throws Exception
	 */
	public static InventoryEntryLog find(int inventoryEntryLogId)
		throws Exception
	{
		EntityIdentity entityIdentity =
			new EntityIdentity("InventoryEntryLogId", inventoryEntryLogId);
		
		InventoryEntryLog result =
			(InventoryEntryLog)EntityElementFinder.find(entityIdentity, _entity);
		
		return result;
	}

	//#endregion
	
	//#region Getters & setters

	/**
	 * Get inventory entry
	 * 
	 * @return inventory entry
	 */
	public InventoryEntry getInventoryEntry()
			throws Exception
	{
		//Create fake inventory entry.
		this.createFakeInventoryEntry();

		// Null when the log does not point at a product or has no entry element id.
		return _inventoryEntry;
	}

	/**
	 * Get inventory entry log id.
	 * 
	 * @return inventory entry log id
	 */
	public Integer getInventoryEntryLogId()
	{
		return _inventoryEntryLogId;
	}
	
	public void setInventoryEntryLogId(Integer inventoryEntryLogId)
	{
		this._inventoryEntryLogId = inventoryEntryLogId;
	}

	/**
	 * Set entry entity element id.
	 * 
	 * @param entryEntityElementId entity element id
	 */
	public void setEntryEntityElementId(Integer entryEntityElementId)
	{
		this._entryEntityElementId = entryEntityElementId;
	}

	/**
	 * Set entry entity id.
	 * 
	 * @param entryEntityId entity id
	 */
	public void setEntryEntityId(Integer entryEntityId)
	{
		this._entryEntityId = entryEntityId;
	}

	//#endregion

	//#region Helper methods

	/**
	 * Create fake inventory entry.
	 * 
	 * @throws Exception exception if occurs
	 */
	private void createFakeInventoryEntry()
		throws Exception
	{
		// Built only once, so changing the entry ids after the first call does not rebuild it. Set
		// the ids before reading the entry.
		if ((_inventoryEntry == null) &&
			(_entryEntityId == EntityType.Product.getValue()) &&
			(_entryEntityElementId != null))
		{
			//Create fake inventory entry.
			_inventoryEntry = new InventoryEntry();
			// Id 0 and the Unchanged state mark this entry as built here from the log, not loaded
			// by find.
			_inventoryEntry.setInventoryEntryId(0);
			_inventoryEntry.setEntryEntityId(_entryEntityId);
			_inventoryEntry.setEntryEntityElementId(_entryEntityElementId);
			_inventoryEntry.setState(EntityState.Unchanged);
			// Must follow the id setters, because the product lookup reads the entry entity and
			// element ids.
			_inventoryEntry.loadProductProperties();
		}
	}

	//#endregion
}
