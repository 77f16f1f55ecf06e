// Stands in for Zebra Link-OS SDK's Connection: a byte link to a printer.
package com.zebra.sdk.comm;

public interface Connection
{
    void open() throws ConnectionException;

    void close() throws ConnectionException;

    boolean isConnected();

    void write(byte[] data) throws ConnectionException;

    byte[] read(int timeoutMillis) throws ConnectionException;
}
