/*
 * Represents a communication goal as a persistable element bound to the CommunicationActualGoal
 * entity definition, and find loads one by its CommunicationActualGoalId. Each setter stores its
 * value and then calls the inherited modified(), which can throw. createCopy builds a new instance
 * from the current field values. equals and hashCode compare only the three id fields and ignore
 * the name, the description and both flags.
 */
package mobile.touch.domain.entity.communication;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchPersistanceEntityElement;

public class CommunicationGoal extends TouchPersistanceEntityElement 	
{
	/*
	 * Entity definition
	 */
	private static final Entity _entity = EntityType.CommunicationActualGoal.getEntity();
	
	/*
	 * Private fields
	 */
	private Integer _communicationGoalId;
	private String _name;
	private String _description;
	private Boolean _isAccomplished;
	private Boolean _isPlanned;
	private Integer _communicationActualGoalId;
	private Integer _communicationId;

	public CommunicationGoal()
	{
		// Every instance gets the same entity definition, with null passed as the second argument;
		// the field-taking constructor chains here as well.
		super(_entity, null);
	}
	
	public CommunicationGoal(Entity entity, Integer communicationGoalId, String name, String description,
			Boolean isAccomplished, Boolean isPlanned, 
			Integer communicationActualGoalId, Integer communicationId)
	{
		// Fields are assigned directly rather than through the setters, so constructing a goal
		// never calls modified().
		this();
		
		_communicationGoalId = communicationGoalId;
		_name = name;
		_description = description;
		_isAccomplished = isAccomplished;
		_isPlanned = isPlanned;
		_communicationActualGoalId = communicationActualGoalId;
		_communicationId = communicationId;
	}

	public static CommunicationGoal find(int communicationActualGoalId)
			throws Exception
	{
		EntityIdentity entityIdentity 
			= new EntityIdentity("CommunicationActualGoalId", Integer.valueOf(communicationActualGoalId));  
		
		return (CommunicationGoal) EntityElementFinder.find(entityIdentity, _entity);
	}
	
	public CommunicationGoal createCopy()
	{
		// The copy carries the same ids, so it equals this instance; it is built through the
		// constructor, so modified() is not called on either object.
		return new CommunicationGoal(_entity, _communicationGoalId, _name, _description, 
				_isAccomplished, _isPlanned, _communicationActualGoalId, _communicationId);
	}

	@Override
	public boolean equals(Object obj)
	{
		boolean result = false;
		
		if (this == obj)
		{
			return true;
		}
		
		// Two goals are equal when they are of the same class and their goal id, actual goal id
		// and communication id are each equal or both null; for example, two goals with ids 5, 7
		// and 9 but different names are equal.
		if (obj == null 
				|| getClass() != obj.getClass())
		{
			result = false;
		}
		else
		{
			CommunicationGoal that = (CommunicationGoal) obj;

			result = (_communicationGoalId != null ? _communicationGoalId.equals(that._communicationGoalId) : that._communicationGoalId == null) 
					&& (_communicationActualGoalId != null ? _communicationActualGoalId.equals(that._communicationActualGoalId) : that._communicationActualGoalId == null)
					&& (_communicationId != null ? _communicationId.equals(that._communicationId) : that._communicationId == null);		
		}
		
		return result;
	}

	public Integer getCommunicationActualGoalId()
	{
		return _communicationActualGoalId;
	}
	
	public void setCommunicationActualGoalId(Integer value)
			throws Exception
	{
		_communicationActualGoalId = value;
		// The field is assigned before modified() runs, so if it throws, the new value stays in
		// place.
		modified();
	}	
	
	public Integer getCommunicationGoalId()
	{
		return _communicationGoalId;
	}
	
	public void setCommunicationGoalId(Integer communicationGoalId)
			throws Exception
	{
		_communicationGoalId = communicationGoalId;
		modified();
	}	

	public Integer getCommunicationId()
	{
		return _communicationId;
	}

	public void setCommunicationId(Integer value)
			throws Exception
	{
		_communicationId = value;
		modified();
	}
	
	public String getDescription()
	{
		return _description;
	}

	public void setDescription(String value)
			throws Exception
	{
		_description = value;
		modified();
	}
	
	public String getName()
	{
		return _name;
	}

	public void setName(String value)
			throws Exception
	{
		_name = value;
		modified();
	}	

	@Override
	public int hashCode()
	{
		// Starts from the inherited hash and mixes in the three ids that equals compares,
		// multiplying by 31 at each step and counting a null id as 0.
		int result = super.hashCode();
		result = 31 * result + (_communicationGoalId != null ? _communicationGoalId.hashCode() : 0);
		result = 31 * result + (_communicationActualGoalId != null ? _communicationActualGoalId.hashCode() : 0);
		result = 31 * result + (_communicationId != null ? _communicationId.hashCode() : 0);
		return result;
	}

	public Boolean isAccomplished()
	{
		return _isAccomplished;
	}
	
	public Boolean isPlanned()
	{
		return _isPlanned;
	}
	
	public void setIsAccomplished(Boolean value)
			throws Exception
	{
		_isAccomplished = value;
		// As with the other setters, the flag keeps its new value even if modified() throws.
		modified();
	}
	
	public void setIsPlanned(Boolean value)
			throws Exception
	{
		_isPlanned = value;
		modified();
	}
}
