// Stands in for SocketMobile ScanAPI's ISktScanObject: a scan event or property handed to a callback.
package com.SocketMobile.ScanAPI;

public interface ISktScanObject
{
}
