/*
 * Filter comparison kinds, each with a fixed numeric code that maps to and from a stored value
 * through getValue and getType.
 */
package zallatia.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FilterOperation {

	StartsWith(1),
	IsEqualTo(2),
	Contains(3),
	NotContains(4),
	IsLessThan(5),
	IsLessThanOrEqualTo(6),
	IsNotEqualTo(7),
	IsGreaterThan(8),
	IsGreaterThanOrEqualTo(9),
	IsContainedIn(10),
	EndsWith(11),
	Between(12),
	IsNotContainedIn(13),
	IsContainedInPlannerDates(666);
		
	private int _value;

	private static final Map<Integer, FilterOperation> _lookup = new HashMap<Integer, FilterOperation>();
	static {
		for (FilterOperation attr : EnumSet.allOf(FilterOperation.class))
			_lookup.put(attr.getValue(), attr);
	}

	private FilterOperation(int value)
	{
		_value = value;
	}

	/**
	 * Returns null for a code that has no constant, for example 14.
	 */
	public static FilterOperation getType(int value)
	{
		FilterOperation result = _lookup.get(value);
		return result;
	}

	public int getValue()
	{
		return _value;
	}

}
