// Stands in for Maps for Business' MapView: a FrameLayout holding a GoogleMap model from onCreate on (no tiles are drawn).
package com.google.android.m4b.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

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
        }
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
