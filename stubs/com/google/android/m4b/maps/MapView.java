// Stands in for Maps for Business' MapView: a FrameLayout holding a GoogleMap from onCreate on, which draws its lines, device location and
// markers on a plain background (no tiles), with the zoom buttons of the real view; a tap on a marker's shape is that marker's click.
package com.google.android.m4b.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MapView extends FrameLayout
{
    private GoogleMap _map;

    public MapView(Context context)
    {
        super(context);
    }

    public GoogleMap getMap()
    {
        return this._map;
    }

    public void onCreate(Bundle savedInstanceState)
    {
        if (this._map == null)
        {
            this._map = new GoogleMap(this);
            LinearLayout zoom = new LinearLayout(this.getContext());
            zoom.addView(this.zoomButton("+", 1f));
            zoom.addView(this.zoomButton("\u2212", -1f));
            this.addView(zoom, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        if (this._map != null)
        {
            this._map.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if ((this._map != null) && (event.getActionMasked() == MotionEvent.ACTION_UP))
        {
            this._map.tap(event.getX(), event.getY());
        }
        return true;
    }

    private TextView zoomButton(String text, final float amount)
    {
        TextView button = new TextView(this.getContext());
        button.setText(text);
        button.setTextSize(24f);
        button.setTextColor(Color.DKGRAY);
        button.setPadding(24, 8, 24, 8);
        button.setOnClickListener(view -> this._map.animateCamera(CameraUpdateFactory.zoomBy(amount)));
        return button;
    }

    public void onResume()
    {
        if (this._map != null)
        {
            this._map.setTracking(true);
        }
    }

    public void onPause()
    {
        if (this._map != null)
        {
            this._map.setTracking(false);
        }
    }

    public void onDestroy()
    {
        if (this._map != null)
        {
            this._map.setTracking(false);
        }
    }

    public void onLowMemory()
    {
    }
}
