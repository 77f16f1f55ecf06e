// Stands in for Zebra Link-OS SDK's PrinterStatusMessages: the printer's state flags as readable messages.
package com.zebra.sdk.printer;

import java.util.ArrayList;
import java.util.List;

public class PrinterStatusMessages
{
    private final PrinterStatus _status;

    public PrinterStatusMessages(PrinterStatus status)
    {
        this._status = status;
    }

    public String[] getStatusMessage()
    {
        // Reports three conditions; the SDK also reports others, such as ribbon out.
        List<String> messages = new ArrayList<>();
        if (this._status.isPaused)
        {
            messages.add("PAUSED");
        }
        if (this._status.isHeadOpen)
        {
            messages.add("HEAD OPEN");
        }
        if (this._status.isPaperOut)
        {
            messages.add("PAPER OUT");
        }

        return messages.toArray(new String[0]);
    }
}
