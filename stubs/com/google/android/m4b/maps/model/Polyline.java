// Stands in for Maps for Business' Polyline: a line kept on a GoogleMap (no drawing).
package com.google.android.m4b.maps.model;

import java.util.Collection;
import java.util.List;

public final class Polyline
{
    private final Collection<Polyline> _map;

    public Polyline(Collection<Polyline> map)
    {
        this._map = map;
    }

    public void remove()
    {
        this._map.remove(this);
    }

    public void setPoints(List<LatLng> points)
    {
    }
}
