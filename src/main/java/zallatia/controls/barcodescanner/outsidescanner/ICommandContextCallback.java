/*
 * Callback whose single method receives a ScanAPI scan object.
 */
package zallatia.controls.barcodescanner.outsidescanner;

import com.SocketMobile.ScanAPI.ISktScanObject;

interface ICommandContextCallback
{
    public void run(ISktScanObject scanObj);
}
