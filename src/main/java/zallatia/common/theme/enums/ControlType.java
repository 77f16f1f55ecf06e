/*
 * Enumerates the kinds of themed control, each with a numeric code; the codes are not contiguous,
 * and getType looks a code up in a map filled once when the class loads.
 */
package zallatia.common.theme.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ControlType
{
	Unknown(0),
	Button(1),
	TextBox(2),
	Tile(3),
	MenuItem(4),
	ActionBar(5),
	ComboBox(6),
	Tab(8),
	List(10),
	SegmentedButton(11),
	Row(12),
	DateTime(13),
	NumberPicker(14),
	Keyboard(20),
	Chart(27),
	Window(28),
	Label(29),
	Header(35),
	Dialog(36),
	SwipeMenuItem(38);

	private static final Map<Integer, ControlType> _lookup = new HashMap<Integer, ControlType>();

	static
	{
		for(ControlType attr : EnumSet.allOf(ControlType.class))
		{
			_lookup.put(attr.getValue(), attr);
		}
	}
	
	private int _value;

	ControlType(int value)
	{
		_value = value;
	}
	
	public static ControlType getType(int value)
	{
		ControlType result = null;
		
		// Codes in the gaps, such as 7 or 9, and any other unlisted number return null.
		result = _lookup.get(value);
		
		return result;
	}

	public int getValue() { return _value; }
}
