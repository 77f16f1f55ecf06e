/*
 * Maps integer codes to kinds of data source and back. Each constant keeps a fixed code, and a
 * lookup table is filled once when the class loads, so getType does one map read per call.
 */
package neon.core.component;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SourceType {
    None(0),
    Column(1),
    Value(2),
    SortColumns(3),
    FilterColumns(4),
    StaticData(5),
    GlobalData(6),
    ComponentData(7);

    private int _value;
    private static final Map<Integer, SourceType> _lookup = new HashMap<Integer, SourceType>();

    static {
        for (SourceType attr : EnumSet.allOf(SourceType.class))
            _lookup.put(attr.getValue(), attr);
    }

    SourceType(int value) {
        this._value = value;
    }

    public static SourceType getType(int value) {
        // An unknown code is not an error: a code such as 42 with no entry returns None rather
        // than null.
        SourceType result = _lookup.get(value);
        if (result == null)
            result = None;

        return result;
    }

    public int getValue() {
        return this._value;
    }
}
