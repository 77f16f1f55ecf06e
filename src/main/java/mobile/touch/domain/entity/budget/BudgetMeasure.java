/*
 * Lists the two budget measures, Amount valued 1 and Value valued 2, and maps an int back to its
 * constant through a HashMap filled once in the static block, so getType returns null for any
 * other int.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BudgetMeasure
{
	Amount(1),
	Value(2);

	private int _value;
	private static final Map<Integer, BudgetMeasure> _lookup
			= new HashMap<Integer, BudgetMeasure>();

	static
	{
		for(BudgetMeasure attr : EnumSet.allOf(BudgetMeasure.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	BudgetMeasure(int value)
	{
		_value = value;
	}

	public static BudgetMeasure getType(int value)
	{
		return _lookup.get(value);
	}

	public int getValue()
	{
		return _value;
	}
}
