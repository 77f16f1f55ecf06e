/*
 * Names the kinds of value a theme property can hold, each with a numeric code. getType maps a
 * code back through a map built when the class loads and returns null for any code outside 1 to 4.
 */
package zallatia.common.theme.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PropertyValueType 
{
	Integer(1),
	Color(2),
	String(3),
	ColorArray(4);
	
	private static final Map<Integer, PropertyValueType> _lookup = new HashMap<Integer, PropertyValueType>();
	static
	{
		for(PropertyValueType attr : EnumSet.allOf(PropertyValueType.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}
	
	private int _value;
	
	public static PropertyValueType getType(int value)
	{
		PropertyValueType result = null;
		
		result = _lookup.get(value);
		
		return result;
	}
	
	PropertyValueType(int value)
	{
		_value = value;
	}
	
	public int getValue() { return _value; }
}
