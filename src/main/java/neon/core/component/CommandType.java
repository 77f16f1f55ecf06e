/*
 * Maps integer command-type codes to command kinds and back, through a table filled from every
 * constant when the class loads.
 */
package neon.core.component;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CommandType {

    Unknown(-1),
    OpenWindow(1),
    OpenBusinessWindow(2),
    BusinessAction(3),
    CloseWindow(4),
    Continue(1000);

    private int _value;
    private static final Map<Integer,CommandType> _lookup = new HashMap<Integer,CommandType>();

    static {
        for (CommandType attr : EnumSet.allOf(CommandType.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private CommandType(int value) {
        this._value = value;
    }

    /**
     * An unmapped code returns null here, not Unknown; only -1 maps to Unknown, e.g. 1000 gives
     * Continue and 5 gives null.
     */
    public static CommandType getType(int value){
        CommandType result = _lookup.get(value);
        return result;
    }

    public int getValue() {
        return _value;
    }

}
