// Stands in for Maps for Business' CameraUpdate: a move of the map camera, worked out against the map's size.
package com.google.android.m4b.maps;

import com.google.android.m4b.maps.model.CameraPosition;

public final class CameraUpdate
{
    interface Move
    {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Move _move;

    CameraUpdate(Move move)
    {
        this._move = move;
    }
}
