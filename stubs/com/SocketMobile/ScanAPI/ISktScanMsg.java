// Stands in for SocketMobile ScanAPI's ISktScanMsg: a message from ScanAPI (scanner arrival or removal, event, end).
package com.SocketMobile.ScanAPI;

public interface ISktScanMsg
{
    int kMsgIdDeviceArrival = 1;
    int kMsgIdDeviceRemoval = 2;
    int kMsgIdTerminate = 3;
    int kMsgIdEvent = 4;

    int getID();

    String getDeviceName();

    String getDeviceGuid();

    ISktScanEvent getEvent();
}
