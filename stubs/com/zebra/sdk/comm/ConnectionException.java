// Stands in for Zebra Link-OS SDK's ConnectionException: the link to a printer failed.
package com.zebra.sdk.comm;

public class ConnectionException extends Exception
{
    public ConnectionException(String message)
    {
        super(message);
    }
}
