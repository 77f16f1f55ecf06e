// Stands in for Play services' ProviderInstaller, answering as a device without Play services.
package com.google.android.gms.security;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

public class ProviderInstaller
{
    private static final int SERVICE_MISSING = 1;

    public static void installIfNeeded(Context context)
            throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException
    {
        throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
    }
}
