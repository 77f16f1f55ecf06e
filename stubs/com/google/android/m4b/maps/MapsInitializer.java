// Stands in for Maps for Business' MapsInitializer: the stand-in map needs no set-up, so it always succeeds.
package com.google.android.m4b.maps;

import android.content.Context;

public final class MapsInitializer
{
    private static final int SUCCESS = 0;

    private MapsInitializer()
    {
    }

    public static int initialize(Context context)
    {
        return SUCCESS;
    }
}
