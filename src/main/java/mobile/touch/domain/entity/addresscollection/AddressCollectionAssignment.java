package mobile.touch.domain.entity.addresscollection;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Assignment of address collection definition to a specific element of the forms.
 */
public class AddressCollectionAssignment extends TouchEntityElement
{
	/**
	 * Entity descriptor shared by the constructor and find, tying instances to the
	 * AddressCollectionAssignment entity.
	 */
	private static final Entity _entity = EntityType.AddressCollectionAssignment.getEntity();
	
	private Integer _addressCollectionAssignmentId;
	private Integer _addressCollectionDefinitionId;
	/**
	 * These two mode ids have namesakes on AddressCollectionDefinition. Nothing in this class
	 * copies them from there, so each assignment holds its own values.
	 */
	private Integer _defaultValueUserModeId;
	private Integer _defaultValuesModeId;
	/**
	 * Entity element id and entity id are kept as raw ids; no entity is loaded from them here.
	 */
	private Integer _entityElementId;
	private Integer _entityId;
	
	/**
	 * Constructor.
	 */
	public AddressCollectionAssignment()
	{
		super(_entity);
	}
	
	/**
	 * Find Address Collection Assignment accoridng to indicated parameters.
	 * @param addressCollectionAssignmentId Address Collection Assignment identifier.
	 * @return Address Collection Assignment entity object.
	 * @throws Exception
	 */
	public static AddressCollectionAssignment find(int addressCollectionAssignmentId) throws Exception
	{
		// The key name must match the identity column the finder expects for this entity.
		EntityIdentity entityIdentity = new EntityIdentity("AddressCollectionAssignmentId", addressCollectionAssignmentId);
		
		// A null result from the finder passes through the cast unchanged. A result of another
		// type fails with ClassCastException.
		return (AddressCollectionAssignment)EntityElementFinder.find(entityIdentity, _entity);
	}
	
	/**
	 * Get Address Collection Assignment identifier.
	 * @return Address Collection Assignment identifier.
	 */
	public Integer getAddressCollectionAssignmentId()
	{
		return _addressCollectionAssignmentId;
	}
	
	/**
	 * Set Address Collection Assignment identifier.
	 * @param addressCollectionAssignmentId Address Collection Assignment identifier.
	 */
	public void setAddressCollectionAssignmentId(Integer addressCollectionAssignmentId)
	{
		_addressCollectionAssignmentId = addressCollectionAssignmentId;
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
}
