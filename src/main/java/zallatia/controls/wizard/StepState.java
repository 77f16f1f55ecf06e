/*
 * Visit states of a wizard step, each with an int code. getType maps a code back through a static
 * lookup and returns null for any code other than 1 to 3.
 */
package zallatia.controls.wizard;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StepState
{
	Unvisited(1),
	Visited(2),
	Active(3);

	private static final Map<Integer, StepState> _lookup = new HashMap<Integer, StepState>();

	static
	{
		for (StepState attr : EnumSet.allOf(StepState.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	public static StepState getType(int value)
	{
		StepState result = _lookup.get(value);

		return result;
	}

	private int _value;

	StepState(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}
}
