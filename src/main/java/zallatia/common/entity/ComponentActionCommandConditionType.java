/*
 * Two condition kinds, each tied to a fixed integer code, with a reverse lookup from code to
 * constant that is built once when the enum is initialised.
 */
package zallatia.common.entity;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ComponentActionCommandConditionType
{
    Equal(1),
    NotEqual(2);

    private static final Map<Integer, ComponentActionCommandConditionType> _lookup;
    private int _value;

    static
    {
        _lookup = new HashMap<>();
        for (ComponentActionCommandConditionType attr : EnumSet.allOf(ComponentActionCommandConditionType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    ComponentActionCommandConditionType(int value)
    {
        _value = value;
    }

    public int getValue()
    {
        return _value;
    }

    /**
     * Returns null for any code that has no constant, such as 0 or 3, while getType(2) gives
     * NotEqual.
     */
    public static ComponentActionCommandConditionType getType(int value)
    {
        ComponentActionCommandConditionType result = _lookup.get(value);
        return result;
    }
}
