// Part of the Maps for Business stand-in: Web Mercator sums for the camera and the projection (256 dp tiles).
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.LatLng;

final class Mercator
{
    static final float MAX_ZOOM = 21f;
    private static final double TILE_SIZE = 256d;

    private Mercator()
    {
    }

    static double x(double longitude)
    {
        return (longitude + 180d) / 360d;
    }

    static double y(double latitude)
    {
        double sin = Math.max(-0.9999d, Math.min(0.9999d, Math.sin(Math.toRadians(latitude))));
        return 0.5d - (Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI));
    }

    static double longitude(double x)
    {
        return (x * 360d) - 180d;
    }

    static double latitude(double y)
    {
        double clamped = Math.max(0d, Math.min(1d, y));
        return 90d - Math.toDegrees(2d * Math.atan(Math.exp((clamped - 0.5d) * 2d * Math.PI)));
    }

    static double worldSize(double zoom, float density)
    {
        return TILE_SIZE * density * Math.pow(2d, zoom);
    }

    static LatLng point(double x, double y)
    {
        return new LatLng(latitude(y), longitude(x - Math.floor(x)));
    }
}
