/*
 * Obtains a single position fix for a queue of waiting callbacks through one shared instance.
 * Callers add OnLocationChanged listeners and call getLocation; start registers for updates from
 * whichever of the network and GPS providers are enabled and, if a timeout was loaded, arms a
 * timer. The first reading that meets the accuracy limit and is not the first network reading ends
 * the session and goes to every queued listener, each removed as it is called; if the timer fires
 * first, they get noLocationAvailable instead. initialize must run before getLocation, and the
 * timeout is static, so it persists until cleared.
 */
package mobile.touch.core;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import zallatia.common.IActivity;
import zallatia.common.OnActivityResult;
import zallatia.common.exception.ExceptionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;

/**
 * Klasa menager pozycji uzytkownika
 */
public class UserLocationManager implements OnActivityResult
{
    //region Constants

    private static final int GPS_SETTINGS_REQUEST = 1;

    //endregion

    //region Fields

    private static Integer _timeoutValue = null;
    /**
     * Volatile so the double-checked creation in both getInstance overloads publishes a fully
     * built instance.
     */
    private static volatile UserLocationManager _instance = null;

    private LocationManager _locationManager;
    /**
     * Has to be the application object, because start casts it to TouchApplication to reach the
     * current activity.
     */
    private Context _context;
    private Timer _timer;
    private TimerTask _timerTask;

    /**
     * Reset to true on each start, so the first network reading of every session is dropped.
     */
    private boolean _isFirstReadNetwork = true;
    /**
     * Changed only under the instance lock, so a fix and the timeout cannot both claim the same
     * session.
     */
    private boolean _isRunning = false;

    private List<OnLocationChanged> _locationListeners = new ArrayList<>();

    /**
     * 0 accepts any accuracy; otherwise a reading passes only if its rounded accuracy is at most
     * this value.
     */
    private int _minimalAccuracyValue = 0;

    //endregion

    //region Public area

    /**
     * Przygotowuje obiekt do pracy
     *
     * @param context
     */
    public void initialize(Context context)
    {
        this._locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this._context = context;
    }

    /**
     * Pobieranie instacji *
     */
    public static UserLocationManager getInstance()
    {
        if (_instance == null)
        {
            synchronized (UserLocationManager.class)
            {
                if (_instance == null)
                {
                    _instance = new UserLocationManager();
                }
            }
        }

        return _instance;
    }

    /**
     * Pobieranie instacji z obsłużonym parametrem eksploatacyjnym
     *
     */
    public static UserLocationManager getInstance(Object clientContext)
    {
        if (_instance == null)
        {
            synchronized (UserLocationManager.class)
            {
                if (_instance == null)
                {
                    _instance = new UserLocationManager();
                }
            }
        }

        // Unlike the no-argument overload, this reloads the timeout on every call.
        _instance.loadParameters(clientContext);

        return _instance;
    }

    /**
     * Pobiera lokalizacje uzytkownika
     */
    public void getLocation()
    {
        // Opens the location settings screen when both providers are off.
        this.start(true);
    }

    public void getLocation(boolean isShowSettingsWindow)
    {
        this.start(isShowSettingsWindow);
    }

    /**
     * Dodanie listenera na zmane lokalizacji
     *
     * @param getLocationListener
     */
    public void addOnLocationChanged(OnLocationChanged getLocationListener)
    {
        if (getLocationListener != null)
        {
            this._locationListeners.add(getLocationListener);
        }
    }

    /**
     * Zatrzymuje szukanie lokalizacji uzytkownika
     *
     * @param getLocationListener
     */
    public void abortListenLocationChanged(OnLocationChanged getLocationListener)
    {
        this.removeOnLocationChangedListener(getLocationListener);

        // The session keeps running while any other caller is still waiting.
        if (this._locationListeners.isEmpty())
        {
            this.stop();
        }
    }

    /**
     * Usuniecie listenera
     *
     * @param getLocationListener
     */
    public void removeOnLocationChangedListener(OnLocationChanged getLocationListener)
    {
        if (getLocationListener != null)
        {
            this._locationListeners.remove(getLocationListener);
        }
    }

    public LocationManager getLocationManager()
    {
        return this._locationManager;
    }

    /**
     * Czysci liste location listenerów
     */
    public void abortAll()
    {
        this._locationListeners.clear();
        this.stop();
    }

    /**
     * Ustawia minimalna wymagana dokladnosc odczytu (0 - dowolna)
     *
     * @param value
     */
    public void setMinimalAccuracyValue(int value) {
        this._minimalAccuracyValue = value;
    }

    /**
     * Pobiera czy jakis proces locationManagera jest wlaczony
     */
    public boolean isRunning()
    {
        return this._isRunning;
    }

    public void loadParameters(Object clientContext)
    {
        IAppParameterValue apv = null;

        try
        {
            // 11 - parametr z limitem czasu szukania lokalizacji
            apv = AppParameterValueManager.getInstance().getAppParameterValue(Integer.valueOf(11), clientContext);
        }
        catch (Exception ex)
        {
            ExceptionHandler.handleException(ex);
        }

        // If the parameter cannot be read, the previously loaded timeout stays in force.
        if (apv != null)
        {
            String timeoutString = apv.getValue();
            // The value must be a whole number of milliseconds, for example "30000" for a
            // 30-second limit; a non-numeric value throws NumberFormatException to the caller.
            int timeout = Integer.parseInt(timeoutString);

            UserLocationManager._timeoutValue = timeout;
        }
    }


    public void clearParameters()
    {
        // With no timeout, start schedules no timer, and listening goes on until an acceptable fix
        // arrives or a caller stops it.
        UserLocationManager._timeoutValue = null;
    }

    //endregion

    //region IActivityResult interface

    @Override
    public void closed(int requestCode, int resultCode, Intent data) throws Exception
    {

        if (requestCode == GPS_SETTINGS_REQUEST)
        {
            // Restarts without offering the settings screen, so if both providers are still off
            // the listeners get noLocationAvailable instead of the screen opening again.
            this.start(false);
        }
    }

    //endregion

    //region Private area

    /**
     * Konstruktor *
     */
    private UserLocationManager()
    {
    }

    /**
     * Zatrzymanie wszystkich listanerow i przerwanie timera
     */
    private synchronized void stop()
    {
        // Does nothing when idle, so repeated calls are harmless.
        if (this._isRunning)
        {
            this.setIsRunning(false);
            this._timerTask.cancel();
            this._timer.cancel();
            this._timer.purge();
            // A single call unregisters from both providers, because the same listener object was
            // registered for each.
            this._locationManager.removeUpdates(locationListener);
        }
    }

    private synchronized boolean stopIfRunning()
    {
        // The check and the stop happen under one lock, so only one of a fix or the timeout sees
        // true and delivers results.
        boolean wasRunning = this._isRunning;
        this.stop();
        return wasRunning;
    }

    private boolean isLocationAcceptable(Location location) {
        // Example: an accuracy of 24.6 rounds to 25, which passes with a limit of 30 and fails
        // with a limit of 20.
        int accuracyValue = Math.round(location.getAccuracy());
        return (this._minimalAccuracyValue == 0 || accuracyValue <= this._minimalAccuracyValue);
    }

    /**
     * Zmiana lokalizacji i zakmniecie listenerow
     *
     * @param location
     */
    private void locationChanged(Location location) throws Exception
    {
        // Each listener is removed before it is called, so it is notified at most once and the
        // queue ends empty; listeners added during a callback are served by the same loop, and an
        // exception ends the loop with the rest still queued.
        while(!this._locationListeners.isEmpty())
        {
            OnLocationChanged locationChangedListener = this._locationListeners.remove(0);
            locationChangedListener.locationChanged(location);
        }
    }

    /**
     * Gdy nie bylo zadnego odczytu
     */
    private void noLocationAvailable() throws Exception
    {
        while(!this._locationListeners.isEmpty())
        {
            OnLocationChanged locationChangedListener = this._locationListeners.remove(0);
            locationChangedListener.noLocationAvailable();
        }
    }

    /**
     * Wylapuje odczyt uzytkownika
     */
    final LocationListener locationListener = new LocationListener()
    {
        @Override
        public void onLocationChanged(Location location)
        {
            boolean isAcceptable = isLocationAcceptable(location);

            // Order matters: only acceptable readings reach skipFirstNetworkLocation, so an
            // inaccurate first network reading does not use up the skip, and stopIfRunning comes
            // last so a dropped reading never ends the session.
            if (isAcceptable && !skipFirstNetworkLocation(location) && stopIfRunning())
            {
                try
                {
                    locationChanged(location);
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle)
        {

        }

        @Override
        public void onProviderEnabled(String s)
        {

        }

        @Override
        public void onProviderDisabled(String s)
        {

        }
    };

    /**
     * Odbieranie pozycji
     */
    private void receivePositionFromLocationDevice()
    {
        if (this._locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
        {
            // A minimum time and distance of 0 ask for every update the provider produces.
            this._locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this.locationListener);
        }

        if (this._locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            this._locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this.locationListener);
        }
    }

    /**
     * Pomijamy pierwsze odczyt z sieci
     *
     * @param location
     */
    private boolean skipFirstNetworkLocation(Location location)
    {
        boolean shouldSkipFirstNetworkLocation = false;

        // GPS readings are never skipped.
        if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
        {
            if (this._isFirstReadNetwork)
            {
                shouldSkipFirstNetworkLocation = true;
                this._isFirstReadNetwork = false;
            }
        }

        return shouldSkipFirstNetworkLocation;
    }

    /**
     * Start locationManagera
     */
    private void start(boolean showSettingsWindow)
    {
        // A start while a session is running is ignored; listeners added meanwhile wait for that
        // session's result.
        if (!this._isRunning)
        {
            // The settings screen is opened for a result, and closed calls start again when the
            // user returns.
            if(showSettingsWindow && !_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                TouchApplication application = (TouchApplication)_context;
                IActivity activity = application.getCurrentActivity();
                activity.setOnActivityResult(this);
                activity.startActivityForResult(intent, GPS_SETTINGS_REQUEST);
            }
            else if(!_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !_locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            {
                try
                {
                    this.noLocationAvailable();
                }
                catch (Exception e)
                {
                    ExceptionHandler.handleException(e);
                }
            }
            else
            {
                this._isFirstReadNetwork = true;

                this.setIsRunning(true);
                this.receivePositionFromLocationDevice();
                // A new Timer for each session, since stop cancels the previous one and a
                // cancelled Timer cannot schedule again.
                this._timer = new Timer();
                this._timerTask = new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        // The task runs on the Timer's background thread, so noLocationAvailable
                        // callbacks are made there, not on the main thread.
                        Looper.prepare();

                        // False when a fix already ended the session, so listeners are never
                        // notified twice.
                        if (UserLocationManager.this.stopIfRunning())
                        {
                            try
                            {
                                UserLocationManager.this.noLocationAvailable();
                            }
                            catch (Exception e)
                            {
                                ExceptionHandler.handleException(e);
                            }
                        }

                        Looper.myLooper().quit();
                        Looper.loop();
                    }
                };

                Integer timeoutValue = UserLocationManager._timeoutValue;
                if (timeoutValue != null)
                {
                    // The delay is counted in milliseconds from the moment the session started.
                    this._timer.schedule(this._timerTask, timeoutValue);
                }
            }
        }
    }

    private synchronized void setIsRunning(boolean isRunning)
    {
        this._isRunning = isRunning;
    }

    //endregion
}
