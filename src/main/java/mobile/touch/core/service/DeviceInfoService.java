/*
 * Gathers a snapshot of the device into a DeviceInfo entity and persists it: RAM from
 * /proc/meminfo, internal and external storage via StatFs, battery level, active connection
 * modules, telephony and Android identifiers, preferred APN names and a root check.
 * persistDeviceInfo can be called on demand, or it runs periodically from a Timer whose
 * PersistTask calls it with null entity ids. The period is in hours and comes from an application
 * parameter. refreshService and resumeService build the timer, and closeService and pauseService
 * cancel it. The _lastPersist timestamp, taken from elapsedRealtime, is shared by
 * persistDeviceInfo and the scheduling code, so a restarted timer waits only for the rest of the
 * current period.
 */
package mobile.touch.core.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import zallatia.common.Date;
import zallatia.common.Tag;
import zallatia.common.exception.ExceptionHandler;
import zallatia.controls.Application;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.MatchResult;

import mobile.touch.domain.entity.DeviceInfo;
import mobile.touch.domain.entity.appparameter.AppParameterValueManager;
import mobile.touch.domain.entity.appparameter.IAppParameterValue;
import mobile.touch.repository.DeviceInformationLogRepository;

import neon.core.Configuration;

/**
 * Usługa uruchamia zgodnie z konfiguracją zapamiętywanie informacji o urządzeniu.
 */
@SuppressLint("Registered")
public class DeviceInfoService extends Service
{
    
    //region Constatnts

    private static final String MEMTOTAL_PATTERN = "MemTotal[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";
    /**
     * Group 1 captures the kilobyte count on the MemFree line, and the MemTotal pattern above has
     * the same shape. The trailing newline in the pattern means the whole line must fall within
     * the scanned horizon.
     */
    private static final String MEMFREE_PATTERN = "MemFree[\\s]*:[\\s]*(\\d+)[\\s]*kB\n";

    /**
     * One division by this turns meminfo kilobytes into megabytes, e.g. 2048000 kB / 1024 = 2000
     * MB.
     */
    private static final float KILOBYTE = 1024f;
    /**
     * 1048576, used to turn StatFs byte counts into megabytes.
     */
    private static final float MEGABYTE = KILOBYTE * KILOBYTE;
    /**
     * 3,600,000 ms. The configured hour count is multiplied by this in long arithmetic, so large
     * periods do not overflow int.
     */
    private static final int HOUR_IN_MS = 3600 * 1000;

    //endregion

    //region Fields

    /**
     * Kontekst aplikacji.
     */
    private final Context _applicationContext;

    /**
     * Obiekt timera.
     */
    private Timer _timer;

    /**
     * Czas ostatniego zapamiętania informacji.
     */
    private long _lastPersist = 0;
    
    //endregion

    //region .ctor

    public DeviceInfoService(Context context)
    {
        // This context is used for every system service lookup, the content resolver and the
        // battery sticky broadcast in this class.
        _applicationContext = context;
    }
    //endregion

    //region Get Methods

    //region getMemoryFree
    public Float getMemoryFree()
    {
        // Returns free RAM in megabytes. It returns 0 when the pattern is not found or reading
        // fails, and failures are printed rather than thrown.
        Float memoryFree = 0f;

        try
        {
            // Only the first 1000 characters of the file are searched, so MemFree must appear
            // within that prefix.
            MatchResult result = matchSystemFile("/proc/meminfo", MEMFREE_PATTERN, 1000);

            if ((result != null) && (result.groupCount() > 0))
            {//Wynik dopasowania wzorca.
                // e.g. "MemFree: 512000 kB" gives 512000 / 1024 = 500.0 MB.
                memoryFree = Integer.parseInt(result.group(1)) / KILOBYTE;
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }

        return memoryFree;
    }
    //endregion

    //region getMemoryTotal
    public Float getMemoryTotal()
    {
        // Same scheme as getMemoryFree, applied to the MemTotal line, except that exceptions go to
        // ExceptionHandler.
        Float memoryTotal = 0f;

        try
        {
            MatchResult result = matchSystemFile("/proc/meminfo", MEMTOTAL_PATTERN, 1000);

            if ((result != null) && (result.groupCount() > 0))
            {//Wynik dopasowania wzorca.
                memoryTotal = Integer.parseInt(result.group(1)) / KILOBYTE;
            }
        }
        catch (Exception exception)
        {
            ExceptionHandler.handleException(exception);
        }

        return memoryTotal;
    }
    //endregion

    //endregion
     
    //region Methods

    //region closeService
    public void closeService()
    {
        // Nulling the timer is what lets resumeService see that no schedule is active. With no
        // timer, this does nothing.
        if (_timer != null)
        {
            _timer.cancel();
            _timer = null;
        }
    }
    //endregion

    //region Implementation of Service

    //region onBind
    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported, so the service is driven through its public methods.
        return null;
    }
    //endregion

    //region onCreate
    @Override
    public void onCreate()
    {
        Log.i(Tag.getName(), "Service start");
    }
    //endregion

    //region onDestroy
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.i(Tag.getName(), "Service destroy");

        // Cancels the timer so no PersistTask runs after the service is destroyed.
        closeService();
    }
    //endregion

    //endregion

    //region pauseService
    public void pauseService()
    {
        // Pausing only cancels the timer. _lastPersist is kept, so resumeService can continue the
        // same cadence.
        closeService();
    }
    //endregion

    //region persistDeviceInfo
    public void persistDeviceInfo(Integer entityId, Integer entityElementId) throws Exception
    {
        // Both ids may be null, which is how the timer calls it. _lastPersist is updated only
        // after persist returns, so a failed write leaves the next due time unchanged.
        DeviceInfo deviceInfo = getDeviceInfo(entityId, entityElementId);

        deviceInfo.persist();

        _lastPersist = SystemClock.elapsedRealtime();

        Log.i(Tag.getName(), "Log informacji urządzenia.");
    }
    //endregion
    
    //region refreshService
    public void refreshService() throws Exception
    {
        // Cancelling first means a changed period replaces the existing schedule instead of adding
        // a second one.
        closeService();

        Integer period = getPeriod();

        startService(period);        
    }
    //endregion
    
    //region resumeService
    public void resumeService() throws Exception
    {
        // Does nothing while a timer exists. Unlike startService, it persists at once when the
        // period has already elapsed, and then schedules with zero delay.
        if (_timer == null)
        {
            Integer period = getPeriod();
            
            if (period > 0)
            {
                long periodMs = period * (long) HOUR_IN_MS;

                long current = SystemClock.elapsedRealtime();

                // Remaining wait, e.g. with a 4 h period and the last persist 1 h ago, this is
                // 14,400,000 + last - now = 10,800,000 ms. While _lastPersist is still 0, it is 0
                // once the device has been up longer than one period.
                long diff = Math.max(0, _lastPersist + periodMs - current);

                // Math.max clamps the value at zero, so this branch means the full period has
                // passed.
                if (diff <= 0)
                {//Czas na ponowne zapamiętanie.
                    persistDeviceInfo(null, null);

                    diff = 0;
                }

                _timer = new Timer();

                // Fixed-rate scheduling keeps runs aligned to the first start, and runs delayed by
                // a busy timer thread are caught up in quick succession.
                _timer.scheduleAtFixedRate(new PersistTask(), diff, periodMs);
            }
        }
    }
    //endregion

    //region revokeDeviceInfo
    /**
     * Odpięcie logu informacji od encji.
     *
     * @param entityId - identyfikator encji
     */
    public void revokeDeviceInfo(Integer entityId) throws Exception
    {
        // The repository is built with a null argument on each call, and it does the actual
        // detaching of the log from the entity.
        DeviceInformationLogRepository repository = new DeviceInformationLogRepository(null);

        repository.revokeDeviceInfo(entityId);

        Log.i(Tag.getName(), "Odpisano log informacji urządzenia od encji.");
    }
    //endregion

    //endregion

    //region Private Methods

    //region getBatteryLevel
    private Float getBatteryLevel()
    {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns its
        // last intent without subscribing to future ones.
        Intent batteryIntent = _applicationContext.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        float level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        float scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // e.g. level 45 and scale 50 give 90.0. A missing extra (-1) or a zero scale gives -1.
        Float percentage = (level >= 0 && scale > 0) ? (level / scale) * 100 : -1;

        return percentage;
    }
    //endregion

    //region getConnectionModules
    private String getConnectionModules()
    {
        // Builds a comma-separated list such as "WiFi, GPS" from connected WiFi and mobile
        // networks plus enabled Bluetooth and GPS. The result is empty when none apply.
        StringBuilder result = new StringBuilder();

        ConnectivityManager connectivityManager = (ConnectivityManager) _applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
        {
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
            {
                result.append("WiFi");
                result.append(", ");
            }

            NetworkInfo gsmNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (gsmNetworkInfo != null && gsmNetworkInfo.isConnected())
            {
                result.append("GSM");
                result.append(", ");
            }
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            result.append("Bluetooth");
            result.append(", ");
        }

        LocationManager locationManager = (LocationManager) _applicationContext
                .getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {//GPS jest włączone
            result.append("GPS");
            result.append(", ");
        }

        String stringResult = result.toString();

        // Strips the final ", " separator, so "WiFi, GPS, " becomes "WiFi, GPS". With nothing
        // appended there is no comma, and the empty string is returned as is.
        int index = stringResult.lastIndexOf(',');

        if (index > -1)
        {
            stringResult = stringResult.substring(0, index);
        }

        return stringResult;
    }
    //endregion

    //region getDeviceIds
    private String getDeviceIds()
    {
        // Joins labelled identifiers as "IMEI: …, IMSI: …, SN: …" and skips any that come back
        // null. All telephony values are skipped when no TelephonyManager is available.
        StringBuilder result = new StringBuilder();

        TelephonyManager telephonyManager = (TelephonyManager) _applicationContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            String IMEI = getIMEI(telephonyManager);

            if (IMEI != null)
            {
                result.append("IMEI: ");

                result.append(IMEI);
                result.append(", ");
            }

            String IMSI = getIMSI(telephonyManager);

            if (IMSI != null)
            {
                result.append("IMSI: ");

                result.append(IMSI);
                result.append(", ");
            }

            if (!Application.TestMode)
            {//Numer telefonu pomijany w trybie testowym.
                String phoneNumber = telephonyManager.getLine1Number();

                // The phone number is also skipped when empty, while the other identifiers are
                // only checked for null.
                if (phoneNumber != null && !phoneNumber.isEmpty())
                {
                    result.append("PHONENO: ");

                    result.append(phoneNumber);
                    result.append(", ");
                }
            }

            // Get the ICCID of the SIM card.
            String SIMSN = telephonyManager.getSimSerialNumber();

            if (SIMSN != null)
            {
                result.append("SIMSN: ");

                result.append(SIMSN);
                result.append(", ");
            }
        }

        // SN is the Settings.Secure ANDROID_ID, which is read even when telephony is unavailable.
        String SN = getSN();

        if (SN != null)
        {
            result.append("SN: ");

            result.append(SN);
            result.append(", ");
        }

        String stringResult = result.toString();

        // Same trailing-separator trim as in getConnectionModules.
        int index = stringResult.lastIndexOf(',');

        if (index > -1)
        {
            stringResult = stringResult.substring(0, index);
        }

        return stringResult;
    }
    //endregion

    //region getDeviceInfo
    private DeviceInfo getDeviceInfo(Integer entityId, Integer entityElementId)
    {
        // Builds the snapshot with the current date and the given ids. Empty strings from the list
        // builders leave those entity fields unset instead of storing them as empty.
        DeviceInfo result = new DeviceInfo();

        result.setEntityId(entityId);
        result.setEntityElementId(entityElementId);
        result.setCreateDate(new Date());        

        result.setDeviceNumber(Configuration.getDeviceId());  
        result.setModel(android.os.Build.MODEL);
        result.setOSVersion(android.os.Build.VERSION.RELEASE);

        result.setMemoryRAM(getMemoryTotal());
        result.setMemoryFreeRAM(getMemoryFree());

        String systemStorageDir = Environment.getDataDirectory().getPath();
        // Internal storage totals, in megabytes, for the data partition.
        StorageInfo storageInfo = getStargeInfo(systemStorageDir);

        result.setMemoryROM(storageInfo.totalMemory);
        result.setMemoryFreeROM(storageInfo.freeMemory);

        String cardStorageDir = Environment.getExternalStorageDirectory().getPath();
        // External storage totals for the primary external storage directory.
        storageInfo = getStargeInfo(cardStorageDir);

        result.setMemoryCard(storageInfo.totalMemory);
        result.setMemoryFreeCard(storageInfo.freeMemory);

        Float batteryLevel = getBatteryLevel();

        result.setBatteryLevel(batteryLevel);

        String connectionModules = getConnectionModules();

        if (!connectionModules.isEmpty())
        {
            result.setConnectionModules(connectionModules);
        }
        
        String deviceIds = getDeviceIds();
        
        if (!deviceIds.isEmpty())
        {
            result.setDeviceIds(deviceIds);
        }

        String networkNames = getNetworkNames();

        if ((networkNames != null) && (!networkNames.isEmpty()))
        {
            result.setNetworkNames(networkNames);
        }

        // True when any PATH directory contains an su file.
        Boolean jailbreak = isDeviceRooted();

        result.setJailbreak(jailbreak);

        return result;
    }
    //endregion

    //region getIMEI
    private String getIMEI(TelephonyManager telephonyManager)
    {
        String result;

        // Get the IMEI ID
        result = telephonyManager.getDeviceId();

        return result;
    }
    //endregion

    //region getIMSI
    private String getIMSI(TelephonyManager telephonyManager)
    {
        String result;

        // Get the IMSI ID
        result = telephonyManager.getSubscriberId();

        return result;
    }
    //endregion

    //region getNetworkNames
    @SuppressWarnings("deprecation")
    private String getNetworkNames()
    {
        // Reads APN names of the preferred carrier entry from the telephony content provider. On
        // SecurityException it falls back to the extra info of every network that
        // ConnectivityManager reports.
        StringBuilder result = new StringBuilder();

        try
        {//Odczytanie bezpośrednie z bazy URI.
            final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");

            Cursor cursor = _applicationContext.getContentResolver().query(PREFERRED_APN_URI,
                null, null, null, null);

            if (cursor != null)
            {
                int apnIndex = cursor.getColumnIndex("apn");

                while (cursor.moveToNext())
                {
                    String apn = cursor.getString(apnIndex);

                    result.append(apn);
                    result.append(", ");
                }

                cursor.close();
            }
        }
        catch (SecurityException e)
        {//Brak uprawnień (rozwiązanie awaryjne).
            ConnectivityManager connectivityManager = (ConnectivityManager) _applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

            // Drops any names appended before the exception, so the fallback list is not mixed
            // with partial APN results.
            result.setLength(0);

            if (connectivityManager != null)
            {
                // getAllNetworkInfo is the deprecated call that the method-level suppression
                // covers.
                NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();

                for (NetworkInfo info : infos)
                {
                    String extraInformation = info.getExtraInfo();

                    if (extraInformation != null)
                    {
                        result.append(extraInformation);

                        result.append(", ");
                    }
                }
            }
        }

        String stringResult = result.toString();

        // Same trailing-separator trim. An empty result stays empty.
        int index = stringResult.lastIndexOf(',');

        if (index > -1)
        {
            stringResult = stringResult.substring(0, index);
        }

        return stringResult;
    }
    //endregion

    //region getPeriod
    private Integer getPeriod() throws Exception
    {
        // Parametr aplikacji z okresem zapamiętywania (w godzinach).
        IAppParameterValue appParameterValue = AppParameterValueManager.getInstance().
                getAppParameterValue(15);

        // The value is an hour count. A null or empty value gives 0, which stops both scheduling
        // methods from creating a timer. Non-numeric text makes Integer.valueOf throw
        // NumberFormatException to the caller.
        String period = appParameterValue.getValue();

        Integer result = 0;

        if ((period != null) && (!period.isEmpty()))
        {
            result = Integer.valueOf(period);
        }

        return result;
    }
    //endregion

    //region getSN
    private String getSN()
    {
        String result;

        result = Settings.Secure.getString(_applicationContext.getContentResolver(),
            Settings.Secure.ANDROID_ID);

        return result;
    }
    //endregion

    //region getStargeInfo
    private StorageInfo getStargeInfo(String diskName)
    {
        // Turns StatFs block counts into megabytes, e.g. 1,000,000 blocks of 4096 bytes give
        // 4,096,000,000 / 1,048,576 ≈ 3906.25 MB. The free figure counts only blocks available to
        // applications.
        StorageInfo result = new StorageInfo();

        StatFs diskStatFs = new StatFs(diskName);

        long total = diskStatFs.getBlockCount();

        long blockSize = diskStatFs.getBlockSize();

        long availavbleBlocks = diskStatFs.getAvailableBlocks();

        result.totalMemory = (total * blockSize) / MEGABYTE;
        result.freeMemory = (availavbleBlocks * blockSize) / MEGABYTE;

        return result;
    }
    //endregion

    //region isDeviceRooted
    private Boolean isDeviceRooted()
    {
        // Splits PATH on ':' and checks each directory for an su file. It returns false when PATH
        // is absent.
        Boolean result = false;

        Map<String, String> environment = System.getenv();

        if (environment != null)
        {
            String pathVariables = environment.get("PATH");

            if (pathVariables != null)
            {
                String[] pathes = pathVariables.split(":");

                for (String pathVariable : pathes)
                {
                    String pathToSuperUser = pathVariable + "/" + "su";

                    File superUser = new File(pathToSuperUser);

                    if (superUser != null && superUser.exists())
                    {
                        result = true;
                    }
                }
            }
        }

        return result;
    }
    //endregion

    //region matchSystemFile
    /**
     * Dopasowanie pliku systemowego do podanego wzorca.
     * Metoda zwraca dopasowane dane.
     *
     * @param systemFile - nazwa pliku systemowego
     * @param pattern - tekstowy wzorzec wyrażenia regularnego
     * @param horizon - horyzont
     * @return dopasowane dane lub null, jeżeli żadne nie zostało wykryte
     */
    private MatchResult matchSystemFile(String systemFile, String pattern, int horizon) throws Exception
    {
        // Reads the file through a cat subprocess and searches only the first horizon characters
        // of its output. It returns null when the pattern does not occur there.
        MatchResult result = null;

        final String cat = "/system/bin/cat";

        Process process = null;

        try
        {
            process = new ProcessBuilder(cat, systemFile).start();

            InputStream inputStream = process.getInputStream();

            Scanner scanner = new Scanner(inputStream);

            if (scanner.findWithinHorizon(pattern, horizon) != null)
            {//Wzorzec dopasowany
                result = scanner.match();
            }

            inputStream.close();
        }
        catch (IOException exception)
        {
            // An IOException from starting or reading the process is wrapped in a plain Exception.
            // Both memory getters catch it and return 0.
            throw new Exception(exception);
        }
        finally
        {
            if (process != null)
            {
                // The process is destroyed on every path, including failures, so no cat child
                // outlives the call.
                process.destroy();
            }
        }

        return result;
    }
    //endregion

    //region startService
    private void startService(Integer period)
    {
        // Unlike resumeService, this never persists right away. When the period has already
        // elapsed, the delay is 0 and the first timer run does the persist.
        if (period > 0)
        {
            _timer = new Timer();

            long periodMs = period * (long) HOUR_IN_MS;
            
            long current = SystemClock.elapsedRealtime();

            long diff = Math.max(0, _lastPersist + periodMs - current);

            _timer.scheduleAtFixedRate(new PersistTask(), diff, periodMs);
        }
    }
    //endregion

    //endregion

    //region Classes

    class PersistTask extends TimerTask
    {

        //region Constructors

        public PersistTask()
        {
        }
        //endregion

        //region run
        @Override
        public void run()
        {
            try
            {//Operacja zapamiętania.
                // Runs on the Timer thread. Without this catch, an exception escaping run would
                // end the Timer thread and all later runs with it.
                persistDeviceInfo(null, null);
            }
            catch (Exception exception)
            {
                ExceptionHandler.logException(exception);
            }
        }
        //endregion
    }

    /**
     * Informacje z pamięci.
     */
    private static class StorageInfo
    {
        //region Fields

        Float freeMemory;

        /**
         * Both fields hold megabytes as computed by getStargeInfo.
         */
        Float totalMemory;

        //endregion
    }

    //endregion
}
