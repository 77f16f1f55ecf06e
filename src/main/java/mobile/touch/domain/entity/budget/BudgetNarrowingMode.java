/*
 * Lists the two budget narrowing modes, NoNarrow valued 1 and NarrowToState valued 2, with a
 * HashMap lookup built at class initialization, so getType(2) returns NarrowToState and getType(3)
 * returns null.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BudgetNarrowingMode
{
	NoNarrow(1),
	NarrowToState(2);

	private int _value;
	private static final Map<Integer, BudgetNarrowingMode> _lookup
			= new HashMap<Integer, BudgetNarrowingMode>();

	static
	{
		for(BudgetNarrowingMode attr : EnumSet.allOf(BudgetNarrowingMode.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	BudgetNarrowingMode(int value)
	{
		_value = value;
	}

	public static BudgetNarrowingMode getType(int value)
	{
		return _lookup.get(value);
	}

	public int getValue()
	{
		return _value;
	}
}
