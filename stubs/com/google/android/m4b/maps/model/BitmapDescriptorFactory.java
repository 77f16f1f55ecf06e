// Stands in for Maps for Business' BitmapDescriptorFactory: marker images made from bitmaps.
package com.google.android.m4b.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory
{
    private BitmapDescriptorFactory()
    {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image)
    {
        return new BitmapDescriptor(image);
    }
}
