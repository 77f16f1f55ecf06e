/*
 * Returns 1 when a color, after CustomColor.addAlpha, counts as light, and 0 otherwise.
 */
package mobile.touch.service;

import android.graphics.Color;

import zallatia.common.CustomColor;

public class ColorManager
{
    public static int isBrightnees(Integer color)
    {
        final int lightLimit = 200;

        Integer alphaColor = CustomColor.addAlpha(color);
        int colorReturn =0;

        if (alphaColor == 0x0 || alphaColor == 0x1000000)
        {
            colorReturn = 1;
        }
        else
        {
             final int[] pixel = { Color.red(alphaColor),
                                 Color.green(alphaColor),
                                 Color.blue(alphaColor) };

             // Takes a weighted root of the squared channels, with weights summing to 1. White
             // gives 255 and returns 1, while pure red gives about 125 and returns 0.
             final int brightness = (int) Math.sqrt(0.241*pixel[0]*pixel[0] + 0.691*pixel[1]*pixel[1] + 0.068*pixel[2]*pixel[2]);
             if (brightness >= lightLimit)
             {
                 colorReturn = 1;
             }
        }
        return colorReturn;
    }
}
