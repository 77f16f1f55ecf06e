// Stands in for osmdroid's ZoomEvent: a MapView changed its zoom level.
package org.osmdroid.events;

import org.osmdroid.views.MapView;

public class ZoomEvent
{
    private final MapView _source;
    private final int _zoomLevel;

    public ZoomEvent(MapView source, int zoomLevel)
    {
        this._source = source;
        this._zoomLevel = zoomLevel;
    }

    public MapView getSource()
    {
        return this._source;
    }

    public int getZoomLevel()
    {
        return this._zoomLevel;
    }
}
