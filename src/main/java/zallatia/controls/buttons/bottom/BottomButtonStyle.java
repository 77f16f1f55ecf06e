/*
 * Bottom-button styles, each with an integer code. A map built once when the enum loads turns a
 * code back into its constant.
 */
package zallatia.controls.buttons.bottom;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BottomButtonStyle {
    Normal(0), Image(1);

    private int _value;

    BottomButtonStyle(int value) {
        _value = value;
    }


    public int getValue() {
        return _value;
    }

    private static final Map<Integer, BottomButtonStyle> _lookup = new HashMap<Integer, BottomButtonStyle>();

    static {
        for (BottomButtonStyle attr : EnumSet.allOf(BottomButtonStyle.class))
            _lookup.put(attr.getValue(), attr);
    }

    /**
     * Looks the code up in the map and returns null when no style has it; for example 1 gives
     * Image and 2 gives null.
     */
    public static BottomButtonStyle getType(int value) {
        BottomButtonStyle result = _lookup.get(value);
        return result;
    }
}
