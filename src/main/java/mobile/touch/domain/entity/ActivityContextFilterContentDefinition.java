/*
 * Holds one content rule of an activity context filter. It links to a filter definition id and
 * stores a party role type, a party relationship type, a group number, an include flag and a
 * sequence. Two lists carry attribute restrictions and role definitions, and they are set only
 * through their setters. Every field is plain state with no derived values, and all instances
 * share one entity descriptor.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;

import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Definicja warunków na podstawie których aktywność jest dostępna.
 */
public class ActivityContextFilterContentDefinition extends TouchEntityElement
{
	/**
	 * Static, so it is resolved once when the class loads and is shared by all instances.
	 */
	private static final Entity _entity = EntityType.ActivityContextFilterContentDefinition.getEntity();
	private Integer _activityContextFilterContentDefinitionId;
	private Integer _activityContextFilterDefinitionId;
	private Integer _partyRoleTypeId;
	private Integer _groupNumber;
	private Integer _partyRelationshipTypeId;
	private Boolean _include;
	private Integer _sequence;

	private List<ActivityContextFilterContentRestrictionDefinition> _attributeRestrictionCollection;
	private List<ActivityContextFilterRoleDefinition> _filterRoleDefinitionList;

    /**
     * All fields stay null, and the state is New as set by the base class.
     */
    public ActivityContextFilterContentDefinition()  
    {
        super(_entity);        
    }
    
    /**
     * This constructor fills only the scalar fields; both lists stay null until their setters are
     * called.
     */
    public ActivityContextFilterContentDefinition(Integer activityContextFilterContentDefinitionId,
    											  Integer activityContextFilterDefinitionId,
    											  Integer partyRoleTypeId,
    											  Integer groupNumber,
    											  Integer partyRelationshipTypeId,
    											  Boolean include,
    											  Integer sequence) 
    {
    	super(_entity);
    	_activityContextFilterContentDefinitionId = activityContextFilterContentDefinitionId;
    	_activityContextFilterDefinitionId = activityContextFilterDefinitionId;
    	_partyRoleTypeId = partyRoleTypeId;
    	_groupNumber = groupNumber;
    	_partyRelationshipTypeId = partyRelationshipTypeId;
    	_include = include;
    	_sequence = sequence;
    }

	public Integer getActivityContextFilterContentDefinitionId()
	{
		return _activityContextFilterContentDefinitionId;
	}
	
	public void setActivityContextFilterContentDefinitionId(Integer activityContextFilterContentDefinitionId)
	{
		_activityContextFilterContentDefinitionId = activityContextFilterContentDefinitionId;
	}
	
	public Integer getActivityContextFilterDefinitionId()
	{
		return _activityContextFilterDefinitionId;
	}
	
	public void setActivityContextFilterDefinitionId(Integer activityContextFilterDefinitionId)
	{
		_activityContextFilterDefinitionId = activityContextFilterDefinitionId;
	}
	
	/**
	 * Returns the stored list itself, which may be null if it was never set.
	 */
	public List<ActivityContextFilterContentRestrictionDefinition> getAttributeRestrictionCollection()
	{
		return _attributeRestrictionCollection;
	}
	
	/**
	 * Stores the given list reference as is.
	 */
	public void setAttributeRestrictionCollection(List<ActivityContextFilterContentRestrictionDefinition> attributeRestrictionCollection)
	{
		_attributeRestrictionCollection = attributeRestrictionCollection;
	}
	
	public List<ActivityContextFilterRoleDefinition> getFilterRoleDefinitionList()
	{
		return _filterRoleDefinitionList;
	}
	
	/**
	 * Stores the given list reference as is; the setter makes no copy and does no validation.
	 */
	public void setFilterRoleDefinitionList(List<ActivityContextFilterRoleDefinition> filterRoleDefinitionList)
	{
		_filterRoleDefinitionList = filterRoleDefinitionList;
	}

	public Integer getGroupNumber()
	{
		return _groupNumber;
	}
	
	public void setGroupNumber(Integer groupNumber)
	{
		_groupNumber = groupNumber;
	}
	
	/**
	 * Boxed Boolean that may be null, so unboxing it in a condition can throw.
	 */
	public Boolean getInclude()
	{
		return _include;
	}
	
	/**
	 * Like the other setters, this one only assigns the field. The entity state is not changed and
	 * no modification is reported.
	 */
	public void setInclude(Boolean include)
	{
		_include = include;
	}
	
	public Integer getPartyRelationshipTypeId()
	{
		return _partyRelationshipTypeId;
	}
	
	public void setPartyRelationshipTypeId(Integer partyRelationshipTypeId)
	{
		_partyRelationshipTypeId = partyRelationshipTypeId;
	}
	
	public Integer getPartyRoleTypeId()
	{
		return _partyRoleTypeId;
	}
	
	public void setPartyRoleTypeId(Integer partyRoleTypeId)
	{
		_partyRoleTypeId = partyRoleTypeId;
	}

	public Integer getSequence()
	{
		return _sequence;
	}
	
	public void setSequence(Integer sequence)
	{
		_sequence = sequence;
	}
}
