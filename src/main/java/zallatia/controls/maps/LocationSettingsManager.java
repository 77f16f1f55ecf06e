/*
 * Process-wide singleton that holds one flag recording whether the GPS settings window is open.
 */
package zallatia.controls.maps;

public class LocationSettingsManager {

    /**
     * Declared volatile so that the double-checked locking in getInstance publishes a fully
     * constructed instance to other threads.
     */
    private volatile static LocationSettingsManager _instance;

    private boolean _isGpsSettingsWindowOpened;

    /**
     * The outer check avoids locking once the instance exists. The inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static LocationSettingsManager getInstance() {
        if (_instance == null) {
            synchronized (LocationSettingsManager.class) {
                if (_instance == null) {
                    _instance = new LocationSettingsManager();
                }
            }
        }

        return _instance;
    }

    public boolean isGpsSettingsWindowOpened() {
        return _isGpsSettingsWindowOpened;
    }

    public void setGpsSettingsWindowOpened(boolean value) {
        this._isGpsSettingsWindowOpened = value;
    }
}
