package mobile.touch.domain.entity.addresscollection;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Representation of address collection definitions.
 */
public class AddressCollectionDefinition extends TouchEntityElement
{
	/**
	 * Entity descriptor shared by the constructor and find.
	 * AddressCollection.getAddressCollectionDefinition loads through this class's find.
	 */
	private static final Entity _entity = EntityType.AddressCollectionDefinition.getEntity();
	private Integer _addressCollectionDefinitionId;
	/**
	 * Stored as a raw Integer rather than as AddressType. AddressType.getType turns such a value
	 * into the enum and returns null when nothing matches.
	 */
	private Integer _addressTypeId;
	private Integer _defaultValueUserModeId;
	private Integer _defaultValuesModeId;
	/**
	 * Display name and name are independent fields; neither is derived from the other here.
	 */
	private String _displayName;
	private String _name;
		
	/**
	 * Constructor.
	 */
	public AddressCollectionDefinition()
	{
		super(_entity);		
	}

	/**
	 * Find Address Collection Definition accoridng to indicated parameters.
	 * @param addressCollectionDefinitionId Address Collection Definition identifier.
	 * @return Address Collection Definition entity object.
	 * @throws Exception
	 */
	public static AddressCollectionDefinition find(int addressCollectionDefinitionId) throws Exception
	{
		EntityIdentity entityIdentity = new EntityIdentity("AddressCollectionDefinitionId", addressCollectionDefinitionId);
		
		return (AddressCollectionDefinition)EntityElementFinder.find(entityIdentity, _entity);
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
	 * Get Address Type identifier.
	 * @return Address Type identifier.
	 */
	public Integer getAddressTypeId()
	{
		return _addressTypeId;
	}

	/**
	 * Set Address Type identifier.
	 * @param addressTypeId Address Type identifier.
	 */
	public void setAddressTypeId(Integer addressTypeId)
	{
		_addressTypeId = addressTypeId;
	}

	/**
	 * Get Default Value User Mode identifier.
	 * @return Default Value User Mode identifier.
	 */
	public Integer getDefaultValueUserModeId()
	{
		return _defaultValueUserModeId;
	}

	/**
	 * Set Default Value User Mode identifier.
	 * @param defaultValueUserModeId Default Value User Mode identifier.
	 */
	public void setDefaultValueUserModeId(Integer defaultValueUserModeId)
	{
		_defaultValueUserModeId = defaultValueUserModeId;
	}

	/**
	 * Get Default Values Mode identifier.
	 * @return Default Values Mode identifier.
	 */
	public Integer getDefaultValuesModeId()
	{
		return _defaultValuesModeId;
	}

	/**
	 * Set Default Values Mode identifier.
	 * @param defaultValuesModeId Default Values Mode identifier.
	 */
	public void setDefaultValuesModeId(Integer defaultValuesModeId)
	{
		_defaultValuesModeId = defaultValuesModeId;
	}

	/**
	 * Get Display Name.
	 * @return Display Name.
	 */
	public String getDisplayName()
	{
		return _displayName;
	}

	/**
	 * Set Display Name.
	 * @param displayName Display Name.
	 */
	public void setDisplayName(String displayName)
	{
		_displayName = displayName;
	}

	/**
	 * Get name.
	 * @return Name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Set name.
	 * @param name Name.
	 */
	public void setName(String name)
	{
		_name = name;
	}
}
