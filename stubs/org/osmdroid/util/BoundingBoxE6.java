// Stands in for osmdroid's BoundingBoxE6 (with the degree getters and createBoxIncluding of the build this app used): a box in micro-degrees.
package org.osmdroid.util;

import org.osmdroid.api.IGeoPoint;

import java.util.ArrayList;

public class BoundingBoxE6
{
    private static final double EARTH_RADIUS = 6378137d;

    private final int _latNorthE6;
    private final int _lonEastE6;
    private final int _latSouthE6;
    private final int _lonWestE6;

    public BoundingBoxE6(double north, double east, double south, double west)
    {
        this._latNorthE6 = (int) Math.round(north * 1E6);
        this._lonEastE6 = (int) Math.round(east * 1E6);
        this._latSouthE6 = (int) Math.round(south * 1E6);
        this._lonWestE6 = (int) Math.round(west * 1E6);
    }

    public static BoundingBoxE6 fromGeoPoints(ArrayList<? extends GeoPoint> points)
    {
        double north = -90d;
        double east = -180d;
        double south = 90d;
        double west = 180d;
        for (GeoPoint point : points)
        {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
        }

        return new BoundingBoxE6(north, east, south, west);
    }

    public double getLatNorth()
    {
        return this._latNorthE6 / 1E6;
    }

    public double getLatSouth()
    {
        return this._latSouthE6 / 1E6;
    }

    public double getLonEast()
    {
        return this._lonEastE6 / 1E6;
    }

    public double getLonWest()
    {
        return this._lonWestE6 / 1E6;
    }

    public GeoPoint getCenter()
    {
        return new GeoPoint((this.getLatNorth() + this.getLatSouth()) / 2d, (this.getLonEast() + this.getLonWest()) / 2d);
    }

    /**
     * Points on an edge count as inside here, whereas osmdroid's BoundingBoxE6.contains compares
     * strictly, so an edge point is outside there.
     */
    public boolean contains(IGeoPoint point)
    {
        return (point.getLatitude() <= this.getLatNorth()) && (point.getLatitude() >= this.getLatSouth())
                && (point.getLongitude() <= this.getLonEast()) && (point.getLongitude() >= this.getLonWest());
    }

    public int getDiagonalLengthInMeters()
    {
        double lat1 = Math.toRadians(this.getLatNorth());
        double lat2 = Math.toRadians(this.getLatSouth());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(this.getLonWest() - this.getLonEast());
        double a = (Math.sin(dLat / 2d) * Math.sin(dLat / 2d)) + (Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2d) * Math.sin(dLon / 2d));
        return (int) (EARTH_RADIUS * 2d * Math.atan2(Math.sqrt(a), Math.sqrt(1d - a)));
    }

    public BoundingBoxE6 createBoxIncluding(IGeoPoint point)
    {
        return new BoundingBoxE6(Math.max(this.getLatNorth(), point.getLatitude()), Math.max(this.getLonEast(), point.getLongitude()),
                Math.min(this.getLatSouth(), point.getLatitude()), Math.min(this.getLonWest(), point.getLongitude()));
    }

    public BoundingBoxE6 createBoxIncluding(BoundingBoxE6 box)
    {
        return new BoundingBoxE6(Math.max(this.getLatNorth(), box.getLatNorth()), Math.max(this.getLonEast(), box.getLonEast()),
                Math.min(this.getLatSouth(), box.getLatSouth()), Math.min(this.getLonWest(), box.getLonWest()));
    }
}
