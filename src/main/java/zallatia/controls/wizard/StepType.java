/*
 * Kinds of wizard step with int codes; Step.setStepType gives Summary and End fixed titles, and
 * getType returns null for unknown codes.
 */
package zallatia.controls.wizard;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StepType
{
	Standard(1),
	Summary(2),
	End(3);

	private static final Map<Integer, StepType> _lookup = new HashMap<Integer, StepType>();

	static
	{
		for (StepType attr : EnumSet.allOf(StepType.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	public static StepType getType(int value)
	{
		StepType result = _lookup.get(value);

		return result;
	}

	private int _value;

	StepType(int value)
	{
		_value = value;
	}

	public int getValue()
	{
		return _value;
	}
}
