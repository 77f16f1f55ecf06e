/*
 * Defines the ways a reminder can act, each tied to an integer code. getType resolves stored codes
 * through a lookup built from every constant.
 */
package mobile.touch.domain.entity.reminder;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReminderMethod
{
	Unknown(0),
	Reminder(1),
	Lock(2);
	
	private static final Map<Integer, ReminderMethod> _lookup = new HashMap<Integer, ReminderMethod>();
	
	static
	{
		for (ReminderMethod attr : EnumSet.allOf(ReminderMethod.class))
		{
		     _lookup.put(attr.getValue(), attr);
		}
	}
	
	private int _value;
	
	private ReminderMethod(int value)
	{
		this._value = value;
	}
	
	public static ReminderMethod getType(int value)
	{
		ReminderMethod result = _lookup.get(value);
		
		// An unmatched code, for example 5, falls back to Unknown instead of null.
		if (result == null)
		{
			result = ReminderMethod.Unknown;
		}
		
		return result;
	}
	
	public int getValue()
	{
		return _value;
	}
}
