/*
 * Entity element that pairs a party role type with a content definition id. It is a plain holder:
 * each field has a getter and a setter that assign the value directly, with no validation or state
 * change. Both constructors bind the shared static entity descriptor, and new instances start in
 * the New state.
 */
package mobile.touch.domain.entity;

import zallatia.common.entity.Entity;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

/**
 * Definicja listy podmiotów dla których aktywność jest kontekstowa.
 */
public class ActivityContextFilterRoleDefinition extends TouchEntityElement 
{
	private static final Entity _entity = EntityType.ActivityContextFilterRoleDefinition.getEntity();
	private Integer _activityContextFilterRoleDefinitionId;
	/**
	 * Holds only the id of a content definition; nothing here loads or checks the linked object.
	 */
	private Integer _activityContextFilterContentDefinitionId;
	private Integer _partyRoleTypeId;
	
    /**
     * All ids stay null until they are set.
     */
    public ActivityContextFilterRoleDefinition()  
    {
        super(_entity);        
    }
    
    /**
     * Every id may be null, since they are boxed Integers and none is checked.
     */
    public ActivityContextFilterRoleDefinition(Integer activityContextFilterRoleDefinitionId,
    										   Integer activityContextFilterContentDefinitionId,
    										   Integer partyRoleTypeId)   
    {
		super(_entity);
		_activityContextFilterRoleDefinitionId = activityContextFilterRoleDefinitionId;
		_activityContextFilterContentDefinitionId = activityContextFilterContentDefinitionId;
		_partyRoleTypeId = partyRoleTypeId;
	}
	
	public Integer getActivityContextFilterContentDefinitionId()
	{
		return _activityContextFilterContentDefinitionId;
	}
	
	public void setActivityContextFilterContentDefinitionId(Integer activityContextFilterContentDefinitionId)
	{
		_activityContextFilterContentDefinitionId = activityContextFilterContentDefinitionId;
	}
	
	public Integer getActivityContextFilterRoleDefinitionId()
	{
		return _activityContextFilterRoleDefinitionId;
	}
	
	public void setActivityContextFilterRoleDefinitionId(Integer activityContextFilterRoleDefinitionId)
	{
		_activityContextFilterRoleDefinitionId = activityContextFilterRoleDefinitionId;
	}
	
	public Integer getPartyRoleTypeId()
	{
		return _partyRoleTypeId;
	}
	
	public void setPartyRoleTypeId(Integer partyRoleTypeId)
	{
		_partyRoleTypeId = partyRoleTypeId;
	}

}
