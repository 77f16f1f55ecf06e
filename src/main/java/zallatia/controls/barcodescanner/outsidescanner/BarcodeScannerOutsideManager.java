/*
 * Keeps one ScanAPI instance for external scanners and turns its messages into broadcasts. The
 * constructor registers for pairing requests and starts ScanAPI initialization; when that
 * succeeds, the completion callback enters a wait loop that pulls scan objects until _running goes
 * false. Opened scanners are kept by GUID in a map that the loop and terminate share under its own
 * lock. Decoded data is broadcast only while views have registered through the view count.
 */
package zallatia.controls.barcodescanner.outsidescanner;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.SocketMobile.ScanAPI.ISktScanApi;
import com.SocketMobile.ScanAPI.ISktScanDevice;
import com.SocketMobile.ScanAPI.ISktScanEvent;
import com.SocketMobile.ScanAPI.ISktScanMsg;
import com.SocketMobile.ScanAPI.ISktScanObject;
import com.SocketMobile.ScanAPI.SktClassFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs ScanAPI for external Bluetooth scanners and reports what happens as broadcasts: ScanAPI
 * ready, scanner arrival and removal, decoded data, errors and the end of an EzPair pairing.
 * Result codes follow ScanAPI: negative is an error, 0 delivers a scan object, positive (a wait
 * timeout) delivers none.
 */
public class BarcodeScannerOutsideManager
{
    /**
     * Prefixes every action and extra name, keeping them apart from other apps' broadcasts.
     */
    private static final String Prefix = "zallatia.controls.barcodescanner.outsidescanner.";

    public static final String NOTIFY_SCANPI_INITIALIZED = Prefix + "NOTIFY_SCANPI_INITIALIZED";
    public static final String NOTIFY_SCANNER_ARRIVAL = Prefix + "NOTIFY_SCANNER_ARRIVAL";
    public static final String NOTIFY_SCANNER_REMOVAL = Prefix + "NOTIFY_SCANNER_REMOVAL";
    public static final String NOTIFY_DECODED_DATA = Prefix + "NOTIFY_DECODED_DATA";
    public static final String NOTIFY_ERROR_MESSAGE = Prefix + "NOTIFY_ERROR_MESSAGE";
    public static final String NOTIFY_CLOSE_ACTIVITY = Prefix + "NOTIFY_CLOSE_ACTIVITY";
    public static final String NOTIFY_EZ_PAIR_COMPLETED = Prefix + "NOTIFY_EZ_PAIR_COMPLETED";
    public static final String START_EZ_PAIR = Prefix + "START_EZ_PAIR";
    public static final String STOP_EZ_PAIR = Prefix + "STOP_EZ_PAIR";

    public static final String EXTRA_DEVICENAME = Prefix + "EXTRA_DEVICENAME";
    public static final String EXTRA_DECODEDDATA = Prefix + "EXTRA_DECODEDDATA";
    public static final String EXTRA_EZ_PAIR_DEVICE = Prefix + "EXTRA_EZ_PAIR_DEVICE";
    public static final String EXTRA_EZ_PAIR_HOST_ADDRESS = Prefix + "EXTRA_EZ_PAIR_HOST_ADDRESS";

    /**
     * Upper bound of each wait, so a cleared _running is noticed within one wait.
     */
    private static final long WaitTimeout = 200;

    private final Context _context;
    private final ISktScanApi _scanApi;
    private final Map<String, ISktScanDevice> _devices = new HashMap<String, ISktScanDevice>();
    /**
     * Written from the loop, from the terminate caller and from the completion callback, hence
     * volatile.
     */
    private volatile boolean _running;
    private int _viewCount;
    /**
     * Set while a pairing is pending; the next scanner arrival clears it and reports completion.
     */
    private String _ezPairDevice;

    private final BroadcastReceiver _ezPairReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (START_EZ_PAIR.equals(intent.getAction()))
                startEzPair(intent.getStringExtra(EXTRA_EZ_PAIR_DEVICE));
            else if (STOP_EZ_PAIR.equals(intent.getAction()))
                _ezPairDevice = null;
        }
    };

    public BarcodeScannerOutsideManager(Application application)
    {
        _context = application;
        _scanApi = SktClassFactory.createScanApiObject();

        IntentFilter filter = new IntentFilter(START_EZ_PAIR);
        filter.addAction(STOP_EZ_PAIR);
        // Stays registered until terminate unregisters it.
        _context.registerReceiver(_ezPairReceiver, filter);

        new ScanAPIInitialization(_scanApi, new ScanAPIInitialization.ICallback()
        {
            @Override
            public void completed(long result)
            {
                if (result >= 0)
                {
                    _running = true;
                    broadcast(new Intent(NOTIFY_SCANPI_INITIALIZED));
                    // The loop runs inside this callback and holds its thread until _running is
                    // cleared.
                    waitForScanObjects();
                }
                else
                {
                    broadcastError(result);
                }
            }
        }).start();
    }

    public synchronized void increaseViewCount()
    {
        _viewCount++;
    }

    public synchronized void decreaseViewCount()
    {
        // Never drops below zero, so an extra decrease can't cancel out a later increase.
        if (_viewCount > 0)
            _viewCount--;
    }

    /**
     * Stops the wait loop, closes every open scanner and ScanAPI itself.
     */
    public void terminate()
    {
        // Cleared first so the wait loop ends after its current wait; scanners are then closed
        // under the map lock, before ScanAPI itself.
        _running = false;
        _context.unregisterReceiver(_ezPairReceiver);

        synchronized (_devices)
        {
            for (ISktScanDevice device : _devices.values())
                device.Close();
            _devices.clear();
        }

        _scanApi.Close();
    }

    private void waitForScanObjects()
    {
        // One-element array serving as the output parameter of WaitForScanObject.
        ISktScanObject[] scanObject = new ISktScanObject[1];

        while (_running)
        {
            long result = _scanApi.WaitForScanObject(scanObject, WaitTimeout);

            // A result of 0 with an object handles it, a positive timeout just loops, and a
            // negative code reports an error and ends the loop.
            if (result == 0 && scanObject[0] != null)
            {
                handleScanObject(scanObject[0]);
                // Handed back to ScanAPI after handling; the slot is cleared so a released object
                // is never handled twice.
                _scanApi.ReleaseScanObject(scanObject[0]);
                scanObject[0] = null;
            }
            else if (result < 0)
            {
                broadcastError(result);
                _running = false;
            }
        }
    }

    private void handleScanObject(ISktScanObject scanObject)
    {
        ISktScanMsg message = scanObject.getMessage();

        switch (message.getID())
        {
            case ISktScanMsg.kMsgIdDeviceArrival:
                handleDeviceArrival(message.getDeviceName(), message.getDeviceGuid());
                break;
            case ISktScanMsg.kMsgIdDeviceRemoval:
                handleDeviceRemoval(message.getDeviceGuid());
                break;
            case ISktScanMsg.kMsgIdEvent:
                ISktScanEvent event = message.getEvent();
                // Decoded data with no registered view is dropped; other event IDs are ignored.
                if (event.getID() == ISktScanEvent.id.kSktScanEventDecodedData && getViewCount() > 0)
                {
                    Intent intent = new Intent(NOTIFY_DECODED_DATA);
                    intent.putExtra(EXTRA_DECODEDDATA, event.getDataDecodedData().getData());
                    broadcast(intent);
                }
                break;
            case ISktScanMsg.kMsgIdTerminate:
                // A terminate message from ScanAPI ends the loop and asks the activity to close.
                _running = false;
                broadcast(new Intent(NOTIFY_CLOSE_ACTIVITY));
                break;
        }
    }

    private void handleDeviceArrival(String name, String guid)
    {
        ISktScanDevice device = SktClassFactory.createDeviceObject(_scanApi);
        long result = device.Open(guid);

        if (result >= 0)
        {
            synchronized (_devices)
            {
                // Keyed by GUID so that removal, which reports only the GUID, can find the device
                // to close.
                _devices.put(guid, device);
            }

            Intent intent = new Intent(NOTIFY_SCANNER_ARRIVAL);
            intent.putExtra(EXTRA_DEVICENAME, name);
            broadcast(intent);

            // Any successful arrival completes a pending pairing; the name isn't compared.
            if (_ezPairDevice != null)
            {
                _ezPairDevice = null;
                broadcast(new Intent(NOTIFY_EZ_PAIR_COMPLETED));
            }
        }
        else
        {
            broadcastError(result);
        }
    }

    private void handleDeviceRemoval(String guid)
    {
        ISktScanDevice device;

        // Locked because terminate iterates the map from another thread.
        synchronized (_devices)
        {
            device = _devices.remove(guid);
        }

        if (device != null)
            device.Close();

        // Sent even for a GUID not in the map, and without a device name.
        broadcast(new Intent(NOTIFY_SCANNER_REMOVAL));
    }

    /**
     * ScanAPI is asked to connect to the chosen scanner; pairing is completed when a scanner
     * arrives.
     */
    private void startEzPair(String deviceName)
    {
        // Starts negative so a null name or a stopped ScanAPI is reported as an error.
        long result = -1;

        if (deviceName != null && _running)
        {
            _ezPairDevice = deviceName;
            // Completion is detected from the later arrival message, not from this call's result.
            result = SktClassFactory.createDeviceObject(_scanApi).Open(deviceName);
        }

        if (result < 0)
        {
            _ezPairDevice = null;
            broadcastError(result);
        }
    }

    private synchronized int getViewCount()
    {
        return _viewCount;
    }

    private void broadcastError(long result)
    {
        // The code only reaches the log; the broadcast carries no extras.
        Debug.MSG(Debug.kLevelError, "ScanAPI error " + result);
        broadcast(new Intent(NOTIFY_ERROR_MESSAGE));
    }

    private void broadcast(Intent intent)
    {
        _context.sendBroadcast(intent);
    }
}
