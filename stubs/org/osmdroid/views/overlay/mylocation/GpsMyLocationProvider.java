// Stands in for osmdroid's GpsMyLocationProvider: GPS fixes from Android's LocationManager.
package org.osmdroid.views.overlay.mylocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

public class GpsMyLocationProvider implements IMyLocationProvider, LocationListener
{
    private final LocationManager _locationManager;
    private float _minDistance;
    private long _minTime;
    private IMyLocationConsumer _consumer;
    private Location _location;

    public GpsMyLocationProvider(Context context)
    {
        this._locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationUpdateMinDistance(float meters)
    {
        this._minDistance = meters;
    }

    public void setLocationUpdateMinTime(long milliseconds)
    {
        this._minTime = milliseconds;
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer consumer)
    {
        this._consumer = consumer;
        if ((this._locationManager == null) || !this._locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            return false;
        }

        try
        {
            Location last = this._locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null)
            {
                this._location = last;
            }
            this._locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, this._minTime, this._minDistance, this);
            return true;
        }
        catch (SecurityException e)
        {
            return false;
        }
    }

    @Override
    public void stopLocationProvider()
    {
        this._consumer = null;
        if (this._locationManager != null)
        {
            this._locationManager.removeUpdates(this);
        }
    }

    @Override
    public Location getLastKnownLocation()
    {
        return this._location;
    }

    @Override
    public void onLocationChanged(Location location)
    {
        this._location = location;
        if (this._consumer != null)
        {
            this._consumer.onLocationChanged(location, this);
        }
    }
}
