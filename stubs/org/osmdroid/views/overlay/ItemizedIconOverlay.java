// Stands in for osmdroid's ItemizedIconOverlay: the markers of a MapView, each drawn as its drawable (a dot without one) with its bottom centre
// on its point; a tap on a marker's shape goes to the listener.
package org.osmdroid.views.overlay;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;

import java.util.List;

public class ItemizedIconOverlay<Item extends OverlayItem> extends Overlay
{
    private static final int DOT_SIZE = 16;

    public interface OnItemGestureListener<T>
    {
        boolean onItemSingleTapUp(int index, T item);

        /**
         * This stub never calls onItemLongPress; osmdroid's overlay calls it on a long press.
         */
        boolean onItemLongPress(int index, T item);
    }

    private final List<Item> _items;
    private final OnItemGestureListener<Item> _listener;

    /**
     * The resource proxy is ignored. An item without a drawable is drawn as a blue dot rather than
     * osmdroid's default marker.
     */
    public ItemizedIconOverlay(List<Item> items, OnItemGestureListener<Item> listener, ResourceProxy resourceProxy)
    {
        this._items = items;
        this._listener = listener;
    }

    public boolean addItem(Item item)
    {
        return this._items.add(item);
    }

    public void removeAllItems()
    {
        this._items.clear();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff1565c0);
        for (Item item : this._items)
        {
            Rect bounds = this.bounds(item, mapView);
            Drawable marker = item.getDrawable();
            if (marker != null)
            {
                marker.setBounds(bounds);
                marker.draw(canvas);
            }
            else
            {
                canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), DOT_SIZE / 2f, paint);
            }
        }
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView)
    {
        for (int i = this._items.size() - 1; i >= 0; i--)
        {
            Item item = this._items.get(i);
            if (this.bounds(item, mapView).contains((int) event.getX(), (int) event.getY()))
            {
                return (this._listener != null) && this._listener.onItemSingleTapUp(i, item);
            }
        }
        return false;
    }

    private Rect bounds(Item item, MapView mapView)
    {
        Point point = mapView.getProjection().toPixels(item.getPoint(), null);
        Drawable marker = item.getDrawable();
        int width = (marker == null) ? DOT_SIZE : marker.getIntrinsicWidth();
        int height = (marker == null) ? DOT_SIZE : marker.getIntrinsicHeight();
        return new Rect(point.x - (width / 2), point.y - height, point.x - (width / 2) + width, point.y);
    }
}
