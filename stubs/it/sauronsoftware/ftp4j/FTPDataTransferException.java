// Stands in for ftp4j's FTPDataTransferException: the data connection of a transfer failed.
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception
{
    public FTPDataTransferException(Throwable cause)
    {
        super(cause);
    }
}
