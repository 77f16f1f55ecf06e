/*
 * Two callbacks: one without arguments, one receiving an Android Location.
 */
package zallatia.controls.maps;

import android.location.Location;

public interface OnMyLocationChanged {

    void onListenStarted();

    void myLocationChanged(Location location);
}
