// Stands in for ftp4j's FTPClient: FTP commands and uploads carried out by Apache commons-net.
package it.sauronsoftware.ftp4j;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FTPClient
{
    public static final int TYPE_AUTO = 0;
    public static final int TYPE_TEXTUAL = 1;
    public static final int TYPE_BINARY = 2;

    private final org.apache.commons.net.ftp.FTPClient _ftp = new org.apache.commons.net.ftp.FTPClient();
    private int _type = TYPE_AUTO;
    private volatile OutputStream _dataStream;
    private volatile boolean _aborted;

    public String[] connect(String host, int port) throws IllegalStateException, IOException, FTPException
    {
        if (this._ftp.isConnected())
        {
            throw new IllegalStateException("Client already connected");
        }

        this._ftp.connect(host, port);
        if (!FTPReply.isPositiveCompletion(this._ftp.getReplyCode()))
        {
            FTPException refused = this.refused();
            this._ftp.disconnect();
            throw refused;
        }

        return this._ftp.getReplyStrings();
    }

    public void login(String username, String password) throws IllegalStateException, IOException, FTPException
    {
        this.checkConnected();
        if (!this._ftp.login(username, password))
        {
            throw this.refused();
        }
    }

    public void setType(int type) throws IllegalArgumentException
    {
        if ((type != TYPE_AUTO) && (type != TYPE_TEXTUAL) && (type != TYPE_BINARY))
        {
            throw new IllegalArgumentException("Invalid type " + type);
        }

        this._type = type;
    }

    public boolean isConnected()
    {
        return this._ftp.isConnected();
    }

    public void upload(File file, FTPDataTransferListener listener)
            throws IllegalStateException, FileNotFoundException, IOException, FTPException, FTPDataTransferException, FTPAbortedException
    {
        this.checkConnected();
        if (!file.isFile())
        {
            throw new FileNotFoundException(file.getAbsolutePath());
        }

        // TYPE_AUTO is sent as binary here, whereas ftp4j picks textual or binary from the file's
        // extension; only TYPE_TEXTUAL gives ASCII.
        if (!this._ftp.setFileType((this._type == TYPE_TEXTUAL) ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE))
        {
            throw this.refused();
        }

        this._ftp.enterLocalPassiveMode();
        this._aborted = false;
        try (InputStream input = new FileInputStream(file))
        {
            OutputStream output = this._ftp.storeFileStream(file.getName());
            if (output == null)
            {
                throw this.refused();
            }

            this._dataStream = output;
            if (listener != null)
            {
                listener.started();
            }

            try
            {
                byte[] buffer = new byte[65536];
                int length;
                while (!this._aborted && ((length = input.read(buffer)) != -1))
                {
                    output.write(buffer, 0, length);
                    if (listener != null)
                    {
                        listener.transferred(length);
                    }
                }
                output.close();
            }
            catch (IOException e)
            {
                if (!this._aborted)
                {
                    closeQuietly(output);
                    this.finishQuietly();
                    if (listener != null)
                    {
                        listener.failed();
                    }
                    throw new FTPDataTransferException(e);
                }
            }
            finally
            {
                this._dataStream = null;
            }

            if (this._aborted)
            {
                closeQuietly(output);
                this.finishQuietly();
                if (listener != null)
                {
                    listener.aborted();
                }
                throw new FTPAbortedException();
            }

            if (!this._ftp.completePendingCommand())
            {
                if (listener != null)
                {
                    listener.failed();
                }
                throw this.refused();
            }

            if (listener != null)
            {
                listener.completed();
            }
        }
    }

    public String currentDirectory() throws IllegalStateException, IOException, FTPException
    {
        this.checkConnected();
        String directory = this._ftp.printWorkingDirectory();
        if (directory == null)
        {
            throw this.refused();
        }

        return directory;
    }

    public long fileSize(String path) throws IllegalStateException, IOException, FTPException
    {
        this.checkConnected();
        if (!this._ftp.setFileType(FTP.BINARY_FILE_TYPE))
        {
            throw this.refused();
        }

        String size = this._ftp.getSize(path);
        if (size == null)
        {
            throw this.refused();
        }

        return Long.parseLong(size.trim());
    }

    public void deleteFile(String path) throws IllegalStateException, IOException, FTPException
    {
        this.checkConnected();
        if (!this._ftp.deleteFile(path))
        {
            throw this.refused();
        }
    }

    public void disconnect(boolean sendQuitCommand) throws IllegalStateException, IOException, FTPException
    {
        this.checkConnected();
        try
        {
            if (sendQuitCommand && !this._ftp.logout())
            {
                throw this.refused();
            }
        }
        finally
        {
            this._ftp.disconnect();
        }
    }

    /**
     * sendAbortCommand is ignored and no ABOR is sent, unlike ftp4j, which sends one when the flag
     * is true; the upload stops only because its data stream is closed, and the call does nothing
     * when no upload is running.
     */
    public void abortCurrentDataTransfer(boolean sendAbortCommand) throws IOException
    {
        OutputStream output = this._dataStream;
        if (output != null)
        {
            this._aborted = true;
            closeQuietly(output);
        }
    }

    private void checkConnected()
    {
        if (!this._ftp.isConnected())
        {
            throw new IllegalStateException("Client not connected");
        }
    }

    /**
     * Only the trimmed reply text is kept, as the message; ftp4j's FTPException also carries the
     * numeric reply code, which this one lacks.
     */
    private FTPException refused()
    {
        return new FTPException(this._ftp.getReplyString().trim());
    }

    private void finishQuietly()
    {
        try
        {
            this._ftp.completePendingCommand();
        }
        catch (IOException ignored)
        {
            // the connection is gone, so is the reply
        }
    }

    private static void closeQuietly(OutputStream output)
    {
        try
        {
            output.close();
        }
        catch (IOException ignored)
        {
            // already closed
        }
    }
}
