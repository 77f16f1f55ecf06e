/*
 * Defines the kinds of reminder condition, each tied to an integer code. The static block fills a
 * lookup keyed by every constant's code, so getType can turn a stored code back into a constant.
 */
package mobile.touch.domain.entity.reminder;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ReminderConditionType
{
	Unknown(0),
	Time(1),
	Count(2);
	
	private static final Map<Integer, ReminderConditionType> _lookup = new HashMap<Integer, ReminderConditionType>();
	
	static
	{
		for (ReminderConditionType attr : EnumSet.allOf(ReminderConditionType.class))
		{
		     _lookup.put(attr.getValue(), attr);
		}
	}
	
	private int _value;
	
	private ReminderConditionType(int value)
	{
		this._value = value;
	}
	
	public static ReminderConditionType getType(int value)
	{
		ReminderConditionType result = _lookup.get(value);
		
		// A code with no constant, for example 7, resolves to Unknown rather than null, so callers
		// always get a constant.
		if (result == null)
		{
			result = ReminderConditionType.Unknown;
		}
		
		return result;
	}
	
	public int getValue()
	{
		return _value;
	}
}
