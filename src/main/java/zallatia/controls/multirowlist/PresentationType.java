/*
 * Pairs each presentation constant with an integer code and a display name, and builds a static
 * table once from every constant so that getType can turn a stored code back into its constant.
 */
package zallatia.controls.multirowlist;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum PresentationType {
    Row (0,"Row"),
    Column (1,"Column");

    private static final Map<Integer, PresentationType> _lookup = new HashMap<Integer, PresentationType>();

    static {
        for (PresentationType attr : EnumSet.allOf(PresentationType.class)) {
            _lookup.put(attr.getValue(), attr);
        }
    }

    private int _value;
    private String _name;

    PresentationType(int value, String name) {
        _value = value;
        _name = name;
    }

    /**
     * Returns null for a code with no constant, such as 2.
     */
    public static PresentationType getType(int value) {
        return _lookup.get(value);
    }

    public String getName()
    {
        return  _name;
    }

    public int getValue() {
        return  _value;
    }
}
