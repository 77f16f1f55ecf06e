// Stands in for osmdroid's IMyLocationProvider: a source of the device location.
package org.osmdroid.views.overlay.mylocation;

import android.location.Location;

public interface IMyLocationProvider
{
    boolean startLocationProvider(IMyLocationConsumer consumer);

    void stopLocationProvider();

    Location getLastKnownLocation();
}
