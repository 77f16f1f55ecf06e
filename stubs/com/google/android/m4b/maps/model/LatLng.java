// Stands in for Maps for Business' LatLng: a point in degrees (latitude clamped to +-90, longitude wrapped to -180..180).
package com.google.android.m4b.maps.model;

public final class LatLng
{
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude)
    {
        this.latitude = Math.max(-90d, Math.min(90d, latitude));
        this.longitude = ((longitude >= -180d) && (longitude < 180d)) ? longitude : ((((longitude - 180d) % 360d) + 360d) % 360d) - 180d;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (!(other instanceof LatLng))
        {
            return false;
        }

        LatLng point = (LatLng) other;
        return (Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(point.latitude))
                && (Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(point.longitude));
    }

    @Override
    public int hashCode()
    {
        return (31 * Double.hashCode(this.latitude)) + Double.hashCode(this.longitude);
    }

    @Override
    public String toString()
    {
        return "lat/lng: (" + this.latitude + "," + this.longitude + ")";
    }
}
