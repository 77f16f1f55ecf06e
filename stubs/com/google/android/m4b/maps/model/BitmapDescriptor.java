// Stands in for Maps for Business' BitmapDescriptor: the image of a marker, which the map draws.
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor
{
    private final Bitmap _bitmap;

    BitmapDescriptor(Bitmap bitmap)
    {
        this._bitmap = bitmap;
    }

    Bitmap getBitmap()
    {
        return this._bitmap;
    }
}
