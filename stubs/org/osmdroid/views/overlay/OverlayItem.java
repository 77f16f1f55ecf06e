// Stands in for osmdroid's OverlayItem (with the LatLng point of the build this app used): a marker of an ItemizedIconOverlay, drawn as its drawable.
package org.osmdroid.views.overlay;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.LatLng;

public class OverlayItem
{
    private final String _uid;
    private final String _title;
    private final String _description;
    private final LatLng _point;
    private Drawable _marker;

    public OverlayItem(String uid, String title, String description, GeoPoint point)
    {
        this._uid = uid;
        this._title = title;
        this._description = description;
        this._point = (point instanceof LatLng) ? (LatLng) point : new LatLng(point.getLatitude(), point.getLongitude());
    }

    public OverlayItem(String uid, String title, String description, double latitude, double longitude)
    {
        this(uid, title, description, new LatLng(latitude, longitude));
    }

    public String getUid()
    {
        return this._uid;
    }

    public LatLng getPoint()
    {
        return this._point;
    }

    public Drawable getDrawable()
    {
        return this._marker;
    }

    public void setMarker(Drawable marker)
    {
        this._marker = marker;
    }
}
