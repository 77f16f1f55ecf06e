// Stands in for osmdroid's IMapController: moves and zooms a MapView.
package org.osmdroid.api;

import org.osmdroid.util.BoundingBoxE6;

public interface IMapController
{
    int setZoom(int zoomLevel);

    void animateTo(IGeoPoint point);

    void zoomToSpan(BoundingBoxE6 boundingBox);
}
