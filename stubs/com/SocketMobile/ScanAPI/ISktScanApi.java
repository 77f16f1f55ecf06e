// Stands in for SocketMobile ScanAPI's ISktScanApi: the scanner service (result codes: negative error, 0 done, positive timeout).
package com.SocketMobile.ScanAPI;

public interface ISktScanApi
{
    long Open(String deviceName);

    long Close();

    long WaitForScanObject(ISktScanObject[] scanObject, long timeoutMillis);

    long ReleaseScanObject(ISktScanObject scanObject);
}
