/*
 * Selection methods, each tied to a fixed int code, with a static map that turns a stored code
 * back into its constant.
 */
package zallatia.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MethodOfSelection {
	None(0),
	FirstElement(1),
	FirstIfOnlyOne(2),
	FirstIfOnlyOneAndDisable(3);

	private int _value;
	private static final Map<Integer, MethodOfSelection> _lookup = new HashMap<Integer, MethodOfSelection>();
	static
	{
		for(MethodOfSelection attr : EnumSet.allOf(MethodOfSelection.class))
			_lookup.put(attr.getValue(), attr);
	}

	MethodOfSelection(int value)
	{
		this._value = value;
	}

	public static MethodOfSelection getType(int value)
	{
		// A code with no constant gives null, e.g. getType(7); getType(2) gives FirstIfOnlyOne.
		MethodOfSelection result = _lookup.get(value);

		return result;
	}

	public int getValue()
	{
		return this._value;
	}
}
