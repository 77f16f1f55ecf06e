// Stands in for Maps for Business' VisibleRegion: the part of the map the camera shows.
package com.google.android.m4b.maps.model;

public final class VisibleRegion
{
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds)
    {
        this.latLngBounds = latLngBounds;
    }
}
