// Stands in for Zebra Link-OS SDK's ZebraPrinterLanguageUnknownException: the printer names no language the SDK speaks.
package com.zebra.sdk.printer;

public class ZebraPrinterLanguageUnknownException extends Exception
{
    public ZebraPrinterLanguageUnknownException(String message)
    {
        super(message);
    }
}
