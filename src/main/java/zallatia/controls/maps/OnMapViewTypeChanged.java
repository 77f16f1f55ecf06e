/*
 * Listener receiving a MapViewType through its single changed() method.
 */
package zallatia.controls.maps;

public interface OnMapViewTypeChanged {

    void changed(MapViewType type);

}
