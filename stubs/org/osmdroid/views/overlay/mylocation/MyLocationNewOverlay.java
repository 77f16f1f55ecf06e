// Stands in for osmdroid's MyLocationNewOverlay: keeps the device location a provider reports and draws it as a blue dot in a white ring.
package org.osmdroid.views.overlay.mylocation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MyLocationNewOverlay extends Overlay implements IMyLocationConsumer
{
    private final MapView _mapView;
    private Location _location;

    /**
     * osmdroid's overlay builds its own GpsMyLocationProvider here and draws an accuracy circle.
     * This stub has no provider and draws no circle. It shows only the locations passed to
     * onLocationChanged by a provider started with this overlay as its consumer.
     */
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

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        if (this._location != null)
        {
            Point point = mapView.getProjection().toPixels(new GeoPoint(this._location.getLatitude(), this._location.getLongitude()), null);
            float density = mapView.getResources().getDisplayMetrics().density;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffffffff);
            canvas.drawCircle(point.x, point.y, 10f * density, paint);
            paint.setColor(0xff1e88e5);
            canvas.drawCircle(point.x, point.y, 7f * density, paint);
        }
    }
}
