// Stands in for osmdroid's ZoomEvent: a MapView changed its zoom level.
package org.osmdroid.events;

public class ZoomEvent
{
}
