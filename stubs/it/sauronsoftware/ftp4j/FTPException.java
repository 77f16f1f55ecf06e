// Stands in for ftp4j's FTPException: the FTP server refused a command (its reply is the message).
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception
{
    public FTPException(String reply)
    {
        super(reply);
    }
}
