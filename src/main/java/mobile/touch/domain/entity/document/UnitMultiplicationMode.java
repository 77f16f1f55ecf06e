/*
 * Two unit multiplication modes with integer codes 1 and 2, plus a lookup from code to constant.
 * getType falls back to NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT for codes it does not know.
 */
package mobile.touch.domain.entity.document;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UnitMultiplicationMode
{
	NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT(1),
	NUMBER_OF_UNITS_IN_PSEUDO_QUANTITY(2);
	
	private int _value;
	private static final Map<Integer, UnitMultiplicationMode> _lookup = new HashMap<Integer, UnitMultiplicationMode>();

	/**
	 * Runs after every constant exists, filling the map with each code.
	 */
	static
	{
		for (UnitMultiplicationMode attr : EnumSet.allOf(UnitMultiplicationMode.class)) {
			_lookup.put(attr.getValue(), attr);
		}
	}
	
	UnitMultiplicationMode(int i_value)
	{
		_value = i_value;
	}
	
	public int getValue()
	{
		return _value;
	}

	public static UnitMultiplicationMode getType(int i_type)
	{
		UnitMultiplicationMode result = _lookup.get(i_type);

		// Unknown code: for example, getType(2) gives NUMBER_OF_UNITS_IN_PSEUDO_QUANTITY, while
		// getType(0) or getType(9) gives the first mode.
		if (result == null) {
			result = NUMBER_OF_PSEUDO_QUANTITY_IN_UNIT;
		}

		return result;
	}

}
