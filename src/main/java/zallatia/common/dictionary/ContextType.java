/*
 * Categories attached to translations, each with a fixed integer code; getType maps a code back to
 * its constant through a map filled once when the enum loads.
 */
package zallatia.common.dictionary;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ContextType
{
    Error(1),
    Bussiness(2),
    @Deprecated
    UserInterface(3),
    UserMessage(4),
    Database(5);

    private int _value;

    private static final Map<Integer, ContextType> _lookup = new HashMap<Integer, ContextType>();

    static
    {
        for (ContextType attr : EnumSet.allOf(ContextType.class))
            _lookup.put(attr.getValue(), attr);
    }

    private ContextType(int value)
    {
        _value = value;
    }

    /**
     * Returns null for a code that no constant has, such as 0 or 6.
     */
    public static ContextType getType(int value)
    {
        ContextType result = _lookup.get(value);
        return result;
    }

    public int getValue()
    {
        return _value;
    }
}
