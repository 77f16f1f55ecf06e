// Stands in for Play services' GooglePlayServicesRepairableException: Play services need an update (never raised here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception
{
    public GooglePlayServicesRepairableException(int connectionStatusCode, String message)
    {
        super(message);
    }
}
