/*
 * Listener interface with one no-argument method, initialized(), returning nothing.
 */
package zallatia.controls.maps;

public interface OnMapInitialized {
    void initialized();
}
