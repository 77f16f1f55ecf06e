/*
 * Holds one car event type record as a TouchEntityElement bound to the CarEventType entity
 * definition, and find loads an instance by its CarEventTypeId through EntityElementFinder. Most
 * properties are plain nullable wrappers with a getter and setter. The stereotype object is
 * derived from its id inside setCarEventStereotypeId, and isEndDayEventType reads that derived
 * object, so the id must go through that setter for the end-of-day check to see it. getBigIconId
 * substitutes a fixed fallback when no big icon is set.
 */
package mobile.touch.domain.entity.carevent;

import zallatia.common.entity.Entity;
import zallatia.common.entity.EntityIdentity;

import mobile.touch.domain.EntityElementFinder;
import mobile.touch.domain.EntityType;
import mobile.touch.domain.TouchEntityElement;

public class CarEventType extends TouchEntityElement
{
	/*
	 * Default big icon identifier.
	 */
	private static final int DefaultBigIconId = 1441;

	/*
	 * Entity definition
	 */
	private static final Entity _entity = EntityType.CarEventType.getEntity();
	
	
	
	private Integer _actionDefinitionAvailabilityId;
	private Integer _availabilityRuleSetId;	
	private Integer _bigIconId;
	/**
	 * Derived from _carEventStereotypeId in its setter and never set directly, so it stays null
	 * until setCarEventStereotypeId receives a non-null id.
	 */
	private CarEventStereotype _carEventStereotype;
	private Integer _carEventStereotypeId;
	private Integer _carEventTypeId;
	private Integer _iconId;	
	private Boolean _isActive;
	private String _name;
	private Boolean _requiresOdometer;
	private Integer _smallIconId;
	
	public CarEventType()
	{
		// Binds every instance to the shared CarEventType entity definition; all fields start null
		// and are filled through the setters.
		super(_entity);
	}
	
	public static CarEventType find(int carEventTypeId)
			throws Exception
	{
		// Pairs the CarEventTypeId key with the boxed id; the finder's result is cast, so it must
		// be a CarEventType for this entity.
		EntityIdentity entityIdentity 
			= new EntityIdentity("CarEventTypeId", Integer.valueOf(carEventTypeId));  
		
		return (CarEventType) EntityElementFinder.find(entityIdentity, _entity);
	}
	
	/*
	 * Getters and setters
	 */
	public Integer getActionDefinitionAvailabilityId()
	{
		return _actionDefinitionAvailabilityId;
	}
	
	public void setActionDefinitionAvailabilityId(Integer actionDefinitionAvailabilityId)
	{
		_actionDefinitionAvailabilityId = actionDefinitionAvailabilityId;
	}
	
	public Integer getAvailabilityRuleSetId()
	{
		return _availabilityRuleSetId;
	}

	public void setAvailabilityRuleSetId(Integer availabilityRuleSetId)
	{
		_availabilityRuleSetId = availabilityRuleSetId;
	}

	public Integer getBigIconId()
	{
		// A null big icon falls back to DefaultBigIconId, so this getter never returns null,
		// unlike getIconId and getSmallIconId; for example, after setBigIconId(null) it returns
		// 1441.
		Integer result = _bigIconId == null 
			? DefaultBigIconId 
			: _bigIconId;
		
		return result;
	}

	public void setBigIconId(Integer bigIconId)
	{
		_bigIconId = bigIconId;
	}

	public CarEventStereotype getCarEventStereotype()
	{
		return _carEventStereotype;
	}

	public Integer getCarEventStereotypeId()
	{
		return _carEventStereotypeId;
	}

	public void setCarEventStereotypeId(Integer carEventStereotypeId)
	{
		_carEventStereotypeId = carEventStereotypeId;
		// Keeps the cached stereotype in step with its id: a null id clears it, and any other id
		// is resolved through CarEventStereotype.getType.
		_carEventStereotype = _carEventStereotypeId == null 
				? null 
				: CarEventStereotype.getType(_carEventStereotypeId);
	}

	public Integer getCarEventTypeId()
	{
		return _carEventTypeId;
	}

	public void setCarEventTypeId(Integer carEventTypeId)
	{
		_carEventTypeId = carEventTypeId;
	}

	public boolean getDisplayBeginEndOnly()
	{
		// Fixed at false for every car event type; no field backs it.
		return false;
	}

	public Integer getIconId()
	{
		return _iconId;
	}

	public void setIconId(Integer iconId)
	{
		_iconId = iconId;
	}

	public Boolean getIsActive()
	{
		return _isActive;
	}

	public void setIsActive(Boolean isActive)
	{
		_isActive = isActive;
	}
	
	public String getName()
	{
		return _name;
	}

	public void setName(String name)
	{
		_name = name;
	}

	public Boolean getRequiresOdometer()
	{
		return _requiresOdometer;
	}

	public void setRequiresOdometer(Boolean requiresOdometer)
	{
		_requiresOdometer = requiresOdometer;
	}

	public Integer getSmallIconId()
	{
		return _smallIconId;
	}

	public void setSmallIconId(Integer smallIconId)
	{
		_smallIconId = smallIconId;
	}
	
	public boolean isEndDayEventType()
	{
		boolean result = false;
		
		// With no stereotype the type is never an end-of-day one; otherwise it is one only when
		// the stereotype equals CarEventStereotype.DayEnd.
		if(_carEventStereotype != null)
		{
			result = _carEventStereotype.equals(CarEventStereotype.DayEnd);
		}
		
		return result;
	}
	
}
