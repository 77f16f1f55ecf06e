// Stands in for osmdroid's Overlay: a layer kept on a MapView (the stand-in draws nothing).
package org.osmdroid.views.overlay;

public abstract class Overlay
{
    protected Overlay()
    {
    }
}
