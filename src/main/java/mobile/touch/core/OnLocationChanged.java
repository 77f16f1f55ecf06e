/*
 * Callback that receives a new location or learns that none is available.
 */
package mobile.touch.core;

import android.location.Location;

public interface OnLocationChanged
{
    void locationChanged(Location location) throws Exception;

    void noLocationAvailable() throws Exception;
}
