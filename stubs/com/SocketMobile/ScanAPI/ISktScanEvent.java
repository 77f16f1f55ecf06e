// Stands in for SocketMobile ScanAPI's ISktScanEvent: an event of a scanner, e.g. decoded data.
package com.SocketMobile.ScanAPI;

public interface ISktScanEvent
{
    interface id
    {
        int kSktScanEventDecodedData = 1;
    }

    int getID();

    ISktScanDecodedData getDataDecodedData();
}
