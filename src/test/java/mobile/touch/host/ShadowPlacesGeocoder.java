package mobile.touch.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host's part: the device's geocoding service, which finds the places the host reported (Host "geocode LAT LON
 * ADDRESS") by their address; an address it does not know gives no place.
 */
@Implements(Geocoder.class)
public class ShadowPlacesGeocoder {
    private static final Map<String, double[]> _places = new HashMap<>();

    public static void place(String address, double latitude, double longitude) {
        _places.put(address, new double[] { latitude, longitude });
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> result = new ArrayList<>();
        double[] place = _places.get(locationName);
        if (place != null && maxResults > 0) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, locationName);
            address.setLatitude(place[0]);
            address.setLongitude(place[1]);
            result.add(address);
        }
        System.out.println("geocoder: " + locationName + " -> " + (place == null ? "no place" : place[0] + " " + place[1]));
        return result;
    }
}
