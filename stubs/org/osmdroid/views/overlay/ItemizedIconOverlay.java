// Stands in for osmdroid's ItemizedIconOverlay: the markers of a MapView and who hears about taps on them.
package org.osmdroid.views.overlay;

import org.osmdroid.ResourceProxy;

import java.util.List;

public class ItemizedIconOverlay<Item extends OverlayItem> extends Overlay
{
    public interface OnItemGestureListener<T>
    {
        boolean onItemSingleTapUp(int index, T item);

        boolean onItemLongPress(int index, T item);
    }

    private final List<Item> _items;
    private final OnItemGestureListener<Item> _listener;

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
}
