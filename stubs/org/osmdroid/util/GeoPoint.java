// Stands in for osmdroid's GeoPoint: a point in degrees.
package org.osmdroid.util;

import org.osmdroid.api.IGeoPoint;

public class GeoPoint implements IGeoPoint
{
    private final double _latitude;
    private final double _longitude;

    public GeoPoint(double latitude, double longitude)
    {
        this._latitude = latitude;
        this._longitude = longitude;
    }

    @Override
    public double getLatitude()
    {
        return this._latitude;
    }

    @Override
    public double getLongitude()
    {
        return this._longitude;
    }
}
