// Stands in for Maps for Business' Marker: a marker of a GoogleMap, drawn as its icon (a dot without one) with the icon's anchor on its position.
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

public final class Marker
{
    private static final int DOT_SIZE = 16;

    private final String _id;
    private final LatLng _position;
    private final float _anchorU;
    private final float _anchorV;
    private final Runnable _changed;
    private BitmapDescriptor _icon;

    public Marker(String id, MarkerOptions options, Runnable changed)
    {
        this._id = id;
        this._position = options.getPosition();
        this._icon = options.getIcon();
        this._anchorU = options.getAnchorU();
        this._anchorV = options.getAnchorV();
        this._changed = changed;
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
        this._changed.run();
    }

    /** The marker's shape on the screen when its position is at point. */
    public Rect getBounds(Point point)
    {
        Bitmap bitmap = (this._icon == null) ? null : this._icon.getBitmap();
        int width = (bitmap == null) ? DOT_SIZE : bitmap.getWidth();
        int height = (bitmap == null) ? DOT_SIZE : bitmap.getHeight();
        int left = point.x - Math.round(width * this._anchorU);
        int top = point.y - Math.round(height * this._anchorV);
        return new Rect(left, top, left + width, top + height);
    }

    public void draw(Canvas canvas, Point point, Paint paint)
    {
        Rect bounds = this.getBounds(point);
        Bitmap bitmap = (this._icon == null) ? null : this._icon.getBitmap();
        if (bitmap != null)
        {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
        else
        {
            // Without an icon the marker is drawn as a plain dot, where the real map draws its
            // default marker.
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), DOT_SIZE / 2f, paint);
        }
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
