/*
 * Enum of length units with int codes; getType looks a code up in a map built once in the static
 * initializer and returns null for a code that matches no constant.
 */
package zallatia.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UnitLengthType
{
	Mi(-3436),
	Km(-3435);
	
	private int _value;
	
	private UnitLengthType(int value)
	{
	   this._value = value;
	}
	
	public int getValue()
	{
		return _value;
	}
	
	private static final Map<Integer, UnitLengthType> _lookup = new HashMap<Integer, UnitLengthType>();
	
	static
	{
	     for (UnitLengthType attr : EnumSet.allOf(UnitLengthType.class))
	          _lookup.put(attr.getValue(), attr);
	}
	
	public static UnitLengthType getType(int attributeValue)
	{
	   final UnitLengthType result = _lookup.get(attributeValue);
	   
	   return result;
	}

}
