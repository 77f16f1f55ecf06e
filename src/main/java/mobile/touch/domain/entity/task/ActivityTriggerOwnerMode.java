/*
 * Maps numeric ids 1 to 5 to the owner modes of an activity trigger, using a map built once in the
 * static block.
 */
package mobile.touch.domain.entity.task;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ActivityTriggerOwnerMode
{
	ActivityTriggerOwnerModeDoNotFill(1),
	ActivityTriggerOwnerModeAuthor(2),
	ActivityTriggerOwnerModeEmployeeFromCommunicationContext(3),
	ActivityTriggerOwnerModeEmployeeControled(4),
	ActivityTriggerOwnerModeSurveyEmployee(5);

	private static final Map<Integer, ActivityTriggerOwnerMode> _lookup = new HashMap<Integer, ActivityTriggerOwnerMode>();

	static
	{
		for (ActivityTriggerOwnerMode attr : EnumSet.allOf(ActivityTriggerOwnerMode.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	private ActivityTriggerOwnerMode(int value)
	{
		_value = value;
	}

	/**
	 * Unmapped ids, such as 0 or 6, return null instead of a default mode.
	 */
	public static ActivityTriggerOwnerMode getType(int value)
	{
		return _lookup.get(value);
	}

	public int getValue()
	{
		return _value;
	}

	private int _value;
}
