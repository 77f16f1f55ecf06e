/*
 * Provides the shared IPrinter implementation over the Zebra SDK. connect opens a TCP or Bluetooth
 * Connection and obtains a ZebraPrinter from it, preparePrint renders the control container to a
 * bitmap and wraps it as a ZebraImageI, and print hands that image to printImpl, which subclasses
 * override to add their own command framing. The connection, printer and image are shared between
 * calls. A ConnectionException seen in isConnected or print drops the printer and the image, so
 * the next connect rebuilds the printer and preparePrint must run again. Device settings are read
 * and written through SGD on the open connection.
 */
package mobile.touch.service.printing.printer.zebra;

import android.content.Context;
import android.graphics.Bitmap;

import zallatia.common.Debug;
import zallatia.common.IControlContainer;
import zallatia.common.Logger;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.print.IPrinter;
import zallatia.common.print.PrinterStatus;

import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionBuilder;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.ZebraImageFactory;
import com.zebra.sdk.graphics.ZebraImageI;
import com.zebra.sdk.printer.PrinterLanguage;
import com.zebra.sdk.printer.PrinterStatusMessages;
import com.zebra.sdk.printer.SGD;
import com.zebra.sdk.printer.ZebraPrinter;
import com.zebra.sdk.printer.ZebraPrinterFactory;
import com.zebra.sdk.printer.ZebraPrinterLanguageUnknownException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mobile.touch.service.printing.exporter.BitmapPrintExporter;
import mobile.touch.service.printing.printer.PrinterParameters;

abstract class ZebraBasePrinter implements IPrinter
{
    /**
     * SGD setting that connect reads for the debug log and that ZebraZQ510Printer.setup changes.
     */
    static final String PARAM_DEVICE_LANGUAGES = "device.languages";
    final PrinterParameters _printerParameters;

    private static final String PNG_EXT = ".png";
    private String _name;
    private Connection _connection;
    private Bitmap _bitmap;
    private BitmapPrintExporter _bitmapPrintExporter;
    /**
     * Package-visible so that subclass printImpl methods can send the image and commands.
     */
    ZebraImageI _zebraImage;
    ZebraPrinter _zebraPrinter;

    /**
     * Invoked from the constructor before any subclass constructor body runs, so overrides should
     * only set values on the parameters object.
     */
    abstract void setupParameters();

    ZebraBasePrinter(PrinterParameters printerParameters)
    {
        this._printerParameters = printerParameters;
        this.setupParameters();
    }

    public void connect() throws Exception
    {
        // An open connection with a known printer is kept as it is; if any piece is missing, the
        // full open-and-identify sequence runs.
        boolean create = ((this._connection == null)
                || !this._connection.isConnected()
                || (this._zebraPrinter == null));

        if (create)
        {
            StringBuilder sb = new StringBuilder();

            // 1: TCP, 7: Bluetooth
            switch (this._printerParameters.connectionType)
            {
                case 1:   sb.append("TCP:"); break;
                case 7:   sb.append("BT:");  break;
                default: throw new ConnectionException("Nieobsługiwany typ połączenia");
            }
            // For example, type 1 with connecting string s gives TCP:s, and that string is passed
            // to ConnectionBuilder.
            sb.append(this._printerParameters.connectingString);
            boolean reCreate = false;

            // An existing but closed connection object is reopened as it is; only a null one is
            // built anew.
            if (this._connection == null)
            {
                this._connection = ConnectionBuilder.build(sb.toString());
            }

            try
            {
                this._connection.open();
                try
                {
                    this._zebraPrinter = ZebraPrinterFactory.getInstance(this._connection);
                    if (this._zebraPrinter != null)
                    {
                        // The language lookup only feeds the debug log; its result does not change
                        // the outcome of connect.
                        String language = this.getPrinterParameter(ZebraBasePrinter.PARAM_DEVICE_LANGUAGES);
                        StringBuilder logBuilder = new StringBuilder(this._printerParameters.printerType.getName());
                        logBuilder.append(" language=");

                        if (language != null)
                        {
                            logBuilder.append(language);
                        }

                        PrinterLanguage printerControlLanguage = this._zebraPrinter.getPrinterControlLanguage();

                        if (printerControlLanguage != null)
                        {
                            logBuilder.append(" from printer language=").append(printerControlLanguage.name());
                        }

                        Logger.logMessage(Logger.LogType.Debug, logBuilder.toString());
                    }
                }
                catch (ConnectionException ce)
                {
                    // A ConnectionException while identifying the printer triggers one retry on a
                    // freshly built connection below; if that retry fails, the error reaches the
                    // outer handlers.
                    reCreate = true;
                }

                if (reCreate)
                {
                    try
                    {
                        // Close errors are ignored because this connection is being replaced.
                        this._connection.close();
                    }
                    catch (ConnectionException closeException)
                    {
                    }
                    this._connection = ConnectionBuilder.build(sb.toString());
                    this._connection.open();
                    this._zebraPrinter = ZebraPrinterFactory.getInstance(this._connection);
                }
            }
            catch (ConnectionException ce) //something happened with connection (printer does not exist ect.)
            {
                // disconnect resets all state so the next connect starts from scratch; the
                // rethrown exception keeps only the original exception's text.
                this.disconnect();
                throw new ConnectionException(ce.toString());
            }
            catch (ZebraPrinterLanguageUnknownException zplue) //printer problems also
            {
                this.disconnect();
                throw new ConnectionException(zplue.toString());
            }
        }
    }

    public void disconnect() throws Exception
    {
        this._zebraImage = null; //need to remove reference to zebra printer

        if (this._connection != null)
        {
            this._connection.close();
        }

        this._connection = null;
        this._zebraPrinter = null;

        if (this._bitmap != null)
        {
            // Recycling releases the pixel memory; the next preparePrint renders a new bitmap.
            this._bitmap.recycle();
        }
        this._bitmap = null;
    }

    public String getErrorMessage()
    {
        return null;
    }

    public int getPrinterDensity()
    {
        return this._printerParameters.printerDensity;
    }

    public String getPrinterName()
    {
        return this._name;
    }

    public void setPrinterName(String name)
    {
        this._name = name;
    }

    public PrinterStatus getPrinterStatus() throws Exception
    {
        // Stays null when no printer is held, that is, before connect or after a connection error.
        PrinterStatus printerStatusCode = null;

        if (this._zebraPrinter != null)
        {
            com.zebra.sdk.printer.PrinterStatus printerStatus = this.getZebraPrinterStatus();

            if (printerStatus != null)
            {
                // The checks run in priority order, so a printer that is both paused and out of
                // paper reports PAUSED.
                if (printerStatus.isReadyToPrint)
                {
                    printerStatusCode = PrinterStatus.READY;
                }
                else if (printerStatus.isPaused)
                {
                    printerStatusCode = PrinterStatus.PAUSED;
                }
                else if (printerStatus.isHeadOpen)
                {
                    printerStatusCode = PrinterStatus.ERROR_HEAD_OPEN;
                }
                else if (printerStatus.isPaperOut)
                {
                    printerStatusCode = PrinterStatus.ERROR_PAPER_OUT;
                }
                else
                {
                    printerStatusCode = PrinterStatus.ERROR;
                }
            }
            else
            {
                // A null status from the SDK maps to BUSY rather than to an error.
                printerStatusCode = PrinterStatus.BUSY;
            }

            // ERROR is never returned. It becomes an Exception whose message joins the SDK status
            // messages, each followed by a period and a newline, so two messages A and B give
            // A.\nB.\n.
            if (printerStatusCode == PrinterStatus.ERROR)
            {
                PrinterStatusMessages printerStatusMessages = new PrinterStatusMessages(printerStatus);
                String[] printerStatusMessage = printerStatusMessages.getStatusMessage();

                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < printerStatusMessage.length; ++i)
                {
                    sb.append(printerStatusMessage[i]);
                    sb.append(".\n");
                }

                throw new Exception(sb.toString());
            }
        }

        return printerStatusCode;
    }

    public boolean isBitmapPrint()
    {
        return true;
    }

    public boolean isConnected()
    {
        boolean connected = false;

        // Besides the connection flag, a status query must also succeed; a ConnectionException
        // there drops the printer and the image and reports false.
        if (this._connection != null && this._zebraPrinter != null && this._connection.isConnected())
        {
            try
            {
                this.getZebraPrinterStatus();//allow to capture connection error
                connected = true;
            }
            catch (ConnectionException ce)
            {
                this._zebraPrinter = null;
                this._zebraImage = null;
            }
        }

        return connected;
    }

    public boolean isPrintPrepared()
    {
        // True only between preparePrint and the next disconnect or connection error.
        return (this._zebraImage != null);
    }

    public void preparePrint(Context context, IControlContainer controlContainer) throws Exception
    {
        if (this._bitmapPrintExporter == null)
        {
            this._bitmapPrintExporter = new BitmapPrintExporter(this._printerParameters);
        }

        this._bitmap = (Bitmap) this._bitmapPrintExporter.exportPrint(controlContainer);

        if (Debug.isDebug() && BinaryFileTools.createDirectory(context, "print"))
        {
            String debugfilePath = BinaryFileTools.createFilePath(context, "print", null, "print");
            this.saveToFile(debugfilePath);
        }
        // The image is built after any debug copy is saved, and it is what print sends.
        this._zebraImage = ZebraImageFactory.getImage(this._bitmap);
    }

    /**
     * Final so that every subclass gets the same error handling; subclasses change printing
     * through printImpl instead.
     */
    public final void print() throws Exception
    {
        try
        {
            this.printImpl();
        }
        catch (ConnectionException ce)
        {
            // With the printer dropped, connect must rebuild it and preparePrint must run again
            // before a retry.
            this._zebraPrinter = null;
            this._zebraImage = null;
            throw ce;
        }
    }

    public void saveToFile(String filePath) throws IOException
    {
        // Does nothing without a bitmap; otherwise writes PNG bytes to filePath plus .png and
        // closes the stream even if the write fails.
        if (this._bitmap != null)
        {
            ByteArrayOutputStream outSt = new ByteArrayOutputStream();
            this._bitmap.compress(Bitmap.CompressFormat.PNG, 100, outSt);

            StringBuilder sb = new StringBuilder(filePath);
            sb.append(ZebraBasePrinter.PNG_EXT);

            File newFile = new File(sb.toString());
            FileOutputStream fos = new FileOutputStream(newFile);
            try
            {
                fos.write(outSt.toByteArray());
            }
            finally
            {
                fos.close();
            }
        }
    }

    public void setup() throws Exception
    {
    }

    String getPrinterParameter(String printerParameter) throws Exception
    {
        // Returns null when no connection exists, without contacting the printer.
        String ret = null;

        if (this._connection != null)
        {
            ret = SGD.GET(printerParameter, this._connection);
        }
        return ret;
    }

    void printImpl() throws Exception
    {
        // Prints the whole image at the origin with false as the last argument, whereas subclasses
        // that send their own start and end commands pass true.
        this._zebraPrinter.printImage(this._zebraImage, 0, 0, this._zebraImage.getWidth(), this._zebraImage.getHeight(), false);
    }

    void setPrinterParameter(String printerParameter, String value) throws Exception
    {
        // Skipped silently without a connection, so callers connect first.
        if (this._connection != null)
        {
            SGD.SET(printerParameter, value, this._connection);
        }
    }

    private com.zebra.sdk.printer.PrinterStatus getZebraPrinterStatus() throws ConnectionException
    {
        // Callers must already hold a printer; getPrinterStatus and isConnected both check for one
        // before calling.
        return this._zebraPrinter.getCurrentStatus();
    }
}
