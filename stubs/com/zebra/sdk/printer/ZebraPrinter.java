// Stands in for Zebra Link-OS SDK's ZebraPrinter: a printer reached over a Connection.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;

public interface ZebraPrinter
{
    PrinterLanguage getPrinterControlLanguage();

    PrinterStatus getCurrentStatus() throws ConnectionException;

    void sendCommand(String command) throws ConnectionException;

    void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException;
}
