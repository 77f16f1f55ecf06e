package mobile.touch.domain.entity.addresscollection;

import android.util.SparseArray;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;
import zallatia.common.entity.EntityState;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Occurrence of the Address Collection Definition entity.
 */
public class AddressCollection extends TouchEntityElement
{
	/**
	 * Entity descriptor shared by the constructor and by find, so every instance and lookup
	 * targets the AddressCollection entity.
	 */
	private static final Entity _entity = EntityType.AddressCollection.getEntity();

	private Integer _addressCollectionDefinitionId;
	private Integer _addressCollectionId;
	private Integer _entityElementId;
	private Integer _entityId;

	private AddressCollectionDefinition _addressCollectionDefinition;
	
	/**
	 * Items grouped by address collection item definition id, one list per id. SparseArray keys
	 * are primitive int, so a null Integer id throws NullPointerException when it is unboxed.
	 */
	private SparseArray<List<AddressCollectionItem>> _addressColletionItems = new SparseArray<List<AddressCollectionItem>>();
	
	
	/**
	 * Constructor.
	 */
	public AddressCollection()
	{
		super(_entity);
		// A new collection starts with id 0, not null.
		_addressCollectionId = 0;
	}
	
	/**
	 * Find Address Collection according to indicated identifier.
	 * @param addressCollectionId Address Collection Identifier
	 * @return Address Collection object.
	 */
	public static AddressCollection find(int addressCollectionId) throws Exception
	{
		EntityIdentity categoryIdentity = new EntityIdentity("AddressCollectionId", addressCollectionId);
	
		return (AddressCollection)EntityElementFinder.find(categoryIdentity, _entity);
	}
	
	/**
	 * Creates the list for a definition id on its first item and then appends. Equal items are not
	 * filtered out, so adding the same item twice stores it twice.
	 */
	public void addAddressItem(Integer addressCollectionItemDefinitionId, AddressCollectionItem addressCollectionItem)
	{
		List<AddressCollectionItem> addresses = _addressColletionItems.get(addressCollectionItemDefinitionId);
		
		if (addresses == null)
		{
			addresses = new ArrayList<AddressCollectionItem>();			
			_addressColletionItems.put(addressCollectionItemDefinitionId, addresses);
		}

		addresses.add(addressCollectionItem);
	}
	
	public void addAllAddressItems(Integer addressCollectionItemDefinitionId, List<AddressCollectionItem> addressCollectionItems)
	{
		// Replaces any list already held for this id. The caller's list is stored as given, so
		// later changes to it show up here.
		_addressColletionItems.put(addressCollectionItemDefinitionId, addressCollectionItems);
	}
	
	/**
	 * Get Address Collection Definition.
	 * @return Address Collection Definition entity object.
	 */
	public AddressCollectionDefinition getAddressCollectionDefinition() throws Exception
	{
		// Loaded once and cached. The id must be set before the first call, because unboxing a
		// null id to int for find throws. Changing the id later does not reload an already cached
		// definition.
		if (_addressCollectionDefinition == null)
			_addressCollectionDefinition = AddressCollectionDefinition.find(_addressCollectionDefinitionId);
		
		return _addressCollectionDefinition;
	}
	
	/**
	 * Set Address Collection Definition.
	 * @param addressCollectionDefinition Address Collection Definition entity object.
	 */
	public void setAddressCollectionDefinition(AddressCollectionDefinition addressCollectionDefinition)
	{
		_addressCollectionDefinition = addressCollectionDefinition;
	}
	
	/**
	 * Get Address Collection Definition identifier.
	 * @return Address Collection Definition identifier.
	 */
	public Integer getAddressCollectionDefinitionId()
	{
		return _addressCollectionDefinitionId;
	}
	
	/**
	 * Set Address Collection Definition identifier.
	 * @param addressCollectionDefinitionId Address Collection Definition identifier.
	 */
	public void setAddressCollectionDefinitionId(Integer addressCollectionDefinitionId)
	{
		_addressCollectionDefinitionId = addressCollectionDefinitionId;
	}
	
	/**
	 * Get Address Collection identifier.
	 * @return Address Collection identifier.
	 */
	public Integer getAddressCollectionId()
	{
		return _addressCollectionId;
	}
	
	/**
	 * Set Address Collection identifier.
	 * @param addressCollectionId Address Collection identifier.
	 */
	public void setAddressCollectionId(Integer addressCollectionId)
	{
		_addressCollectionId = addressCollectionId;
	}
	
	public List<AddressCollectionItem> getAddressItems(Integer addressCollectionItemDefinitionId)
	{
		// Returns null when no list exists for the id. Otherwise it returns the stored list
		// itself, so changes to it alter this collection.
		return _addressColletionItems.get(addressCollectionItemDefinitionId);
	}
	
	/**
	 * Flattens all lists in ascending definition id order, since SparseArray keeps its keys
	 * sorted. Deleted items are included here, unlike in size().
	 */
	public List<AddressCollectionItem> getAllAddressItems()
	{
		List<AddressCollectionItem> addresses = new ArrayList<>();
		
		for (int i = 0; i < _addressColletionItems.size(); i++)
		{
			List<AddressCollectionItem> addressItems = _addressColletionItems.valueAt(i);
			
			addresses.addAll(addressItems);
		}
		
		return addresses;
	}
	
	/**
	 * Get Entity Element identifier. 
	 * @return Entity Element identifier.
	 */
	public Integer getEntityElementId()
	{
		return _entityElementId;
	}
	
	/**
	 * Set Entity Element identifier. 
	 * @param entityElementId Entity Element identifier.
	 */
	public void setEntityElementId(Integer entityElementId)
	{
		_entityElementId = entityElementId;
	}
	
	/**
	 * Get Entity Identifier.
	 * @return Entity identifier.
	 */
	public Integer getEntityId()
	{
		return _entityId;
	}
	
	/**
	 * Set Entity Identifier. 
	 * @param entityId Entity identifier.
	 */
	public void setEntityId(Integer entityId)
	{
		_entityId = entityId;
	}
	
	/**
	 * Counts only items whose state is not Deleted, across all definitions. For example, lists of
	 * 3 and 2 items with one deleted give 4, while getAllAddressItems() returns 5.
	 */
	public int size()
	{
		int numberOfActiveItems = 0;
		
		for (int i = 0; i < _addressColletionItems.size(); i++)
		{
			List<AddressCollectionItem> definitionAddressItems = _addressColletionItems.valueAt(i);
			
			for (int j = 0; j < definitionAddressItems.size(); j++)
			{
				AddressCollectionItem addressCollectionItem = definitionAddressItems.get(j);
				
				if (addressCollectionItem.getState() != EntityState.Deleted)
					numberOfActiveItems++;
			}
		}
		
		return numberOfActiveItems;
	}
}
