// Stands in for SocketMobile ScanAPI's ISktScanObject: what ScanAPI hands out from WaitForScanObject.
package com.SocketMobile.ScanAPI;

public interface ISktScanObject
{
    ISktScanMsg getMessage();
}
