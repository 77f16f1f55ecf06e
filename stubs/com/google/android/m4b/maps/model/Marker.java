// Stands in for Maps for Business' Marker: a marker kept on a GoogleMap (no drawing).
package com.google.android.m4b.maps.model;

public final class Marker
{
    private final String _id;
    private final LatLng _position;
    private BitmapDescriptor _icon;

    public Marker(String id, MarkerOptions options)
    {
        this._id = id;
        this._position = options.getPosition();
        this._icon = options.getIcon();
    }

    public String getId()
    {
        return this._id;
    }

    public LatLng getPosition()
    {
        return this._position;
    }

    public void setIcon(BitmapDescriptor icon)
    {
        this._icon = icon;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other instanceof Marker) && this._id.equals(((Marker) other)._id);
    }

    @Override
    public int hashCode()
    {
        return this._id.hashCode();
    }
}
