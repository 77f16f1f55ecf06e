// Stands in for Zebra Link-OS SDK's ZebraImageI: an image a ZebraPrinter can print.
package com.zebra.sdk.graphics;

public interface ZebraImageI
{
    int getWidth();

    int getHeight();

    int getPixel(int x, int y);
}
