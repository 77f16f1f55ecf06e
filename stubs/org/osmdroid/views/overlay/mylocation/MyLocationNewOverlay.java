// Stands in for osmdroid's MyLocationNewOverlay: keeps the device location a provider reports and asks the map to redraw.
package org.osmdroid.views.overlay.mylocation;

import android.content.Context;
import android.location.Location;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MyLocationNewOverlay extends Overlay implements IMyLocationConsumer
{
    private final MapView _mapView;
    private Location _location;

    public MyLocationNewOverlay(Context context, MapView mapView)
    {
        this._mapView = mapView;
    }

    @Override
    public void onLocationChanged(Location location, IMyLocationProvider source)
    {
        this._location = location;
        this._mapView.postInvalidate();
    }
}
