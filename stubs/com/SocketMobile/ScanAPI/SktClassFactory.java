// Stands in for SocketMobile ScanAPI's SktClassFactory: a ScanAPI over the one Bluetooth scanner the host attaches (arrive, decode, remove); WaitForScanObject hands out its arrival, decoded data and removal; a device opens while its scanner is attached, or by the name of a paired device (EzPair).
package com.SocketMobile.ScanAPI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class SktClassFactory
{
    private static final long NO_ERROR = 0;
    private static final long WAIT_TIMEOUT = 1;
    private static final long NOT_INITIALIZED = -1;
    private static final long DEVICE_NOT_FOUND = -2;

    private static volatile BlockingQueue<ISktScanObject> _open;
    private static volatile String _attached;

    private SktClassFactory()
    {
    }

    /** The host's part: a scanner with this name connects. False when no ScanAPI is open. */
    public static boolean arrive(String name)
    {
        _attached = name;
        return post(ISktScanMsg.kMsgIdDeviceArrival, name, null);
    }

    /** The host's part: the attached scanner reads a code. */
    public static boolean decode(String data)
    {
        return _attached != null && post(ISktScanMsg.kMsgIdEvent, _attached, data);
    }

    /** The host's part: the attached scanner disconnects. */
    public static boolean remove()
    {
        String name = _attached;
        _attached = null;
        return name != null && post(ISktScanMsg.kMsgIdDeviceRemoval, name, null);
    }

    private static boolean post(final int messageId, final String name, final String data)
    {
        BlockingQueue<ISktScanObject> queue = _open;
        if (queue == null)
        {
            return false;
        }
        final ISktScanEvent event = new ISktScanEvent()
        {
            @Override
            public int getID()
            {
                return id.kSktScanEventDecodedData;
            }

            @Override
            public ISktScanDecodedData getDataDecodedData()
            {
                return () -> data.toCharArray();
            }
        };
        final ISktScanMsg message = new ISktScanMsg()
        {
            @Override
            public int getID()
            {
                return messageId;
            }

            @Override
            public String getDeviceName()
            {
                return name;
            }

            @Override
            public String getDeviceGuid()
            {
                return name;
            }

            @Override
            public ISktScanEvent getEvent()
            {
                return event;
            }
        };
        return queue.add(() -> message);
    }

    private static boolean paired(String name)
    {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isEnabled())
        {
            for (BluetoothDevice device : adapter.getBondedDevices())
            {
                if (name.equals(device.getName()))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public static ISktScanApi createScanApiObject()
    {
        return new ISktScanApi()
        {
            private final BlockingQueue<ISktScanObject> _queue = new LinkedBlockingQueue<ISktScanObject>();

            @Override
            public long Open(String deviceName)
            {
                _open = this._queue;
                return NO_ERROR;
            }

            @Override
            public long Close()
            {
                boolean wasOpen = _open == this._queue;
                if (wasOpen)
                {
                    _open = null;
                }
                return wasOpen ? NO_ERROR : NOT_INITIALIZED;
            }

            @Override
            public long WaitForScanObject(ISktScanObject[] scanObject, long timeoutMillis)
            {
                if (_open != this._queue)
                {
                    return NOT_INITIALIZED;
                }

                try
                {
                    scanObject[0] = this._queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }

                return scanObject[0] != null ? NO_ERROR : WAIT_TIMEOUT;
            }

            @Override
            public long ReleaseScanObject(ISktScanObject scanObject)
            {
                // Frees nothing and checks nothing, so any object, even one never handed out,
                // gives NO_ERROR; ScanAPI itself frees the object it handed out.
                return NO_ERROR;
            }
        };
    }

    public static ISktScanDevice createDeviceObject(ISktScanApi scanApi)
    {
        return new ISktScanDevice()
        {
            @Override
            public long Open(String deviceGuid)
            {
                return deviceGuid != null && (deviceGuid.equals(_attached) || paired(deviceGuid)) ? NO_ERROR : DEVICE_NOT_FOUND;
            }

            @Override
            public long Close()
            {
                return NO_ERROR;
            }
        };
    }
}
