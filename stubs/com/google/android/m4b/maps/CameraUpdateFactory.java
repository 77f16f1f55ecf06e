// Stands in for Maps for Business' CameraUpdateFactory: camera moves to a point, a point and zoom, or to fit bounds.
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.LatLngBounds;

public final class CameraUpdateFactory
{
    private CameraUpdateFactory()
    {
    }

    public static CameraUpdate newLatLng(LatLng latLng)
    {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom)
    {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate zoomBy(float amount)
    {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(current.target, Math.max(0f, Math.min(Mercator.MAX_ZOOM, current.zoom + amount)), current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding)
    {
        return new CameraUpdate((current, width, height, density) ->
        {
            if ((width == 0) || (height == 0))
            {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
            }

            double west = Mercator.x(bounds.southwest.longitude);
            double spanX = Mercator.x(bounds.northeast.longitude) - west;
            if (spanX < 0d)
            {
                spanX += 1d;
            }
            double north = Mercator.y(bounds.northeast.latitude);
            double spanY = Mercator.y(bounds.southwest.latitude) - north;
            double availableWidth = Math.max(1, width - (2 * padding));
            double availableHeight = Math.max(1, height - (2 * padding));
            double zoomX = (spanX > 0d) ? log2(availableWidth / Mercator.worldSize(0, density) / spanX) : Mercator.MAX_ZOOM;
            double zoomY = (spanY > 0d) ? log2(availableHeight / Mercator.worldSize(0, density) / spanY) : Mercator.MAX_ZOOM;
            float zoom = (float) Math.max(0d, Math.min(Mercator.MAX_ZOOM, Math.min(zoomX, zoomY)));
            // The fitted position keeps the current tilt and bearing, unlike the library, whose
            // bounds update resets both to 0.
            return new CameraPosition(Mercator.point(west + (spanX / 2d), north + (spanY / 2d)), zoom, current.tilt, current.bearing);
        });
    }

    private static double log2(double value)
    {
        return Math.log(value) / Math.log(2d);
    }
}
