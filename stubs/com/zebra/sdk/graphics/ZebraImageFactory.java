// Stands in for Zebra Link-OS SDK's ZebraImageFactory: takes a copy of a Bitmap's pixels to print.
package com.zebra.sdk.graphics;

import android.graphics.Bitmap;

public final class ZebraImageFactory
{
    private ZebraImageFactory()
    {
    }

    public static ZebraImageI getImage(Bitmap bitmap)
    {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        return new ZebraImageI()
        {
            @Override
            public int getWidth()
            {
                return width;
            }

            @Override
            public int getHeight()
            {
                return height;
            }

            @Override
            public int getPixel(int x, int y)
            {
                return pixels[(y * width) + x];
            }
        };
    }
}
