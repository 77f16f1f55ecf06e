package zallatia.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Sort direction stored as an int code.
 */
public enum SortDirection {

	//region - Constants -

	Unknown(0),
	Ascending(1),
	Descending(2);

	//endregion

	//region - Private fields -

	private static final Map<Integer, SortDirection> _lookup = new HashMap<Integer, SortDirection>();

	private int _value;

	//endregion

	//region - Static constructor -

	static {

		for(SortDirection sortDirection : EnumSet.allOf(SortDirection.class))
		{
			_lookup.put(sortDirection.getValue(), sortDirection);
		}
	}

	//endregion

	//region - Constructors -

	SortDirection(int value)
	{
		this._value = value;
	}

	//endregion

	//region - Public open methods -

	public static SortDirection getType(int type) {

		SortDirection result = _lookup.get(type);

		if (result == null) {

			result = Unknown;
		}

		return result;
	}

	public int getValue()
	{
		return this._value;
	}

	//endregion
}
