// Part of the Zebra Link-OS SDK stand-in: a ZebraPrinter writing ZPL or CPCL commands to its Connection; its status is asked over the Connection (~HQES) and is idle when the printer answers.
package com.zebra.sdk.printer;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageI;

import java.nio.charset.StandardCharsets;

final class CommandPrinter implements ZebraPrinter
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();
    private static final int REPLY_TIMEOUT = 500;

    private final Connection _connection;
    private final PrinterLanguage _language;

    CommandPrinter(Connection connection, PrinterLanguage language)
    {
        this._connection = connection;
        this._language = language;
    }

    @Override
    public PrinterLanguage getPrinterControlLanguage()
    {
        return this._language;
    }

    @Override
    public PrinterStatus getCurrentStatus() throws ConnectionException
    {
        if (!this._connection.isConnected())
        {
            throw new ConnectionException("Connection to " + this._connection + " is not open");
        }

        this._connection.write("~HQES\r\n".getBytes(StandardCharsets.US_ASCII));
        if (this._connection.read(REPLY_TIMEOUT).length == 0)
        {
            throw new ConnectionException("Printer " + this._connection + " does not answer");
        }

        // The reply's bytes are never examined, so any answer gives this same status. Link-OS
        // instead parses the reply into flags such as paper out or head open.
        return new PrinterStatus(true);
    }

    @Override
    public void sendCommand(String command) throws ConnectionException
    {
        if ((this._language == PrinterLanguage.CPCL) && !command.endsWith("\n"))
        {
            command = command + "\r\n";
        }

        this._connection.write(command.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void printImage(ZebraImageI image, int x, int y, int width, int height, boolean insideFormat) throws ConnectionException
    {
        int w = (width > 0) ? width : image.getWidth();
        int h = (height > 0) ? height : image.getHeight();
        int bytesPerRow = (w + 7) / 8;
        StringBuilder hex = new StringBuilder(bytesPerRow * h * 2);
        for (int row = 0; row < h; row++)
        {
            int sourceY = (row * image.getHeight()) / h;
            for (int column = 0; column < bytesPerRow; column++)
            {
                int bits = 0;
                for (int bit = 0; bit < 8; bit++)
                {
                    int px = (column * 8) + bit;
                    if ((px < w) && isDark(image.getPixel((px * image.getWidth()) / w, sourceY)))
                    {
                        bits |= 0x80 >> bit;
                    }
                }
                hex.append(HEX[bits >> 4]).append(HEX[bits & 0x0F]);
            }
        }

        int total = bytesPerRow * h;
        StringBuilder command = new StringBuilder(hex.length() + 64);
        if (this._language == PrinterLanguage.ZPL)
        {
            if (!insideFormat)
            {
                command.append("^XA");
            }
            command.append("^FO").append(x).append(',').append(y)
                    .append("^GFA,").append(total).append(',').append(total).append(',').append(bytesPerRow).append(',')
                    .append(hex).append("^FS");
            if (!insideFormat)
            {
                command.append("^XZ");
            }
        }
        else
        {
            if (!insideFormat)
            {
                command.append("! 0 200 200 ").append(h).append(" 1\r\n");
            }
            command.append("EG ").append(bytesPerRow).append(' ').append(h).append(' ').append(x).append(' ').append(y)
                    .append(' ').append(hex).append("\r\n");
            if (!insideFormat)
            {
                command.append("PRINT\r\n");
            }
        }

        this._connection.write(command.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static boolean isDark(int argb)
    {
        int alpha = argb >>> 24;
        int luminance = ((299 * ((argb >> 16) & 0xFF)) + (587 * ((argb >> 8) & 0xFF)) + (114 * (argb & 0xFF))) / 1000;
        return (alpha >= 128) && (luminance < 128);
    }
}
