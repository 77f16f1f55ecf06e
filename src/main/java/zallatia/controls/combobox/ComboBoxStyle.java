/*
 * Numeric codes for combo box presentation styles, with a reverse lookup from code to constant.
 */
package zallatia.controls.combobox;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ComboBoxStyle {
	Unknown(0), ComboBox(1), Button(2), FilterItem(3),SequenceWithChoice(4),SequenceWithChoiceKeyboardStyle(5);

	private int _value;

	ComboBoxStyle(int value) {
		_value = value;
	}

	private static final Map<Integer, ComboBoxStyle> _lookup = new HashMap<Integer, ComboBoxStyle>();

	static {
		for (ComboBoxStyle attr : EnumSet.allOf(ComboBoxStyle.class))
			_lookup.put(attr.getValue(), attr);
	}

	/**
	 * Unknown codes fall back to Unknown: getType(4) gives SequenceWithChoice, while getType(9)
	 * gives Unknown.
	 */
	public static ComboBoxStyle getType(int value) {
		ComboBoxStyle result = _lookup.get(value);
		if (result == null)
		{
			result = Unknown;
		}
		return result;
	}

	public int getValue() {
		return _value;
	}
}
