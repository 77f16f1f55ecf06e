/*
 * Maps integer codes to style constants through a lookup table filled once from all constants when
 * the enum loads.
 */
package zallatia.controls.textbox;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum Style {
    Custom(-2),
    Unknown(-1),
    Normal(0),
    Mini(1);

    private static final Map<Integer, Style> _lookup = new HashMap<Integer, Style>();

    static {
        for (Style s : EnumSet.allOf(Style.class))
            _lookup.put(s.getValue(), s);
    }

    private int _value;

    Style(int value) {
        this._value = value;
    }

    /**
     * A code with no constant, such as 5, returns Unknown rather than null.
     */
    public static Style getType(int value) {
        Style result = _lookup.get(value);
        if (result == null)
            result = Unknown;
        return result;
    }

    public int getValue() {
        return this._value;
    }
}
