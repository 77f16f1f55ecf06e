// Stands in for Zebra Link-OS SDK's PrinterLanguage: the command language a printer speaks.
package com.zebra.sdk.printer;

public enum PrinterLanguage
{
    ZPL,
    CPCL
}
