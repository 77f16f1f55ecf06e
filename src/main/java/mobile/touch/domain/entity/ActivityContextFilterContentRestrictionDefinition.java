/*
 * Immutable value holding one attribute restriction: an entity element id, a value id and a value
 * type. Every field is final and set only in the constructor. The class is not an entity element.
 */
package mobile.touch.domain.entity;

import mobile.touch.domain.entity.attribute.AttributeValueType;

/**
 * Definicja warunków na podstawie których aktywność jest dostępna.
 */
public class ActivityContextFilterContentRestrictionDefinition 
{
	private final Integer _restrictionEntityElementId;
	private final Integer _restrictionValueId;
	/**
	 * The type of the restriction value; it is kept as given and may be null.
	 */
	private final AttributeValueType _valueType;
	
	public ActivityContextFilterContentRestrictionDefinition(Integer restrictionEntityElementId,
    											  			 Integer restrictionValueId,
    											  			 AttributeValueType valueType) 
    {
    	_restrictionEntityElementId = restrictionEntityElementId;
    	_restrictionValueId = restrictionValueId;
    	_valueType = valueType;
    }

	public Integer getRestrictionEntityElementId()
	{
		return _restrictionEntityElementId;
	}
	
	public Integer getRestrictionValueId()
	{
		return _restrictionValueId;
	}
	
	public AttributeValueType getValueType()
	{
		return _valueType;
	}
}
