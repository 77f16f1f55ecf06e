// Stands in for Maps for Business' PolylineOptions: what a line added to a GoogleMap looks like.
package com.google.android.m4b.maps.model;

public final class PolylineOptions
{
    public PolylineOptions color(int color)
    {
        return this;
    }
}
