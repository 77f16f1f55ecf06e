// Stands in for the Datecs SDK's ProtocolAdapter: the printer answers in ESC/POS emulation, so only the raw streams are used.
package com.datecs.api.printer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProtocolAdapter
{
    public interface PrinterListener
    {
        void onPaperStateChanged(boolean hasPaper);

        void onThermalHeadStateChanged(boolean overheated);

        void onBatteryStateChanged(boolean lowBattery);
    }

    public static final class Channel
    {
        private final InputStream _input;
        private final OutputStream _output;

        Channel(InputStream input, OutputStream output)
        {
            this._input = input;
            this._output = output;
        }

        public InputStream getInputStream()
        {
            return this._input;
        }

        public OutputStream getOutputStream()
        {
            return this._output;
        }
    }

    private final InputStream _input;
    private final OutputStream _output;
    private PrinterListener _listener;

    public ProtocolAdapter(InputStream input, OutputStream output) throws IOException
    {
        if ((input == null) || (output == null))
        {
            throw new IOException("Printer streams are not open");
        }

        this._input = input;
        this._output = output;
    }

    public boolean isProtocolEnabled()
    {
        // Fixed to false here, so callers always take the raw streams; in the SDK this reports
        // whether the printer answered in the Datecs protocol, in which case getChannel is used.
        return false;
    }

    public void setPrinterListener(PrinterListener listener)
    {
        this._listener = listener;
    }

    public Channel getChannel(int channel) throws IOException
    {
        throw new IOException("Printer protocol is not enabled");
    }

    public InputStream getRawInputStream()
    {
        return this._input;
    }

    public OutputStream getRawOutputStream()
    {
        return this._output;
    }

    public void close()
    {
        this._listener = null;
    }
}
