// Stands in for Maps for Business' MarkerOptions: what a marker added to a GoogleMap looks like.
package com.google.android.m4b.maps.model;

public final class MarkerOptions
{
    private LatLng _position;
    private BitmapDescriptor _icon;
    private float _anchorU = 0.5f;
    private float _anchorV = 1f;

    public MarkerOptions position(LatLng position)
    {
        this._position = position;
        return this;
    }

    public LatLng getPosition()
    {
        return this._position;
    }

    public MarkerOptions icon(BitmapDescriptor icon)
    {
        this._icon = icon;
        return this;
    }

    public BitmapDescriptor getIcon()
    {
        return this._icon;
    }

    public MarkerOptions anchor(float u, float v)
    {
        this._anchorU = u;
        this._anchorV = v;
        return this;
    }

    public float getAnchorU()
    {
        return this._anchorU;
    }

    public float getAnchorV()
    {
        return this._anchorV;
    }
}
