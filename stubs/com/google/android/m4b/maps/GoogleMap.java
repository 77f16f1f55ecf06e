// Stands in for Maps for Business' GoogleMap: markers, lines, camera, map type and the device location; its MapView draws the lines, the
// device location (a blue dot in a white ring) and the markers where the projection puts them, on no tiles.
package com.google.android.m4b.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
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
        Marker marker = new Marker("m" + this._nextMarkerId++, options, this._view::postInvalidate);
        this._markers.add(marker);
        this._view.postInvalidate();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options)
    {
        Polyline polyline = new Polyline(this._polylines, options, this._view::postInvalidate);
        this._polylines.add(polyline);
        return polyline;
    }

    public void clear()
    {
        this._markers.clear();
        this._polylines.clear();
        this._view.postInvalidate();
    }

    public void animateCamera(CameraUpdate update)
    {
        this.animateCamera(update, 0, null);
    }

    /**
     * The real map animates over durationMs, but here the duration is ignored and a single posted
     * step jumps to the target, so the camera and onFinish change only after this call returns.
     */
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
                GoogleMap.this._view.invalidate();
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

    /**
     * The type is only stored: unlike the real map, it changes nothing that is drawn, since this
     * view draws no tiles.
     */
    public void setMapType(int type)
    {
        this._mapType = type;
    }

    public boolean isTrafficEnabled()
    {
        return this._trafficEnabled;
    }

    /**
     * The flag is only stored: no traffic layer is drawn, unlike the real map.
     */
    public void setTrafficEnabled(boolean enabled)
    {
        this._trafficEnabled = enabled;
    }

    public void setMyLocationEnabled(boolean enabled)
    {
        this._myLocationEnabled = enabled;
        this.updateLocationUpdates();
        this._view.postInvalidate();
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

    void draw(Canvas canvas)
    {
        Projection projection = this.getProjection();
        float density = this.density();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f * density);
        for (Polyline polyline : this._polylines)
        {
            Path path = new Path();
            for (LatLng position : polyline.getPoints())
            {
                Point point = projection.toScreenLocation(position);
                if (path.isEmpty())
                {
                    path.moveTo(point.x, point.y);
                }
                else
                {
                    path.lineTo(point.x, point.y);
                }
            }
            paint.setColor(polyline.getColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        Location location = this.getMyLocation();
        if (location != null)
        {
            Point point = projection.toScreenLocation(new LatLng(location.getLatitude(), location.getLongitude()));
            paint.setColor(0xffffffff);
            canvas.drawCircle(point.x, point.y, 10f * density, paint);
            paint.setColor(0xff1e88e5);
            canvas.drawCircle(point.x, point.y, 7f * density, paint);
        }
        paint.setColor(0xff1565c0);
        for (Marker marker : this._markers)
        {
            marker.draw(canvas, projection.toScreenLocation(marker.getPosition()), paint);
        }
    }

    void tap(float x, float y)
    {
        // A tap hits the topmost marker whose drawn shape covers the point.
        Projection projection = this.getProjection();
        for (int i = this._markers.size() - 1; i >= 0; i--)
        {
            Marker marker = this._markers.get(i);
            if (marker.getBounds(projection.toScreenLocation(marker.getPosition())).contains((int) x, (int) y))
            {
                if (this._markerClickListener != null)
                {
                    // The listener's return value is ignored here. In the real map, false lets the
                    // default camera move to the marker and its info window follow.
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
        this._view.invalidate();
        if (this._myLocationChangeListener != null)
        {
            this._myLocationChangeListener.onMyLocationChange(location);
        }
    }
}
