/*
 * Holds an immutable pairing of an integer id with an attribute value, read back through two
 * getters.
 */
package mobile.touch.controls.attributebag;

import mobile.touch.domain.entity.attribute.AttributeValue;

public class AttributeRow
{
	private final Integer _id;
	private final AttributeValue _value;
	
	public AttributeRow(Integer id, AttributeValue value)
	{
		_id = id;
		_value = value;
	}
	
	public Integer getId()
	{
		return _id;
	}
	
	public AttributeValue getValue()
	{
		return _value;
	}
}
