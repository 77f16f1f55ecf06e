// Stands in for SocketMobile ScanAPI's decoded-data payload of a scan event.
package com.SocketMobile.ScanAPI;

public interface ISktScanDecodedData
{
    char[] getData();
}
