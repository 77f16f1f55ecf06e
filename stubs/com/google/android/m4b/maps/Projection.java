// Stands in for Maps for Business' Projection: the visible region worked out from the camera and the view size.
package com.google.android.m4b.maps;

import android.graphics.Point;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;
import com.google.android.m4b.maps.model.VisibleRegion;

public final class Projection
{
    private final CameraPosition _camera;
    private final int _width;
    private final int _height;
    private final float _density;

    Projection(CameraPosition camera, int width, int height, float density)
    {
        this._camera = camera;
        this._width = width;
        this._height = height;
        this._density = density;
    }

    /**
     * Tilt and bearing of the camera are not used, here or in getVisibleRegion, so points land
     * where a flat, north-up map would put them; the real Projection takes both into account.
     */
    public Point toScreenLocation(LatLng position)
    {
        double world = Mercator.worldSize(this._camera.zoom, this._density);
        double x = (Mercator.x(position.longitude) - Mercator.x(this._camera.target.longitude)) * world;
        double y = (Mercator.y(position.latitude) - Mercator.y(this._camera.target.latitude)) * world;
        return new Point((int) Math.round(x + (this._width / 2d)), (int) Math.round(y + (this._height / 2d)));
    }

    public VisibleRegion getVisibleRegion()
    {
        double world = Mercator.worldSize(this._camera.zoom, this._density);
        double centerX = Mercator.x(this._camera.target.longitude);
        double centerY = Mercator.y(this._camera.target.latitude);
        double halfWidth = this._width / world / 2d;
        double halfHeight = this._height / world / 2d;
        double south = Mercator.latitude(centerY + halfHeight);
        double north = Mercator.latitude(centerY - halfHeight);
        LatLng southwest;
        LatLng northeast;
        if (halfWidth >= 0.5d)
        {
            southwest = new LatLng(south, -180d);
            northeast = new LatLng(north, 179.999999d);
        }
        else
        {
            southwest = new LatLng(south, Mercator.point(centerX - halfWidth, 0.5d).longitude);
            northeast = new LatLng(north, Mercator.point(centerX + halfWidth, 0.5d).longitude);
        }

        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
