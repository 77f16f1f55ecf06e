// Stands in for Play services' GoogleApiAvailability, answering as a device without Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability
{
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance()
    {
        return INSTANCE;
    }

    public String getOpenSourceSoftwareLicenseInfo(Context context)
    {
        return null;
    }
}
