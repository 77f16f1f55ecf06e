/*
 * Kinds of rule action with integer codes and whether they may show a message. `getType` maps a
 * code back to its constant through a static map.
 */
package zallatia.common.component;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum RuleActionType
{
    Enabled(1),

    Visibility(2, false);


    private int _value;
    /**
     * Defaults to true; only the two-argument constructor overrides it, as `Visibility` does with
     * false.
     */
    private boolean _canShowMessage = true;

    RuleActionType(int value)
    {
        _value = value;
    }

    RuleActionType(int value, boolean canShowMessage)
    {
        _value = value;
        _canShowMessage = canShowMessage;
    }

    public int getValue()
    {
        return _value;
    }

    private static final Map<Integer, RuleActionType> _lookup = new HashMap<>();

    static
    {
        // Built once at class load; a duplicate code would make the later constant win.
        for (RuleActionType attr : EnumSet.allOf(RuleActionType.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    public static RuleActionType getType(int value)
    {
        // `HashMap.get` gives null for an unknown code; `getType(2)` returns `Visibility`,
        // `getType(9)` returns null.
        RuleActionType result = _lookup.get(value);
        return result;
    }

    public boolean canShowMessage()
    {
        return _canShowMessage;
    }
}
