// Stands in for Zebra Link-OS SDK's ZebraPrinterFactory: asks the printer its language (ZPL when it does not say).
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;

import java.util.Locale;

/**
 * Picks ZPL when device.languages is empty, absent or names zpl, and CPCL when it names cpcl or
 * line_print; it throws for anything else.
 */
public final class ZebraPrinterFactory
{
    private ZebraPrinterFactory()
    {
    }

    public static ZebraPrinter getInstance(Connection connection) throws ConnectionException, ZebraPrinterLanguageUnknownException
    {
        if (!connection.isConnected())
        {
            throw new ConnectionException("Connection to " + connection + " is not open");
        }

        String languages = SGD.GET("device.languages", connection);
        String name = (languages == null) ? "" : languages.toLowerCase(Locale.ROOT);
        PrinterLanguage language;
        if (name.isEmpty() || name.contains("zpl"))
        {
            language = PrinterLanguage.ZPL;
        }
        else if (name.contains("cpcl") || name.contains("line_print"))
        {
            language = PrinterLanguage.CPCL;
        }
        else
        {
            throw new ZebraPrinterLanguageUnknownException("Unknown printer language: " + languages);
        }

        return new CommandPrinter(connection, language);
    }
}
