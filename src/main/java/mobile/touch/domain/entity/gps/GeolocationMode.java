/*
 * Enumerates the geolocation modes, each with a fixed integer code, and maps a code back to its
 * constant.
 */
package mobile.touch.domain.entity.gps;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GeolocationMode
{
    Automatic(1),
    AutomaticWithConfirmation(2),
    InTheBackground(3),
    BeforePerformingWarningInTheEventOfNonCompliance(4),
    BeforePerformingTheLockInCaseOfNonCompliance(5);

    private static final Map<Integer, GeolocationMode> _lookup
            = new HashMap<Integer, GeolocationMode>();

    private int _value;


    private GeolocationMode(int value)
    {
        this._value = value;
    }

    /**
     * Fills the code map once at class load, after every constant exists. For example, getType(2)
     * returns AutomaticWithConfirmation and an unknown code returns null.
     */
    static
    {
        for(GeolocationMode attr: EnumSet.allOf(GeolocationMode.class))
        {
             _lookup.put(attr.getValue(), attr);
        }
    }


    public static GeolocationMode getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
