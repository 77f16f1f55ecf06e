// Stands in for osmdroid's ScrollEvent: a MapView moved.
package org.osmdroid.events;

public class ScrollEvent
{
}
