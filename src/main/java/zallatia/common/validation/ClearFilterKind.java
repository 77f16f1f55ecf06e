/*
 * Enum of two filter-clearing modes, each with an int code, plus a map from codes back to
 * constants that is built once when the class loads.
 */
package zallatia.common.validation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ClearFilterKind {
    Freely(1),	
    OnlyManually(2);

    private static final Map<Integer,ClearFilterKind> _lookup = new HashMap<Integer,ClearFilterKind>();

    private int _value;

    static {
         for (ClearFilterKind attr : EnumSet.allOf(ClearFilterKind.class))
              _lookup.put(attr.getValue(), attr);
    }

    ClearFilterKind(int value) {
    	    this._value = value;
    }

    public int getValue() {
        return _value;
    }

    /**
     * Unknown codes return null, with no fallback constant.
     */
    public static ClearFilterKind getType(int value) {
    	    ClearFilterKind result = _lookup.get(value);
    	    return result;
    }
}
