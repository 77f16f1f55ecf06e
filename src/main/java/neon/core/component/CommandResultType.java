/*
 * Maps integer result codes to result kinds and back, through a table filled once from every
 * constant when the class loads.
 */
package neon.core.component;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CommandResultType {

    Unknown(0),
    Aborted(1),
    Done(2);

    private int _value;
    private static final Map<Integer,CommandResultType> _lookup = new HashMap<Integer,CommandResultType>();

    static {
        for (CommandResultType attr : EnumSet.allOf(CommandResultType.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private CommandResultType(int value) {
        this._value = value;
    }

    /**
     * An unmapped code falls back to Unknown, so this never returns null; e.g. code 7 gives
     * Unknown, the same as code 0.
     */
    public static CommandResultType getType(int value){
        CommandResultType result = _lookup.get(value);
        if(result == null) {
            result = Unknown;
        }
        return result;
    }

    public int getValue() {
        return _value;
    }

}
