/*
 * Enumerates the two kinds of geolocation definition, each with an integer code, and maps a code
 * back through a lookup map filled at class load.
 */
package mobile.touch.domain.entity.gps;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GeolocationType
{
    GeolocationRequest(1),
    VerificationRequest(2);

    private static final Map<Integer, GeolocationType> _lookup
            = new HashMap<Integer, GeolocationType>();

    private int _value;


    private GeolocationType(int value)
    {
        this._value = value;
    }

    static
    {
        for (GeolocationType attr: EnumSet.allOf(GeolocationType.class))
        {
             _lookup.put(attr.getValue(), attr);
        }
    }


    /**
     * getType(2) returns VerificationRequest; any code other than 1 or 2 returns null.
     */
    public static GeolocationType getType(int value)
    {
        return _lookup.get(value);
    }

    public int getValue()
    {
        return _value;
    }
}
