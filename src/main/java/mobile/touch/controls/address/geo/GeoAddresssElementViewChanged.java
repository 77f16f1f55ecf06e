/*
 * Callback through which a geographic address element reports that its value changed.
 */
package mobile.touch.controls.address.geo;

import android.support.annotation.NonNull;

public interface GeoAddresssElementViewChanged
{
    void changed(@NonNull GeoAddressElementView addressElementView) throws Exception;

}
