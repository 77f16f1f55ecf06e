/*
 * Maps column kinds to integer codes; the lookup is filled once from all constants, and getType
 * falls back to Text with a debug log for an unknown code, so it never returns null.
 */
package zallatia.common;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

public enum ColumnType {
	
	Unknown(0),
	Text(1),
	CheckBox(2),
	Image(3),
	Email(4),
	WebAddress(5),
	ChooseFromTheList(6),
	Date(7),
	Number(8),
	TriStateButton(9),
	ImageButton(-1),
	MultiChoiceCheckBox(-2),
	ProgressBar(10),
	ImageCollection(11),
	Identifier(12),
	Object(13),
	CheckableTextBox(-3),
	Planner(-4);

	private int _value;
	private static final Map<Integer, ColumnType> _lookup = new LinkedHashMap<Integer, ColumnType>();

	static {
		for (ColumnType atr : EnumSet.allOf(ColumnType.class)) {
			_lookup.put(atr.getValue(), atr);
		}
	}


	private ColumnType(int i) {
        _value = i;
    }
	
	public int getValue() {
        return _value;
    }

	/**
	 * For example getType(8) gives Number, while getType(99) gives Text.
	 */
	public static ColumnType getType(int i) {
		ColumnType result = _lookup.get(i);

        if (result == null) {
            result = Text;
            Logger.logMessage(Logger.LogType.Debug, "Nie znaleziono wartości " + i + " w ColumnType.java. Zwrócono 1");
        }
		return result;
	}

}
