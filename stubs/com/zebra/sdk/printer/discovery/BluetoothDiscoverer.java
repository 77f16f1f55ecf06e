// Stands in for Zebra Link-OS SDK's BluetoothDiscoverer: reports the paired Bluetooth devices that are printers (or of no known class), on the main thread as the SDK's discovery receiver does.
package com.zebra.sdk.printer.discovery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.zebra.sdk.comm.ConnectionException;

import java.util.HashMap;
import java.util.Map;

public final class BluetoothDiscoverer
{
    private BluetoothDiscoverer()
    {
    }

    public static void findPrinters(Context context, DiscoveryHandler handler) throws ConnectionException
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = (manager == null) ? null : manager.getAdapter();
        if ((adapter == null) || !adapter.isEnabled())
        {
            throw new ConnectionException("Bluetooth is not available");
        }

        Handler mainThread = new Handler(Looper.getMainLooper());
        try
        {
            // Only bonded devices are listed and no scan runs, unlike the SDK, which runs a
            // Bluetooth inquiry that also finds unpaired printers in range.
            for (BluetoothDevice device : adapter.getBondedDevices())
            {
                BluetoothClass deviceClass = device.getBluetoothClass();
                if ((deviceClass == null) || (deviceClass.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING))
                {
                    Map<String, String> data = new HashMap<>();
                    data.put("FRIENDLY_NAME", device.getName());
                    DiscoveredPrinter printer = new DiscoveredPrinter(device.getAddress(), data);
                    mainThread.post(() -> handler.foundPrinter(printer));
                }
            }
        }
        catch (SecurityException e)
        {
            throw new ConnectionException(e.getMessage());
        }

        mainThread.post(handler::discoveryFinished);
    }
}
