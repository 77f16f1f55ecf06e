/*
 * Maps the two numeric ids, 1 and 2, to trigger concerns modes through a map filled in the static
 * block.
 */
package mobile.touch.domain.entity.task;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ActivityTriggerConcernsMode
{
	ActivityTriggerConcernsModeSurveyEmployee(1),
	ActivityTriggerConcernsModeEntityFromImplementationOfSurvey(2);

	private static final Map<Integer, ActivityTriggerConcernsMode> _lookup = new HashMap<Integer, ActivityTriggerConcernsMode>();

	static
	{
		for (ActivityTriggerConcernsMode attr : EnumSet.allOf(ActivityTriggerConcernsMode.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	private ActivityTriggerConcernsMode(int value)
	{
		_value = value;
	}

	/**
	 * Returns null for any id other than 1 or 2, so callers must handle a missing mode.
	 */
	public static ActivityTriggerConcernsMode getType(int value)
	{
		return _lookup.get(value);
	}

	public int getValue()
	{
		return _value;
	}

	private int _value;
}
