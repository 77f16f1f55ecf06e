// Stands in for osmdroid's ScrollEvent: a MapView moved.
package org.osmdroid.events;

import org.osmdroid.views.MapView;

public class ScrollEvent
{
    private final MapView _source;

    public ScrollEvent(MapView source)
    {
        this._source = source;
    }

    public MapView getSource()
    {
        return this._source;
    }
}
