/*
 * Static converters from Google map model types to their osmdroid equivalents. Each returns null
 * when given null.
 */
package zallatia.controls.maps;

import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

import org.osmdroid.util.BoundingBoxE6;

public class MapHelper {

    public static BoundingBoxE6 convertGoogleBoundsToOsm(LatLngBounds bounds) {

        BoundingBoxE6 result = null;

        if (bounds != null) {
            LatLng northEast = bounds.northeast;
            LatLng southWest = bounds.southwest;

            // Arguments go in north, east, south, west order, taken from the northeast and
            // southwest corners.
            result = new BoundingBoxE6(northEast.latitude, northEast.longitude, southWest.latitude, southWest.longitude);
        }

        return result;
    }

    public static org.osmdroid.util.LatLng convertGoogleLatLngToOsm(LatLng latLng) {

        org.osmdroid.util.LatLng result = null;

        if (latLng != null) {
            result = new org.osmdroid.util.LatLng(latLng.latitude, latLng.longitude);
        }

        return result;
    }

}
