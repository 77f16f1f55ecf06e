// Stands in for osmdroid's MapListener: told when a MapView scrolls or zooms.
package org.osmdroid.events;

public interface MapListener
{
    boolean onScroll(ScrollEvent event);

    boolean onZoom(ZoomEvent event);
}
