// Stands in for osmdroid's OverlayManager: the ordered layers of a MapView.
package org.osmdroid.views.overlay;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike osmdroid's OverlayManager, this one keeps no tiles overlay beneath the listed overlays.
 */
public class OverlayManager extends AbstractList<Overlay>
{
    private final List<Overlay> _overlays = new ArrayList<>();

    @Override
    public Overlay get(int index)
    {
        return this._overlays.get(index);
    }

    @Override
    public int size()
    {
        return this._overlays.size();
    }

    @Override
    public void add(int index, Overlay overlay)
    {
        this._overlays.add(index, overlay);
    }

    @Override
    public Overlay set(int index, Overlay overlay)
    {
        return this._overlays.set(index, overlay);
    }

    @Override
    public Overlay remove(int index)
    {
        return this._overlays.remove(index);
    }
}
