/*
 * Kinds of binary content, each with a fixed integer code. getType maps a code back through a map
 * filled once in the static initializer, and falls back to Unknown for a code not listed, such as
 * 7.
 */
package zallatia.common.files;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum BinaryFileType {
    Unknown(0),
    File(1),
    Photo(2),
    Media(3),
    HTML(4);

    private int _value;

    BinaryFileType(int value) {
        _value = value;
    }

    private static final Map<Integer, BinaryFileType> _lookup = new HashMap<Integer, BinaryFileType>();

    static {
        for (BinaryFileType attr : EnumSet.allOf(BinaryFileType.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }

    public static BinaryFileType getType(int value) {
        BinaryFileType result = _lookup.get(value);
        if (result == null) {
            result = Unknown;
        }
        return result;
    }

    public int getValue() {
        return _value;
    }
}
