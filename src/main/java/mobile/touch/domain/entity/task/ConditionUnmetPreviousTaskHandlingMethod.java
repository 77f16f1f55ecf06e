/*
 * Lists two ways, with ids 1 and 2, of handling an earlier task when a condition is not met, with
 * a static map from id to constant.
 */
package mobile.touch.domain.entity.task;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ConditionUnmetPreviousTaskHandlingMethod
{
	LeaveHistoricalTask(1),
	CloseHistoricalTask(2);

	private static final Map<Integer, ConditionUnmetPreviousTaskHandlingMethod> _lookup = new HashMap<Integer, ConditionUnmetPreviousTaskHandlingMethod>();

	static
	{
		for (ConditionUnmetPreviousTaskHandlingMethod attr : EnumSet.allOf(ConditionUnmetPreviousTaskHandlingMethod.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	private ConditionUnmetPreviousTaskHandlingMethod(int value)
	{
		_value = value;
	}

	/**
	 * Any id other than 1 or 2 returns null, since the lookup has no fallback.
	 */
	public static ConditionUnmetPreviousTaskHandlingMethod getType(int value)
	{
		return _lookup.get(value);
	}

	public int getValue()
	{
		return _value;
	}

	private int _value;
}
