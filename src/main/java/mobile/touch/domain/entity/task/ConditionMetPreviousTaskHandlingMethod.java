/*
 * Lists three ways, with ids 1 to 3, of handling an earlier task when a condition is met, and
 * looks them up by id through a static map.
 */
package mobile.touch.domain.entity.task;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ConditionMetPreviousTaskHandlingMethod
{
	GenerateAgainAndLeaveTaskOfHistorical(1),
	CloseHistoricTaskBeforeWritingNew(2),
	DoNotGenerateNewTask(3);

	private static final Map<Integer, ConditionMetPreviousTaskHandlingMethod> _lookup = new HashMap<Integer, ConditionMetPreviousTaskHandlingMethod>();

	static
	{
		for (ConditionMetPreviousTaskHandlingMethod attr : EnumSet.allOf(ConditionMetPreviousTaskHandlingMethod.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	private ConditionMetPreviousTaskHandlingMethod(int value)
	{
		_value = value;
	}

	/**
	 * Ids outside 1 to 3 give null from the map lookup.
	 */
	public static ConditionMetPreviousTaskHandlingMethod getType(int value)
	{
		return _lookup.get(value);
	}

	public int getValue()
	{
		return _value;
	}

	private int _value;
}
