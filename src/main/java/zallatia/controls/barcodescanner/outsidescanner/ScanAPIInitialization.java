/*
 * Opens a ScanAPI instance on a separate thread, then passes the returned result code to a
 * callback.
 */
package zallatia.controls.barcodescanner.outsidescanner;

import com.SocketMobile.ScanAPI.ISktScanApi;

public class ScanAPIInitialization extends Thread
{
    public static interface ICallback
    {
        public void completed(long result);
    }

    private ISktScanApi _scanAPI;
    private ICallback _callback;

    public ScanAPIInitialization(ISktScanApi scanApi, ICallback callback)
    {
        _scanAPI = scanApi;
        _callback = callback;
    }

    @Override
    public void run()
    {
        // When the thread is launched with start(), both Open and the callback run on this
        // background thread, not on the thread that created it.
        long result = _scanAPI.Open(null);
        _callback.completed(result);
    }
}
