// Stands in for the osmdroid build's LatLng that this app was written against: a GeoPoint.
package org.osmdroid.util;

public class LatLng extends GeoPoint
{
    public LatLng(double latitude, double longitude)
    {
        super(latitude, longitude);
    }
}
