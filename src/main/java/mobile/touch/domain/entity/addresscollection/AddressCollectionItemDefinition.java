package mobile.touch.domain.entity.addresscollection;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Representation of elements of an address collection.
 */
public class AddressCollectionItemDefinition extends TouchEntityElement
{
	/**
	 * Entity descriptor shared by the constructor and find.
	 * AddressCollectionItem.getAddressCollectionItemDefinition loads through this class's find.
	 */
	private static final Entity _entity = EntityType.AddressCollectionItemDefinition.getEntity();
		
	/**
	 * The filter and rule set fields are held only as ids. Nothing in this class evaluates them.
	 */
	private Integer _activityContextFilterDefinitionId;
	private Integer _addressCollectionDefinitionId;
	/**
	 * This is the same id that AddressCollectionItem carries and that AddressCollection groups its
	 * items by.
	 */
	private Integer _addressCollectionItemDefinitionId;
	/**
	 * Stored as a raw Integer. AddressOrigin.getType converts it and returns null for unmatched
	 * values.
	 */
	private Integer _addressOriginId;
	private Integer _availabilityRuleSetId;
	/**
	 * A primitive boolean, so it defaults to false when never set, while the Integer fields
	 * default to null.
	 */
	private boolean _isMultipleSelection;
	private Integer _manualEntryRuleSetId;
	private String _name;
	private Integer _requiredRuleSetId;
	
	/**
	 * Constructor.
	 */
	public AddressCollectionItemDefinition()
	{
		super(_entity);
	}
	
	/**
	 * Find Address Collection Definition Item according to given parameters.
	 * @param addressCollectionItemDefinitionId Address Collection Definition Item identifier.
	 * @return Address Collection Definition Item.
	 * @throws Exception
	 */
	public static AddressCollectionItemDefinition find(int addressCollectionItemDefinitionId) throws Exception
	{
		// The key name must match the identity column the finder expects for this entity.
		EntityIdentity entityIdentity = new EntityIdentity("AddressCollectionItemDefinitionId", addressCollectionItemDefinitionId);
		
		return (AddressCollectionItemDefinition)EntityElementFinder.find(entityIdentity, _entity);
	}

	
	/**
	 * Get Activity Context Filter Definition identifier.
	 * @return Activity Context Filter Definition identifier.
	 */
	public Integer getActivityContextFilterDefinitionId()
	{
		return _activityContextFilterDefinitionId;
	}
	
	/**
	 * Set Activity Context Filter Definition identifier.
	 * @param activityContextFilterDefinitionId Activity Context Filter Definition identifier.
	 */
	public void setActivityContextFilterDefinitionId(Integer activityContextFilterDefinitionId)
	{
		_activityContextFilterDefinitionId = activityContextFilterDefinitionId;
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
	 * Get Address Origin identifier.
	 * @return Address Origin identifier.
	 */
	public Integer getAddressOriginId()
	{
		return _addressOriginId;
	}
	
	/**
	 * Set Address Origin identifier.
	 * @param addressOriginId Address Origin identifier.
	 */
	public void setAddressOriginId(Integer addressOriginId)
	{
		_addressOriginId = addressOriginId;
	}
	
	/**
	 * Get Availability Rule Set identifier.
	 * @return Availability Rule Set identifier.
	 */
	public Integer getAvailabilityRuleSetId()
	{
		return _availabilityRuleSetId;
	}
	
	/**
	 * Set Availability Rule Set identifier.
	 * @param availabilityRuleSetId Availability Rule Set identifier.
	 */
	public void setAvailabilityRuleSetId(Integer availabilityRuleSetId)
	{
		_availabilityRuleSetId = availabilityRuleSetId;
	}
	
	/**
	 * Get Is Multiple Selection.
	 * @return Is Multiple Selection.
	 */
	public boolean getIsMultipleSelection()
	{
		return _isMultipleSelection;
	}
	
	/**
	 * Set Is Multiple Selection.
	 * @param isMultipleSelection Is Multiple Selection.
	 */
	public void setIsMultipleSelection(boolean isMultipleSelection)
	{
		_isMultipleSelection = isMultipleSelection;
	}
	
	/**
	 * Get Manual Entry Rule Set identifier.
	 * @return Manual Entry Rule Set identifier.
	 */
	public Integer getManualEntryRuleSetId()
	{
		return _manualEntryRuleSetId;
	}
	
	/**
	 * Set Manual Entry Rule Set identifier.
	 * @param manualEntryRuleSetId Manual Entry Rule Set identifier.
	 */
	public void setManualEntryRuleSetId(Integer manualEntryRuleSetId)
	{
		_manualEntryRuleSetId = manualEntryRuleSetId;
	}
	
	/**
	 * Get Name.
	 * @return Name.
	 */
	public String getName()
	{
		return _name;
	}
	
	/**
	 * Set Name.
	 * @param name Name.
	 */
	public void setName(String name)
	{
		_name = name;
	}
	
	/**
	 * Get Required Rule Set.
	 * @return Required Rule Set.
	 */
	public Integer getRequiredRuleSetId()
	{
		return _requiredRuleSetId;
	}
	
	/**
	 * Set Required Rule Set.
	 * @param requiredRuleSetId Required Rule Set.
	 */
	public void setRequiredRuleSetId(Integer requiredRuleSetId)
	{
		_requiredRuleSetId = requiredRuleSetId;
	}	
}
