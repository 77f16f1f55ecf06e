/*
 * Lists the seven budget dimension types valued 1 to 7 and maps a value back to its constant
 * through a lookup table.
 */
package mobile.touch.domain.entity.budget;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum BudgetDimensionType
{
	Time(1), Structure(2), PartyRole(3), Product(4), Document(5), SalesPromotion(6), Contract(7);

	private int _value;
	private static final Map<Integer, BudgetDimensionType> _lookup
										= new LinkedHashMap<Integer, BudgetDimensionType>();

	/**
	 * Runs after all constants exist, so the table is full before getType can be reached.
	 */
	static
	{
		for(BudgetDimensionType attr : EnumSet.allOf(BudgetDimensionType.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}

	BudgetDimensionType(int value)
	{
		_value = value;
	}

	/**Returns the type with the given value, or null if there is none.*/
	public static BudgetDimensionType getType(int value)
	{
		return _lookup.get(value);
	}

	public int getValue()
	{
		return _value;
	}
}
