// Stands in for osmdroid's Projection: the box a MapView shows and where a point falls in the view.
package org.osmdroid.views;

import android.graphics.Point;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;

public class Projection
{
    private final MapView _mapView;

    Projection(MapView mapView)
    {
        this._mapView = mapView;
    }

    public BoundingBoxE6 getBoundingBox()
    {
        return this._mapView.getBoundingBox();
    }

    public Point toPixels(IGeoPoint point, Point reuse)
    {
        Point result = (reuse == null) ? new Point() : reuse;
        this._mapView.toPixels(point, result);
        return result;
    }
}
