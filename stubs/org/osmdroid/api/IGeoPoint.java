// Stands in for osmdroid's IGeoPoint: a point in degrees.
package org.osmdroid.api;

public interface IGeoPoint
{
    double getLatitude();

    double getLongitude();
}
