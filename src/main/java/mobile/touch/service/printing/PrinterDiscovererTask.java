/*
 * Runs Zebra SDK Bluetooth printer discovery on a background thread. Results reach the given
 * handler, which the SDK calls back.
 */
package mobile.touch.service.printing;

import android.content.Context;
import android.os.AsyncTask;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.printer.discovery.BluetoothDiscoverer;

import mobile.touch.service.printing.discovery.PrinterDiscoveryHandler;

public class PrinterDiscovererTask extends AsyncTask<Void, Void, Void>
{
    private final Context _context;
    private final PrinterDiscoveryHandler _discoveryHandler;

    public PrinterDiscovererTask(Context context, PrinterDiscoveryHandler discoveryHandler)
    {
        _context = context;
        _discoveryHandler = discoveryHandler;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            BluetoothDiscoverer.findPrinters(_context, _discoveryHandler);
        }
        catch(ConnectionException ce)
        {
            // A connection failure goes to the same handler's discoveryError, so one object
            // receives both results and errors. The task itself always returns null.
            _discoveryHandler.discoveryError(ce.getLocalizedMessage());
        }

        return null;
    }
}
