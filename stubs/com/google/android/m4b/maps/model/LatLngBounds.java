// Stands in for Maps for Business' LatLngBounds: a latitude/longitude box (it may cross the 180th meridian).
package com.google.android.m4b.maps.model;

public final class LatLngBounds
{
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check is made that the south-west latitude is not above the north-east one, unlike the
     * real LatLngBounds, which throws IllegalArgumentException in that case.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast)
    {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public boolean contains(LatLng point)
    {
        return (point.latitude >= this.southwest.latitude) && (point.latitude <= this.northeast.latitude)
                && containsLongitude(this.southwest.longitude, this.northeast.longitude, point.longitude);
    }

    public LatLngBounds including(LatLng point)
    {
        double south = Math.min(this.southwest.latitude, point.latitude);
        double north = Math.max(this.northeast.latitude, point.latitude);
        double west = this.southwest.longitude;
        double east = this.northeast.longitude;
        if (!containsLongitude(west, east, point.longitude))
        {
            if (eastwardGap(point.longitude, west) < eastwardGap(east, point.longitude))
            {
                west = point.longitude;
            }
            else
            {
                east = point.longitude;
            }
        }

        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    private static boolean containsLongitude(double west, double east, double longitude)
    {
        return (west <= east) ? ((longitude >= west) && (longitude <= east)) : ((longitude >= west) || (longitude <= east));
    }

    private static double eastwardGap(double from, double to)
    {
        return (((to - from) % 360d) + 360d) % 360d;
    }

    public static final class Builder
    {
        private LatLngBounds _bounds;

        public Builder()
        {
        }

        public Builder include(LatLng point)
        {
            this._bounds = (this._bounds == null) ? new LatLngBounds(point, point) : this._bounds.including(point);
            return this;
        }

        public LatLngBounds build()
        {
            if (this._bounds == null)
            {
                throw new IllegalStateException("no included points");
            }

            return this._bounds;
        }
    }
}
