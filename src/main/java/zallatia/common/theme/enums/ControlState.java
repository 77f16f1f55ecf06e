/*
 * Enumerates the visual states a themed control can be styled for, each with a numeric code and a
 * "state-..." key. The static block fills a map from key to constant once, so
 * getType("state-pressed") returns Pressed.
 */
package zallatia.common.theme.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ControlState
{
	Normal(0, "state-normal"),
	Disabled(1, "state-disabled"),
	Pressed(2, "state-pressed"),
	Selected(3, "state-selected"),
	Valid(4, "state-valid"),
	Invalid(5, "state-invalid"),
	Filtered(6, "state-filtered"),
	ActiveNormal(7, "state-active-normal"),
	ActivePressed(8, "state-active-pressed"),
	ActiveDisabled(9, "state-active-disabled");

	private static final Map<String, ControlState> _lookup = new HashMap<String, ControlState>();

	static
	{
		for(ControlState attr : EnumSet.allOf(ControlState.class))
		{
			_lookup.put(attr.getMapping(), attr);
		}
	}
	
	private final int _value;
	private final String _mapping;

	ControlState(int value, String mapping)
	{
		_value = value;
		_mapping = mapping;
	}
	
	public static ControlState getType(String mapping)
	{
		ControlState result = null;
		
		// An unknown key or a null key finds no entry and yields null.
		result = _lookup.get(mapping);
		
		return result;
	}

	public String getMapping() { return _mapping; }
	public int getValue() { return _value; }
}
