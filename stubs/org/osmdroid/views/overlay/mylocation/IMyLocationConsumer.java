// Stands in for osmdroid's IMyLocationConsumer: told of each new device location.
package org.osmdroid.views.overlay.mylocation;

import android.location.Location;

public interface IMyLocationConsumer
{
    void onLocationChanged(Location location, IMyLocationProvider source);
}
