/*
 * Enumerates the outcomes a geolocation can end with, each with a fixed integer code. A lookup map
 * filled at class load resolves a code to its constant. Display names come from
 * GeolocationStatusRepository.
 */
package mobile.touch.domain.entity.gps;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import mobile.touch.repository.gps.GeolocationStatusRepository;

public enum GeolocationStatus
{
    LocationIncompatible(1),
    LocationCompatible(2),
    NoLocation(3),
    NoReadLocation(4),
    Ok(5),
    LocationRegistered(6),
    NoLocationDeactivatedLocation(7),
    NoLocationOffGPSModule(8),
    NoLocationOtherProblems(9),
    FewAccurateReadingLocation(10);

    private static final Map<Integer, GeolocationStatus> _lookup
            = new HashMap<Integer, GeolocationStatus>();

    private int _value;
    private GeolocationStatusRepository _geolocationStatusRepository;


    private GeolocationStatus(int value)
    {
        this._value = value;
    }

    static
    {
        for(GeolocationStatus attr: EnumSet.allOf(GeolocationStatus.class))
        {
             _lookup.put(attr.getValue(), attr);
        }
    }


    /**
     * Returns null for any code outside 1 to 10; getType(5) returns Ok.
     */
    public static GeolocationStatus getType(int value)
    {
        return _lookup.get(value);
    }

    /**
     * Creates a repository for this constant on the first call and reuses it afterwards, then asks
     * it for the name stored under this status's code; repository errors propagate.
     */
    public String getName() throws Exception
    {
        if (_geolocationStatusRepository == null)
        {
            _geolocationStatusRepository = new GeolocationStatusRepository();
        }

        return _geolocationStatusRepository.getName(_value);
    }

    public int getValue()
    {
        return _value;
    }
}
