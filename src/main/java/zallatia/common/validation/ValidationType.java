/*
 * Validation outcome levels, each with a fixed int code; getType turns a code back into its
 * constant.
 */
package zallatia.common.validation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ValidationType {
    Unknown(-1),
    Error(0),
    Warning(1),
    Suggestion(2),
    Ok(3),
    OkWithoutValue(4);

    private int _value;
    /**
     * Built once in the static block from every constant, keyed by its code.
     */
    private static final Map<Integer, ValidationType> _lookup =
            new HashMap<Integer, ValidationType>();

    static {
        EnumSet<ValidationType> enumSet = EnumSet.allOf(ValidationType.class);
        for (ValidationType attr : enumSet)
            _lookup.put(attr.getValue(), attr);
    }

    private ValidationType(int value) {
        _value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Codes with no constant, such as 5, map to Unknown rather than null.
     */
    public static ValidationType getType(int value) {
        ValidationType result = _lookup.get(value);
        if (result == null) {
            result = ValidationType.Unknown;
        }

        return result;
    }
}
