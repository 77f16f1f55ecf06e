// Stands in for Maps for Business' PolylineOptions: what a line added to a GoogleMap looks like.
package com.google.android.m4b.maps.model;

public final class PolylineOptions
{
    private int _color = 0xff000000;

    public PolylineOptions color(int color)
    {
        this._color = color;
        return this;
    }

    public int getColor()
    {
        return this._color;
    }
}
