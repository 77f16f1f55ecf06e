// Stands in for Maps for Business' GoogleMap: markers, lines, camera, map type and the device location, kept without drawing.
package com.google.android.m4b.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.m4b.maps.model.CameraPosition;
import com.google.android.m4b.maps.model.LatLng;
import com.google.android.m4b.maps.model.Marker;
import com.google.android.m4b.maps.model.MarkerOptions;
import com.google.android.m4b.maps.model.Polyline;
import com.google.android.m4b.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final long LOCATION_INTERVAL = 1000L;

    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    public interface OnCameraChangeListener
    {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener
    {
        void onMyLocationChange(Location location);
    }

    private final MapView _view;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final List<Marker> _markers = new ArrayList<>();
    private final List<Polyline> _polylines = new ArrayList<>();
    private final LocationListener _locationListener = this::locationChanged;
    private CameraPosition _camera = new CameraPosition(new LatLng(0d, 0d), 2f, 0f, 0f);
    private Runnable _pendingMove;
    private CancelableCallback _pendingCallback;
    private int _mapType = MAP_TYPE_NORMAL;
    private boolean _trafficEnabled;
    private boolean _myLocationEnabled;
    private boolean _tracking = true;
    private boolean _listening;
    private Location _myLocation;
    private int _nextMarkerId;
    private OnCameraChangeListener _cameraChangeListener;
    private OnMarkerClickListener _markerClickListener;
    private OnMyLocationChangeListener _myLocationChangeListener;

    GoogleMap(MapView view)
    {
        this._view = view;
    }

    public Marker addMarker(MarkerOptions options)
    {
        Marker marker = new Marker("m" + this._nextMarkerId++, options);
        this._markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(this._polylines);
        this._polylines.add(polyline);
        return polyline;
    }

    public void clear()
    {
        this._markers.clear();
        this._polylines.clear();
    }

    public void animateCamera(CameraUpdate update)
    {
        this.animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback)
    {
        final CameraPosition target = update._move.apply(this._camera, this._view.getWidth(), this._view.getHeight(), this.density());
        this.cancelPendingMove();
        this._pendingCallback = callback;
        this._pendingMove = new Runnable()
        {
            @Override
            public void run()
            {
                CancelableCallback finished = GoogleMap.this._pendingCallback;
                GoogleMap.this._pendingMove = null;
                GoogleMap.this._pendingCallback = null;
                GoogleMap.this._camera = target;
                if (GoogleMap.this._cameraChangeListener != null)
                {
                    GoogleMap.this._cameraChangeListener.onCameraChange(target);
                }
                if (finished != null)
                {
                    finished.onFinish();
                }
            }
        };
        this._handler.post(this._pendingMove);
    }

    public CameraPosition getCameraPosition()
    {
        return this._camera;
    }

    public Projection getProjection()
    {
        return new Projection(this._camera, this._view.getWidth(), this._view.getHeight(), this.density());
    }

    public int getMapType()
    {
        return this._mapType;
    }

    public void setMapType(int type)
    {
        this._mapType = type;
    }

    public boolean isTrafficEnabled()
    {
        return this._trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled)
    {
        this._trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        this._myLocationEnabled = enabled;
        this.updateLocationUpdates();
    }

    public Location getMyLocation()
    {
        return this._myLocationEnabled ? this._myLocation : null;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener)
    {
        this._cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        this._markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
    {
        this._myLocationChangeListener = listener;
        // The my-location layer reports the fix it already holds to a new listener.
        Location current = this.getMyLocation();
        if ((listener != null) && (current != null))
        {
            listener.onMyLocationChange(current);
        }
    }

    void setTracking(boolean tracking)
    {
        this._tracking = tracking;
        this.updateLocationUpdates();
    }

    void tap(float x, float y)
    {
        // A tap hits the topmost marker whose pin (anchored at its bottom centre) covers the point.
        float size = 32f * this.density();
        Projection projection = this.getProjection();
        for (int i = this._markers.size() - 1; i >= 0; i--)
        {
            Marker marker = this._markers.get(i);
            android.graphics.Point point = projection.toScreenLocation(marker.getPosition());
            if ((Math.abs(x - point.x) <= size / 2f) && (y <= point.y) && (y >= point.y - size))
            {
                if (this._markerClickListener != null)
                {
                    this._markerClickListener.onMarkerClick(marker);
                }
                return;
            }
        }
    }

    private void cancelPendingMove()
    {
        if (this._pendingMove != null)
        {
            this._handler.removeCallbacks(this._pendingMove);
            CancelableCallback cancelled = this._pendingCallback;
            this._pendingMove = null;
            this._pendingCallback = null;
            if (cancelled != null)
            {
                cancelled.onCancel();
            }
        }
    }

    private float density()
    {
        return this._view.getResources().getDisplayMetrics().density;
    }

    private void updateLocationUpdates()
    {
        LocationManager manager = (LocationManager) this._view.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean listen = this._myLocationEnabled && this._tracking;
        if ((manager == null) || (listen == this._listening))
        {
            return;
        }

        try
        {
            if (listen)
            {
                for (String provider : manager.getProviders(true))
                {
                    Location last = manager.getLastKnownLocation(provider);
                    if ((last != null) && ((this._myLocation == null) || (last.getTime() > this._myLocation.getTime())))
                    {
                        this._myLocation = last;
                    }
                    manager.requestLocationUpdates(provider, LOCATION_INTERVAL, 0f, this._locationListener, Looper.getMainLooper());
                }
            }
            else
            {
                manager.removeUpdates(this._locationListener);
            }
            this._listening = listen;
        }
        catch (SecurityException e)
        {
            this._listening = false;
        }
    }

    private void locationChanged(Location location)
    {
        this._myLocation = location;
        if (this._myLocationChangeListener != null)
        {
            this._myLocationChangeListener.onMyLocationChange(location);
        }
    }
}
