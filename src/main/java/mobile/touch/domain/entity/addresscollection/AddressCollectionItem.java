package mobile.touch.domain.entity.addresscollection;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

/**
 * Occurrence of an address collection item definition.
 */
public class AddressCollectionItem extends TouchPersistanceEntityElement
{
	/**
	 * Entity descriptor shared by the constructor and find. Unlike the other classes here, this
	 * one extends the persistence base class.
	 */
	private static final Entity _entity = EntityType.AddressCollectionItem.getEntity();
	
	private Integer _addressCollectionId;
	private Integer _addressCollectionItemDefinitionId;
	private Integer _addressCollectionItemId;
	
	private AddressCollectionItemDefinition _addressCollectionItemDefinition;
		
	private Integer _addressOfPartyRoleId;
	private Integer _partyAddressId;
	private String _partyRoleName;
	private String _selectedAddress;
	
	/**
	 * Read and written through getManualAddress and setManualAddress. It is one of the fields that
	 * equals compares.
	 */
	private String _address;
	
	private String _addressUseName;
	
	/**
	 * Flags are held as Integer, so they can be null as well as any number.
	 */
	private Integer _isManual;
	private Integer _isRequired;
	
	/**
	 * Constructor.
	 */
	public AddressCollectionItem()
	{
		super(_entity, null);
	}
	
	/**
	 * Find Address Collection Item for specified parameters.
	 * @param addressCollectionItemId Address Collection Item identifier.
	 * @return Address Collection Item.
	 */
	public static AddressCollectionItem find(int addressCollectionItemId) throws Exception
	{
		EntityIdentity categoryIdentity = new EntityIdentity("AddressCollectionItemId", addressCollectionItemId);
	
		return (AddressCollectionItem)EntityElementFinder.find(categoryIdentity, _entity);
	}
	
	/**
	 * @see java.lang.Object#equals(Object) 
	 */
	@Override
	public boolean equals(Object obj)
	{		
		boolean isEqual;		
		
		if (this == obj)
            return true;
		
		// Comparing with getClass means a subclass instance is never equal to an
		// AddressCollectionItem.
		if (obj == null || getClass() != obj.getClass())
			isEqual = false;
		else
		{
			AddressCollectionItem addressCollectionItem = (AddressCollectionItem)obj;	
					
			// This item's definition id must be non-null, or equals throws. A null on the other
			// item only makes this comparison false.
			boolean isDefinitionEqual = _addressCollectionItemDefinitionId.equals(addressCollectionItem._addressCollectionItemDefinitionId);
					
			// Null matches null for address, party address id and party role id; a null never
			// matches a value.
			boolean isAddressEqual = false;
			
			if (_address == null && addressCollectionItem._address == null)
				isAddressEqual = true;
			else if (_address != null && addressCollectionItem._address != null && _address.equals(addressCollectionItem._address))
				isAddressEqual = true;
			
			boolean isPartyAddressEqual = false;
			
			if (_partyAddressId == null && addressCollectionItem._partyAddressId == null)
				isPartyAddressEqual = true;
			else if (_partyAddressId != null && addressCollectionItem._partyAddressId != null && _partyAddressId.equals(addressCollectionItem._partyAddressId))
				isPartyAddressEqual = true;
			
			boolean isAddressRoleEqual = false;
			
			if (_addressOfPartyRoleId == null && addressCollectionItem._addressOfPartyRoleId == null)
				isAddressRoleEqual = true;
			else if (_addressOfPartyRoleId != null && addressCollectionItem._addressOfPartyRoleId != null && _addressOfPartyRoleId.equals(addressCollectionItem._addressOfPartyRoleId))
				isAddressRoleEqual = true;
					
			
			// Equal content wins regardless of ids. For example, two items with definition 5,
			// party address 10 and the other two fields null are equal even with item ids 1 and 2.
			if (isDefinitionEqual && isAddressEqual && isPartyAddressEqual && isAddressRoleEqual)				
				isEqual = true;
			else
				isEqual = _addressCollectionItemId != null && _addressCollectionItemId.equals(addressCollectionItem._addressCollectionItemId);
		}
				
		return isEqual;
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
	
	/**
	 * Get Address Collection Item Definition entity.
	 * @return Address Collection Item Definition entity.
	 */
	public AddressCollectionItemDefinition getAddressCollectionItemDefinition() throws Exception
	{
		// Loaded once and cached, as in AddressCollection. The definition id must be set first,
		// and changing it later does not refresh the cache.
		if (_addressCollectionItemDefinition == null)
			_addressCollectionItemDefinition = AddressCollectionItemDefinition.find(_addressCollectionItemDefinitionId);
		
		return _addressCollectionItemDefinition;
	}
	
	/**
	 * Set Address Collection Item Definition entity.
	 * @param addressCollectionItemDefinition Address Collection Item Definition entity.
	 */
	public void setAddressCollectionItemDefinition(AddressCollectionItemDefinition addressCollectionItemDefinition)
	{
		_addressCollectionItemDefinition = addressCollectionItemDefinition;
	}
	
	/**
	 * Get Address Collection Item Definition identifier.
	 * @return Address Collection Item Definition identifier.
	 */
	public Integer getAddressCollectionItemDefinitionId()
	{
		return _addressCollectionItemDefinitionId;
	}
	
	/**
	 * Set Address Collection Item Definition identifier.
	 * @param addressCollectionItemDefinitionId Address Collection Item Definition identifier.
	 */
	public void setAddressCollectionItemDefinitionId(Integer addressCollectionItemDefinitionId)
	{
		_addressCollectionItemDefinitionId = addressCollectionItemDefinitionId;
	}
	
	/**
	 * Get Address Collection Item identifier.
	 * @return Address Collection Item identifier.
	 */
	public Integer getAddressCollectionItemId()
	{
		return _addressCollectionItemId;
	}
	
	/**
	 * Set Address Collection Item identifier.
	 * @param addressCollectionItemId Address Collection Item identifier.
	 */
	public void setAddressCollectionItemId(Integer addressCollectionItemId)
	{
		_addressCollectionItemId = addressCollectionItemId;
	}
	
	/**
	 * Get Address of Party Role identifier.
	 * @return Address of Party Role identifier.
	 */
	public Integer getAddressOfPartyRoleId()
	{
		return _addressOfPartyRoleId;
	}
	
	/**
	 * Set Address of Party Role identifier.
	 * @param addressOfPartyRoleId Address of Party Role identifier.
	 */
	public void setAddressOfPartyRoleId(Integer addressOfPartyRoleId)
	{
		_addressOfPartyRoleId = addressOfPartyRoleId;
	}
	
	/**
	 * Get Address Use name.
	 * @return Address Use name.
	 */
	public String getAddressUseName()
	{
		return _addressUseName;
	}
	
	/**
	 * Set Address Use name.
	 * @param addressUseName Address Use name.
	 */
	public void setAddressUseName(String addressUseName)
	{
		_addressUseName = addressUseName;
	}

	/**
	 * Get Is Manual.
	 * @return Is Manual.
	 */
	public Integer getIsManual()
	{
		return _isManual;
	}
	
	/**
	 * Set Is Manual.
	 * @param isManual Is Manual.
	 */
	public void setIsManual(Integer isManual)
	{
		_isManual = isManual;
	}
	
	
	public Integer getIsRequired()
	{
		return _isRequired;
	}

	public void setIsRequired(Integer isRequired)
	{
		this._isRequired = isRequired;
	}

	public String getManualAddress()
	{
		return _address;
	}
	
	public void setManualAddress(String address)
	{
		_address = address;
	}
	
	/**
	 * Get party address identifier.
	 * @return Party address identifier.
	 */
	public Integer getPartyAddressId()
	{
		return _partyAddressId;
	}
	
	/**
	 * Set party address identifier.
	 * @param partyAddressId party address identifier.
	 */
	public void setPartyAddressId(Integer partyAddressId)
	{
		_partyAddressId = partyAddressId;
	}
	
	/**
	 * Get party role name.
	 * @return party role name.
	 */
	public String getPartyRoleName()
	{
		return _partyRoleName;
	}
	
	/**
	 * Set party role name.
	 * @param partyRoleName party role name.
	 */
	public void setPartyRoleName(String partyRoleName)
	{
		_partyRoleName = partyRoleName;
	}
	
	/**
	 * Get selected address.
	 * @return selected address.
	 */
	public String getSelectedAddress()
	{
		return _selectedAddress;
	}
	
	/**
	 * Set selected address.
	 * @param selectedAddress selected address.
	 */
	public void setSelectedAddress(String selectedAddress)
	{
		_selectedAddress = selectedAddress;
	}
}
