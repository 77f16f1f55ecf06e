// Stands in for SocketMobile ScanAPI's ISktScanDevice: one scanner opened through ScanAPI.
package com.SocketMobile.ScanAPI;

public interface ISktScanDevice
{
    long Open(String deviceGuid);

    long Close();
}
