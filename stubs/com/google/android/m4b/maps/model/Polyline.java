// Stands in for Maps for Business' Polyline: a line kept on a GoogleMap (no drawing).
package com.google.android.m4b.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline
{
    private final Collection<Polyline> _map;
    private final int _color;
    private List<LatLng> _points = new ArrayList<>();

    public Polyline(PolylineOptions options, Collection<Polyline> map)
    {
        this._color = options.getColor();
        this._map = map;
    }

    public void remove()
    {
        this._map.remove(this);
    }

    public void setPoints(List<LatLng> points)
    {
        this._points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints()
    {
        return new ArrayList<>(this._points);
    }

    public int getColor()
    {
        return this._color;
    }
}
