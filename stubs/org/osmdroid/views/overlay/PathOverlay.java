// Stands in for osmdroid's PathOverlay: a line through points, with the Paint it would be drawn with.
package org.osmdroid.views.overlay;

import android.graphics.Paint;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;

import java.util.ArrayList;
import java.util.List;

public class PathOverlay extends Overlay
{
    private final List<IGeoPoint> _points = new ArrayList<>();
    private Paint _paint = new Paint();

    public PathOverlay(int color, float width, ResourceProxy resourceProxy)
    {
        this._paint.setColor(color);
        this._paint.setStrokeWidth(width);
        this._paint.setStyle(Paint.Style.STROKE);
    }

    public void addPoints(List<? extends IGeoPoint> points)
    {
        this._points.addAll(points);
    }

    public Paint getPaint()
    {
        return this._paint;
    }

    public void setPaint(Paint paint)
    {
        this._paint = paint;
    }
}
