// Stands in for osmdroid's Overlay: a layer of a MapView, which draws it and hands it the taps (this base draws and takes nothing).
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;

public abstract class Overlay
{
    protected Overlay()
    {
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
    }

    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView)
    {
        return false;
    }
}
