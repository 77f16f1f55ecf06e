/*
 * Authorization methods keyed by numeric id. The static block fills the lookup once from all
 * constants. getType falls back to Unknown for any id not listed, so it never returns null.
 */
package mobile.touch.service.emergencydispatch;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AuthorizationMethod
{
    Unknown(0),
    Global(596),
    PerUser(595);

    private int _value;

    private static final Map<Integer, AuthorizationMethod> _lookup = new HashMap<Integer, AuthorizationMethod>();
    static
    {
        for (AuthorizationMethod attr : EnumSet.allOf(AuthorizationMethod.class))
        {
            _lookup.put(attr.getValue(), attr);
        }
    }

    public static AuthorizationMethod getType(int value)
    {
        AuthorizationMethod result = _lookup.get(value);

        if(result == null)
        {
            result = Unknown;
        }

        return result;
    }

    AuthorizationMethod(int value)
    {
        this._value = value;
    }

    public int getValue()
    {
        return _value;
    }
}
