/*
 * Keyboard display modes, each tied to an integer value, with a static map that turns a stored
 * integer back into its mode.
 */
package zallatia.controls.keyboard;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum KeyboardStyle {
    HIDDEN(-1),
    ALWAYS_VISIBLE(0),
    SLIDING(1),
    SOMETIMES_VISIBLE(2);

    private static final Map<Integer, KeyboardStyle> _lookup = new HashMap<Integer, KeyboardStyle>();

    static {
        for (KeyboardStyle attr : EnumSet.allOf(KeyboardStyle.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;

    private KeyboardStyle(int value) {
        this._value = value;
    }

    /**
     * Returns null for any value without a mode, e.g. getType(3) or getType(-2).
     */
    public static KeyboardStyle getType(int value) {
        KeyboardStyle result = _lookup.get(value);
        return result;
    }

    public int getValue() {
        return this._value;
    }

}
