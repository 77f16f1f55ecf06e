/*
 * Enum of time and date display kinds, each with an int code; getType maps a code back through a
 * map filled once in the static initializer, e.g. 2 gives Time and an unknown code gives null.
 */
package zallatia.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TimeDateFormat
{
    TimeDate(0),
    Date(1),
    Time(2);

    private int _value;

    private TimeDateFormat(int value)
    {
        this._value = value;
    }

    public int getValue()
    {
        return _value;
    }

    private static final Map<Integer, TimeDateFormat> _lookup = new HashMap<Integer, TimeDateFormat>();

    static
    {
        for (TimeDateFormat attr : EnumSet.allOf(TimeDateFormat.class))
            _lookup.put(attr.getValue(), attr);
    }

    public static TimeDateFormat getType(int attributeValue)
    {
        final TimeDateFormat result = _lookup.get(attributeValue);

        return result;
    }
}
