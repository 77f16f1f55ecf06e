// Stands in for SocketMobile ScanAPI's ISktScanApi: the scanner service interface (Open returns a result code).
package com.SocketMobile.ScanAPI;

public interface ISktScanApi
{
    long Open(String deviceName);
}
