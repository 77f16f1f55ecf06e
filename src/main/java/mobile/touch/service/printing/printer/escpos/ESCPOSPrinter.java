/*
 * Drives a Bluetooth ESC/POS printer as an IPrinter. connect opens an RFCOMM socket to the device
 * named in the printer parameters, preparePrint renders the control container to a bitmap through
 * BitmapPrintExporter, and print streams that bitmap to the socket as raster bands. The socket,
 * its output stream, the prepared bitmap and a locally tracked status are shared between calls, so
 * connect and preparePrint must both have run before print. Subclasses supply media and density
 * values through setupParameters, which the constructor calls. disconnect closes the socket,
 * recycles the bitmap and resets the status to ERROR.
 */
package mobile.touch.service.printing.printer.escpos;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;

import zallatia.common.Debug;
import zallatia.common.IControlContainer;
import zallatia.common.exception.LibraryException;
import zallatia.common.files.BinaryFileTools;
import zallatia.common.print.IPrinter;
import zallatia.common.print.PrinterStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.BitSet;
import java.util.UUID;

import mobile.touch.service.printing.exporter.BitmapPrintExporter;
import mobile.touch.service.printing.printer.PrinterParameters;

public abstract class ESCPOSPrinter implements IPrinter
{
    private static final String PNG_EXT = ".png";
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Shared with the exporter; subclasses fill in density and media size on this object during
     * construction.
     */
    public  final PrinterParameters _printerParameters;

    private BluetoothSocket _bluetoothSocket;
    private String _errorMessage;
    
    private Bitmap _bitmap;
    private BitmapPrintExporter _bitmapPrintExporter;
    private OutputStream _outputStream;
    private String _name;
    /**
     * Tracked locally rather than read from the device: ERROR until connect succeeds, and ERROR
     * again after disconnect.
     */
    private PrinterStatus _printerStatus = PrinterStatus.ERROR;


    /**
     * Called from the base constructor before any subclass constructor body or instance field
     * initializer runs, so overrides may only rely on static values.
     */
    protected abstract void setupParameters();

    public ESCPOSPrinter(PrinterParameters printerParameters)
    {
        this._printerParameters = printerParameters;
        this.setupParameters();
    }

    public void connect() throws Exception 
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // connectingString is used as the remote device's Bluetooth hardware address, and
        // discovery is cancelled before the socket is opened.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(this._printerParameters.connectingString);
        bluetoothAdapter.cancelDiscovery();

        // Release any earlier connection before opening a new one.
        this.closeActiveConnection();

        try 
        {
            this._bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(ESCPOSPrinter.SPP_UUID);
            this._bluetoothSocket.connect();
            this._outputStream = this._bluetoothSocket.getOutputStream();
        }
        catch (IOException ex) 
        {
            // If connect fails, the socket is closed and the field cleared, so isConnected
            // reports false.
            this.closeBlutoothConnection();
            throw new LibraryException(ex.getLocalizedMessage(), ex.getLocalizedMessage(), ex);
        }

        // The status becomes READY only after the socket and stream are open; a failed connect
        // throws before reaching this line and leaves the status unchanged.
        this.initPrinter();
    }

    public void disconnect() throws Exception
    {
        this.closeActiveConnection();

        // Recycling frees the pixel memory, so isPrintPrepared turns false and preparePrint must
        // run again before the next print.
        if (this._bitmap != null)
        {
            this._bitmap.recycle();
        }
        this._bitmap = null;

        this._printerStatus = PrinterStatus.ERROR;
        this._errorMessage = null;
    }

    public String getErrorMessage()
    {
        return this._errorMessage;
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

    /**
     * Returns the stored status without querying the printer.
     */
    public PrinterStatus getPrinterStatus() throws Exception
    {
        return this._printerStatus;
    }

    public boolean isBitmapPrint()
    {
        return true;
    }

    public boolean isConnected() 
    {
        // False before connect and after disconnect, because both leave the field null.
        return (this._bluetoothSocket != null) && this._bluetoothSocket.isConnected();
    }

    public boolean isPrintPrepared()
    {
        return (this._bitmap != null);
    }

    public void preparePrint(Context context, IControlContainer controlContainer) throws Exception
    {
        // The exporter is built once and then reused by later calls with the same parameters.
        if (this._bitmapPrintExporter == null)
        {
            this._bitmapPrintExporter = new BitmapPrintExporter(this._printerParameters);
        }
        this._bitmap = (Bitmap) this._bitmapPrintExporter.exportPrint(controlContainer);
        // In debug builds a PNG copy of the rendered bitmap is also written to a file in a print
        // directory.
        if (Debug.isDebug() && BinaryFileTools.createDirectory(context, "print"))
        {
            String debugfilePath = BinaryFileTools.createFilePath(context, "print", null, "print");
            this.saveToFile(debugfilePath);
        }
    }

    public void print() throws Exception 
    {
        // Requires a prior connect, which sets the output stream, and a prior preparePrint, which
        // sets the bitmap. The printer is reset, the image bands are sent, and then the printer is
        // reset again and fed two blank lines.
        this.initializePrinter();
        this.printImage(this._bitmap);
        this.formFeed();
    }

    public void saveToFile(String filePath) throws IOException
    {
        // Nothing is written when no bitmap is prepared. Otherwise .png is appended to the path,
        // so a path ending in print becomes print.png.
        if (this._bitmap != null)
        {
            ByteArrayOutputStream outSt = new ByteArrayOutputStream();
            this._bitmap.compress(Bitmap.CompressFormat.PNG, 100, outSt);

            StringBuilder sb = new StringBuilder(filePath);
            sb.append(ESCPOSPrinter.PNG_EXT);

            File newFile = new File(sb.toString());
            FileOutputStream fos = new FileOutputStream(newFile);
            try
            {
                fos.write(outSt.toByteArray());
            }
            finally
            {
                // Closed in finally so the file handle is released even when the write fails.
                fos.close();
            }
        }
    }

    public void setup() throws Exception
    {
    }
    
    /**
     * Concatenates a command prefix and its argument bytes; for example, SET_LINE_SPACING with
     * 0x00 gives {0x1B, 0x33, 0x00}.
     */
    private byte[] buildCommand(byte[] command, byte... args)
    {
        byte[] posCommand = new byte[command.length + args.length];
        System.arraycopy(command, 0, posCommand, 0, command.length);
        System.arraycopy(args, 0, posCommand, command.length, args.length);

        return posCommand;
    }

    private synchronized void closeActiveConnection() throws Exception
    {
        this.closeBlutoothConnection();
    }

    private synchronized void closeBlutoothConnection() throws Exception
    {
        // The field is cleared before close so that isConnected reports false even if close
        // throws.
        BluetoothSocket bluetoothSocket = this._bluetoothSocket;
        this._bluetoothSocket = null;
        
        if (bluetoothSocket != null)
            bluetoothSocket.close();
    }

    private void formFeed() throws IOException
    {
        // Each feed goes through printNewLine, so a write failure here is only printed, not
        // thrown.
        this.initializePrinter();
        this.printNewLine();
        this.printNewLine();
    }

    private void initPrinter() 
    {
        this._errorMessage = null;
        this._printerStatus = PrinterStatus.READY;
    }

    private void initializePrinter() throws IOException
    {
        this._outputStream.write(ESCPOSCommands.INITIALIZE_PRINTER);
    }
    
    /**
     * Thresholds each pixel into one bit stored row by row at index y * width + x, where a set bit
     * means a dot to print. Luminance weights the RGB channels 0.3, 0.59 and 0.11 with alpha
     * masked off, and anything below 220 prints. For example, white (255,255,255) gives 255 and
     * stays clear, while gray (200,200,200) gives 200 and is set.
     */
    private BitSet prepareBitsImageData(Bitmap image)
    {
        int threshold = 220;
        int index = 0;
        int dimenssions = image.getWidth() * image.getHeight();
        BitSet imageBitsData = new BitSet(dimenssions);
        
        for (int y = 0; y < image.getHeight(); y++ )
        {
            for (int x = 0; x < image.getWidth(); x++)
            {
                int color = image.getPixel(x, y);
                int red   = (color & 0x00FF0000) >> 16;
                int green = (color & 0x0000FF00) >> 8;
                int blue  = color & 0x000000FF;
                
                int luminance = (int) (red * 0.3 + green * 0.59 + blue * 0.11);
                imageBitsData.set(index, (luminance < threshold));
                ++index;
            }
        }
        
        return imageBitsData;
    }

    private void printImage(Bitmap image) throws LibraryException
    {
        try
        {
            BitSet imageBits = this.prepareBitsImageData(image);
 
            // The width is sent as two bytes, low byte first; a width of 384 dots gives 0x80 then
            // 0x01.
            byte widthLSB = (byte) (image.getWidth() & 0xFF);
            byte widthMSB = (byte) ((image.getWidth() >> 8) & 0xFF);
            byte[] selectBitImageModeCommand = this.buildCommand(ESCPOSCommands.SELECT_BIT_IMAGE_MODE, (byte)0x21, widthLSB, widthMSB);
            // Line spacing is set to zero once before the loop, so the line feed after each band
            // adds no configured spacing.
            byte[] setLineSpacing24Dots = this.buildCommand(ESCPOSCommands.SET_LINE_SPACING, (byte)0x00);
            this._outputStream.write(setLineSpacing24Dots);

            int offset = 0;

            // Each pass sends one band 24 dots tall: the mode command, width * 3 column bytes,
            // then a line feed. A 50-row image takes three passes, at offsets 0, 24 and 48.
            while (offset < image.getHeight()) 
            {
                this._outputStream.write(selectBitImageModeCommand);
                int imageDataLineIndex = 0;
                
                byte[] imageDataLine = new byte[ image.getWidth() * 3 ];//3 bytes

                for (int x = 0; x < image.getWidth(); ++x)
                {
                    for (int k = 0; k < 3; ++k)
                    {
                        byte slice = 0;

                        for (int b = 0; b < 8; ++b)
                        {
                            // Because offset is a multiple of 24, y works out to offset + 8k + b;
                            // for example, offset 24, k 1 and b 2 give row 34. b = 0 fills the top
                            // bit, so each byte reads top to bottom.
                            int y = (((offset / 8) + k) * 8) + b;
                            int i = (y * image.getWidth()) + x;
                            boolean v = false;

                            // BitSet.length() is one past the highest set bit, so rows below the
                            // image, or past its last dark pixel, read as blank and a final
                            // partial band is padded with white.
                            if (i < imageBits.length())
                            {
                                 v = imageBits.get(i);
                            }
                            slice |= (byte) ((v ? 1 : 0) << (7 - b));
                        }

                        imageDataLine[imageDataLineIndex + k] = slice;
                    }
                    
                    // Moves on to the next column's three bytes; k selects the byte within the
                    // current column.
                    imageDataLineIndex += 3;
                }

                this._outputStream.write(imageDataLine);
                offset += 24;
                this._outputStream.write(ESCPOSCommands.PRINT_AND_FEED_PAPER);
            }
        }
        catch (IOException ex)
        {
            throw new LibraryException(ex.getLocalizedMessage(), ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * IOExceptions are printed and dropped here, so a failed feed never fails the print call.
     */
    private void printNewLine() 
    {
        try
        {
            this._outputStream.write(ESCPOSCommands.PRINT_AND_FEED_PAPER);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
