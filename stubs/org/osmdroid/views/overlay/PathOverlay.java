// Stands in for osmdroid's PathOverlay: a line through points, drawn with its Paint.
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.MapView;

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

    /**
     * The shadow flag is ignored; osmdroid's PathOverlay draws nothing on the shadow pass.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        Path path = new Path();
        for (IGeoPoint point : this._points)
        {
            Point pixel = mapView.getProjection().toPixels(point, null);
            if (path.isEmpty())
            {
                path.moveTo(pixel.x, pixel.y);
            }
            else
            {
                path.lineTo(pixel.x, pixel.y);
            }
        }
        canvas.drawPath(path, this._paint);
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
