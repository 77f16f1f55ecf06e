/*
 * Maps the numeric codes stored for rule elements to two enum values, Variable for 1 and Function
 * for 2, through a static lookup filled once when the enum class loads.
 */
package neon.core.rules;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum RuleElementType
{
	Variable(1),
	Function(2);

	private int _value;

	private static final Map<Integer, RuleElementType> _lookup = new HashMap<Integer, RuleElementType>();

	static
	{
		for (RuleElementType attr : EnumSet.allOf(RuleElementType.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	RuleElementType(int value)
	{
		this._value = value;
	}

	public int getValue()
	{
		return _value;
	}

	/**
	 * Any code other than 1 or 2 returns null, so callers must handle a missing type.
	 */
	public static RuleElementType getType(int value)
	{
		RuleElementType result = _lookup.get(value);
		
		return result;
	}
}
