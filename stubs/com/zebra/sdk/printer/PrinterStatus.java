// Stands in for Zebra Link-OS SDK's PrinterStatus: the state flags of a printer (the stand-in printer is idle).
package com.zebra.sdk.printer;

public class PrinterStatus
{
    public boolean isReadyToPrint;
    public boolean isPaused;
    public boolean isHeadOpen;
    public boolean isPaperOut;

    PrinterStatus(boolean isReadyToPrint)
    {
        this.isReadyToPrint = isReadyToPrint;
    }
}
