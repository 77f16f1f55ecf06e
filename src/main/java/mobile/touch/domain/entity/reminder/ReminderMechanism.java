/*
 * Holds one reminder mechanism: its id, name, method, condition type and condition value, the
 * target entity and the activity types it covers. All of these except the activity list are fixed
 * in the constructor. The activity list is filled afterwards through addActivityType. Identity
 * rests on the mechanism id alone.
 */
package mobile.touch.domain.entity.reminder;

import zallatia.common.entity.Entity;
import zallatia.common.validation.Binding;

import java.util.ArrayList;
import java.util.List;

import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class ReminderMechanism extends TouchEntityElement 
{
	/**
	 * One entity descriptor is shared by all instances and passed to the base class.
	 */
	private static final Entity _entity = EntityType.ReminderMechanism.getEntity();
	
	private final Integer _entityId;
	
	/**
	 * Starts empty; entries are only appended, and duplicates are kept.
	 */
	private final List<Integer> _activityTypeList = new ArrayList<Integer>();
	
	private final Integer _reminderMechanismId;
	
	private final ReminderConditionType _reminderConditionType;
	
	private final Entity _reminderEntity;
	
	private final ReminderMethod _reminderMethod;
	
	private final String _name;
	
	private final Integer _conditionValue; 


	public ReminderMechanism(Integer reminderMechanismId, String name, ReminderMethod reminderMethod, Integer entityId, ReminderConditionType reminderConditionType, 
			Integer conditionValue) 
	{
		super(_entity);
		
		this._reminderMechanismId = reminderMechanismId;
		this._name = name;
		this._reminderMethod = reminderMethod;
		this._entityId = entityId;
		// The target entity is built here from the given id, so getReminderEntity and getEntityId
		// always describe the same entity.
		this._reminderEntity = new Entity(_entityId);
		this._reminderConditionType = reminderConditionType;
		this._conditionValue = conditionValue;
	}

	public void addActivityType(Integer activityType)
	{
		_activityTypeList.add(activityType);
	}
	
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		
		ReminderMechanism other = (ReminderMechanism) obj;
		// Only the mechanism id decides equality, so two mechanisms with the same id are equal
		// even when their other fields differ. Two null ids also count as equal.
		return Binding.objectsEqual(_reminderMechanismId, other._reminderMechanismId);
	}

	public List<Integer> getActivityTypeList()
	{
		// Returns the live list, so a caller that changes it changes this mechanism's activity
		// types.
		return _activityTypeList;
	}

	public Integer getConditionValue()
	{
		return _conditionValue;
	}

	public Integer getEntityId()
	{
		return _entityId;
	}

	public String getName()
	{
		return _name;
	}

	public ReminderConditionType getReminderConditionType()
	{
		return _reminderConditionType;
	}

	public Entity getReminderEntity()
	{
		return _reminderEntity;
	}

	public Integer getReminderMechanismId()
	{
		return _reminderMechanismId;
	}

	public ReminderMethod getReminderMethod()
	{
		return _reminderMethod;
	}
}
