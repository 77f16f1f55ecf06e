// Stands in for osmdroid's Projection: the box a MapView shows.
package org.osmdroid.views;

import org.osmdroid.util.BoundingBoxE6;

public class Projection
{
    private final BoundingBoxE6 _boundingBox;

    Projection(BoundingBoxE6 boundingBox)
    {
        this._boundingBox = boundingBox;
    }

    public BoundingBoxE6 getBoundingBox()
    {
        return this._boundingBox;
    }
}
