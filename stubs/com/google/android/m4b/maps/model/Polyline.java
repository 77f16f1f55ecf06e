// Stands in for Maps for Business' Polyline: a line of a GoogleMap through its points, in its colour.
package com.google.android.m4b.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline
{
    private final Collection<Polyline> _map;
    private final int _color;
    private final Runnable _changed;
    private List<LatLng> _points = new ArrayList<>();

    public Polyline(Collection<Polyline> map, PolylineOptions options, Runnable changed)
    {
        this._map = map;
        this._color = options.getColor();
        this._changed = changed;
    }

    public void remove()
    {
        this._map.remove(this);
        this._changed.run();
    }

    public List<LatLng> getPoints()
    {
        // Returns the stored list itself, not a copy as the Maps API does, and edits to it skip
        // the change callback.
        return this._points;
    }

    public void setPoints(List<LatLng> points)
    {
        this._points = new ArrayList<>(points);
        this._changed.run();
    }

    public int getColor()
    {
        return this._color;
    }
}
