/*
 * Defines the calculation modes with their integer codes. getType resolves a code through a lookup
 * built from every constant.
 */
package mobile.touch.domain.entity.salespromotion;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CalculationMode
{
	Automatic (1),
	Manual (2);
	
	private static final Map<Integer, CalculationMode> _lookup = new HashMap<>();
	
	static
	{
		for (CalculationMode attr : EnumSet.allOf(CalculationMode.class))
			_lookup.put(attr.getValue(), attr);
	}
	
	private int _value;
	
	private CalculationMode(int value)
	{
		_value = value;
	}
	
	public static CalculationMode getType(int value)
	{
		// There is no fallback constant, so a code with no match, such as 0, returns null.
		return _lookup.get(value);
	}
	
	public int getValue()
	{
		return _value;
	}
}
