// Part of the Zebra Link-OS SDK stand-in: a Connection over a TCP socket or appending to a file.
package com.zebra.sdk.comm;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class TargetConnection implements Connection
{
    private static final int CONNECT_TIMEOUT = 5000;

    private final String _description;
    private final String _host;
    private final int _port;
    private final String _file;
    private Socket _socket;
    private InputStream _input;
    private OutputStream _output;

    TargetConnection(String description, String host, int port, String file)
    {
        this._description = description;
        this._host = host;
        this._port = port;
        this._file = file;
    }

    @Override
    public void open() throws ConnectionException
    {
        if (this.isConnected())
        {
            return;
        }

        try
        {
            if (this._file != null)
            {
                this._output = new FileOutputStream(this._file, true);
            }
            else
            {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(this._host, this._port), CONNECT_TIMEOUT);
                this._socket = socket;
                this._input = socket.getInputStream();
                this._output = socket.getOutputStream();
            }
        }
        catch (IOException e)
        {
            throw new ConnectionException("Could not connect to " + this._description + ": " + e.getMessage());
        }
    }

    @Override
    public void close() throws ConnectionException
    {
        try
        {
            if (this._socket != null)
            {
                this._socket.close();
            }
            else if (this._output != null)
            {
                this._output.close();
            }
        }
        catch (IOException e)
        {
            throw new ConnectionException(e.getMessage());
        }
        finally
        {
            this._socket = null;
            this._input = null;
            this._output = null;
        }
    }

    @Override
    public boolean isConnected()
    {
        return (this._output != null) && ((this._socket == null) || !this._socket.isClosed());
    }

    @Override
    public void write(byte[] data) throws ConnectionException
    {
        if (!this.isConnected())
        {
            throw new ConnectionException("Connection to " + this._description + " is not open");
        }

        try
        {
            this._output.write(data);
            this._output.flush();
        }
        catch (IOException e)
        {
            throw new ConnectionException(e.getMessage());
        }
    }

    @Override
    public byte[] read(int timeoutMillis) throws ConnectionException
    {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // A file target opens no input, so read gives an empty array, whereas a Link-OS Bluetooth
        // link would return the printer's reply.
        if (this._input != null)
        {
            try
            {
                this._socket.setSoTimeout(timeoutMillis);
                byte[] buffer = new byte[1024];
                int length;
                while ((length = this._input.read(buffer)) > 0)
                {
                    reply.write(buffer, 0, length);
                }
            }
            catch (SocketTimeoutException e)
            {
                // the printer has said all it had to say
            }
            catch (IOException e)
            {
                throw new ConnectionException(e.getMessage());
            }
        }

        return reply.toByteArray();
    }

    @Override
    public String toString()
    {
        return this._description;
    }
}
