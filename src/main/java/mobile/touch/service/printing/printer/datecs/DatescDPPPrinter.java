/*
 * Drives a Datecs printer over a Bluetooth RFCOMM socket and prints a control container as a
 * single bitmap. Calls are expected in order: connect opens the socket and wraps its streams in a
 * ProtocolAdapter and Printer, preparePrint renders the container into _bitmap, and print sends
 * the pixels, feeds paper and plays a melody. Subclasses supply media size and feed length through
 * setupParameters and getFeedLength. _printerStatus is set to READY by initPrinter, lowered by
 * listener callbacks on paper or head events, and reset to ERROR by disconnect.
 */
package mobile.touch.service.printing.printer.datecs;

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

import com.datecs.api.printer.Printer;
import com.datecs.api.printer.ProtocolAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import mobile.touch.service.printing.exporter.BitmapPrintExporter;
import mobile.touch.service.printing.printer.PrinterParameters;

abstract class DatescDPPPrinter
		implements IPrinter
{
	/**
	 * Appended by saveToFile, so callers pass a path without an extension.
	 */
	private static final String PNG_EXT = ".png";

	/**
	 * Service record UUID used to create the RFCOMM socket in connect.
	 */
	private final static UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/**
	 * Melody string handed unchanged to the printer's melody command after each print.
	 */
	private static final String IMPERIAL_MARCH = "^1-A1 0A1 0A1 0F0 0+C0 0-A1 0F0 0+C0 0-A2 1+E1 0E1 0E1 0F0 0C0 0-A&1 " +
			"0F0 0+C0 0-A2 1+A1 0-A0 0A0 0+A1 0A&0 0G0 0G&0 0F0 0G&0 0-B0 0+E1 0D0 0D&0 0C0 0-B0 0+C0 0-F0 0A&1 0F0 0A&0 " +
			"0+C1 0-A0 0+C0 0E2 0A1 0-A0 0A0 0+A1 0A&0 0G0 0G&0 0F0 0G&0 0-B0 0+E&1 0D0 0D&0";
	
	/**
	 * Bluetooth socket used for communication.
	 */
	private BluetoothSocket _bluetoothSocket;
	/**
	 * Current status of print.
	 */
	private PrinterStatus _printerStatus = PrinterStatus.ERROR;
	
	/**
	 * Printer parameters.
	 */
	final PrinterParameters _printerParameters;
	/**
	 * Datecs protocol adapter responsible for communication.
	 */
	private ProtocolAdapter _protocolAdapter;
	/**
	 * Instance for exporting print to bitmap view.
	 */
	private BitmapPrintExporter _bitmapPrintExporter;
	/**
	 * Prepared bitmap to print.
	 */
	private Bitmap _bitmap;
	/**
	 * Datecs printer implementation.
	 */
	private Printer _datecsPrinter;
	/**
	 * Name of printer.
	 */
	private String _name;
	
	private String _errorMessage;
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	// //////////////////////////////////////////////////////////////////////////////////////////	
	
	
	/**
	 * Create new object of {@link DatescDPPPrinter}.
	 *
	 * @param printerParameters Predefine printer parameters.
	 */
	DatescDPPPrinter(PrinterParameters printerParameters)
	{
		this._printerParameters = printerParameters;
		// Called from the constructor so the subclass sizes are already in the parameters before
		// any exporter reads them; the override runs before subclass instance initialisers.
		this.setupParameters();
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// PROPERTIES
	// //////////////////////////////////////////////////////////////////////////////////////////
				
	@Override
	public boolean isConnected()
	{
		boolean connected = false;
		
		// All three conditions are needed, because a connected socket is not enough without a
		// Printer built by initPrinter.
		if ((this._bluetoothSocket != null) && (this._bluetoothSocket.isConnected() == true) && 
				(this._datecsPrinter != null))
		{
			connected = true;
		}
			
		if (connected == true)
		{
			try
			{
				// A live status round trip is the real check, so any exception, such as one from a
				// dropped link, reports the printer as not connected.
				this._datecsPrinter.getStatus();
			}
			catch (Exception e)
			{
				connected = false;
			}				
		}
		
		return connected;		
	}
	
	@Override
	public String getPrinterName()
	{
		return this._name;
	}

	@Override
	public void setPrinterName(String printerName)
	{
		this._name = printerName;
	}
	
	@Override
	public int getPrinterDensity()
	{
		// Reads the value set by setupParameters rather than a constant, so the result follows the
		// subclass.
		return this._printerParameters.printerDensity;
	}
	
	@Override
	public boolean isPrintPrepared()
	{
		return this._bitmap != null;
	}
		
	@Override
	public String getErrorMessage()
	{
		return this._errorMessage;
	}
	
	@Override
	public PrinterStatus getPrinterStatus()
			throws Exception
	{
		return this._printerStatus;
	}

	@Override
	public boolean isBitmapPrint()
	{
		return true;
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// FUNCTIONS
	// //////////////////////////////////////////////////////////////////////////////////////////	
	
	@Override
	public void connect()
			throws Exception
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// connectingString must be a Bluetooth address, and getRemoteDevice rejects anything else
		// with an exception before any socket is opened.
		BluetoothDevice device = adapter
				.getRemoteDevice(this._printerParameters.connectingString);
		
		// Cancel scanning.
		adapter.cancelDiscovery();
		
		// Release any earlier connection before opening a new one.
		this.closeActiveConnection();
		
		// Establish connection to selected device.
		InputStream input = null;
		OutputStream output = null;
		
		try
		{
			// Each connect builds a fresh socket, because closeActiveConnection above has already
			// released the previous printer, adapter and socket.
			this._bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			this._bluetoothSocket.connect();

			input = this._bluetoothSocket.getInputStream();
			output = this._bluetoothSocket.getOutputStream();
		}
		catch (IOException iOException)
		{
			// If the socket fails to connect, it is closed and _bluetoothSocket is cleared, so
			// isConnected returns false.
			this.closeBlutoothConnection();
			
			throw new LibraryException(iOException.getLocalizedMessage(),
					iOException.getLocalizedMessage(),
					iOException);
		}
		
		// Create printer class.
		try
		{
			this.initPrinter(input, output);
		}
		catch (IOException iOException)
		{
			// Tears down the half-built connection; as a side effect it also discards any prepared
			// bitmap and resets the status to ERROR.
			this.disconnect();
			
			throw new LibraryException(iOException.getLocalizedMessage(),
					iOException.getLocalizedMessage(),
					iOException);
		}
	}

	@Override
	public void disconnect()
			throws Exception
	{ 
		this.closeActiveConnection();
		
		// Recycling frees the bitmap's pixel memory, so the bitmap must not be used afterwards;
		// the field is cleared right after, which makes isPrintPrepared false.
		if (this._bitmap != null)
		{
			this._bitmap.recycle();
		}

		this._bitmap = null;
		// Status stays at ERROR until a later connect reaches initPrinter.
		this._printerStatus = PrinterStatus.ERROR;
		this._errorMessage = null;
	}

	@Override
	public void setup()
			throws Exception
	{

	}

	@Override
	public void preparePrint(Context context, IControlContainer controlContainer)
			throws Exception
	{
			if (this._bitmapPrintExporter == null)
			{
				// Built once and reused; it receives the parameters already adjusted by
				// setupParameters, so it gets this model's width and density.
				this._bitmapPrintExporter = new BitmapPrintExporter(this._printerParameters);
			}
			
			// The cast assumes this exporter returns a Bitmap, and a new result replaces any
			// earlier one.
			this._bitmap = (Bitmap)this._bitmapPrintExporter.exportPrint(controlContainer);
			
			/*
			 * Save only if debug mode is turn on.
			 */
			if ((Debug.isDebug() == true) && (BinaryFileTools.createDirectory(context, "print")) == true)
			{
				String filePath = BinaryFileTools.createFilePath(context, "print", null, "print");
				this.saveToFile(filePath);
			}
	}
	
	@Override
	public void print()
			throws Exception
	{
		// Needs both connect and preparePrint to have run, because _bitmap and _datecsPrinter are
		// used here without checks.
		int width = this._bitmap.getWidth();
		int height = this._bitmap.getHeight();
		// The array holds one int per pixel in row-major order; an 832 by 1000 bitmap, for
		// example, needs 832000 ints, which is about 3.3 MB.
		int[] pixels = new int[width * height];

		// The stride equals the width, so rows are packed with no padding, which is the layout
		// printImage receives.
		this._bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		try
		{
			// Build print data.
			this._datecsPrinter.reset();
			this._datecsPrinter.printImage(pixels, width, height, 1, false);
			this._datecsPrinter.feedPaper(this.getFeedLength());
			// The first flush sends the image and paper feed before the melody command is queued,
			// and the second flush sends the melody.
			this._datecsPrinter.flush();
			
			this._datecsPrinter.melody(IMPERIAL_MARCH);

			// Print data.
			this._datecsPrinter.flush();
		}
		catch (IOException iOException)
		{
			// Only IOException is wrapped; the connection is left open, so print can be called
			// again.
			throw new LibraryException(iOException.getLocalizedMessage(),
					iOException.getLocalizedMessage(),
					iOException);
		}
	}

	@Override
	public void saveToFile(String filePath)
			throws IOException
	{
		if (this._bitmap != null)
		{
			ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
			// PNG is lossless, so the quality of 100 has no effect; the whole image is encoded in
			// memory before the file is written.
			this._bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArray);

			StringBuilder fileName = new StringBuilder(filePath);
			fileName.append(PNG_EXT);
			File newFile = new File(fileName.toString());
			FileOutputStream fos = new FileOutputStream(newFile);
			try
			{
				fos.write(byteArray.toByteArray());
			}
			finally
			{
				// Closed in finally so that a failed write still releases the file handle.
				fos.close();
			}
		}
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// PRIVATE FUNCTIONS
	// //////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Setup printer parameters.
	 */
	protected abstract void setupParameters();
	/**
	 * Get lengh of feeding paper.
	 * @return length of paper feeding
	 */
	protected abstract int getFeedLength();
	
	/**
	 * Close active connections
	 * 
	 * @throws Exception
	 */
	private synchronized void closeActiveConnection()
			throws Exception
	{
		// The printer and adapter are closed before the socket whose streams they use.
		this.closePrinterConnection();
		this.closeBlutoothConnection();
	}
	
	/**
	 * Close bluetooth connections
	 * 
	 * @throws Exception
	 */
	private synchronized void closeBlutoothConnection()
			throws Exception
	{
		BluetoothSocket socket = this._bluetoothSocket;
		// The field is cleared before close, so even if close throws, isConnected no longer sees
		// the old socket.
		this._bluetoothSocket = null;

		if (socket != null)
		{
			socket.close();
		}
	}
	
	/**
	 * Close datecs printer connections.
	 * 
	 */
	private synchronized void closePrinterConnection()
	{
		// Each object is set to null after closing, so repeated calls, such as disconnect after a
		// failed connect, do nothing.
		if (this._datecsPrinter != null)
		{
			this._datecsPrinter.close();
			this._datecsPrinter = null;
		}

		if (this._protocolAdapter != null)
		{
			this._protocolAdapter.close();
			this._protocolAdapter = null;
		}
	}
	
	/**
	 * Initialize printer after connection is established.
	 *
	 * @param in Input stream.
	 * @param out Output stream.
	 */
	private void initPrinter(InputStream in, OutputStream out)
			throws Exception
	{
		// Create new instance of ProtocolAdapter and Printer.
		this._protocolAdapter = new ProtocolAdapter(in, out);
		this._errorMessage = null;

		// When the printer runs the Datecs protocol, status events arrive through the listener and
		// printing goes over channel 1; otherwise the raw streams are used and no paper or head
		// events are reported.
		if (this._protocolAdapter.isProtocolEnabled())
		{
			// Protocol command channel.
			this._protocolAdapter.setPrinterListener(new ProtocolAdapter.PrinterListener()
			{
				@Override
				public void onPaperStateChanged(boolean hasPaper)
				{					
					if (hasPaper == false)
					{
						// These callbacks only ever lower the status, and it returns to READY only
						// on the next initPrinter.
						DatescDPPPrinter.this._printerStatus = PrinterStatus.ERROR_PAPER_OUT;
					}
				}

				@Override
				public void onThermalHeadStateChanged(boolean overheated)
				{
					if (overheated == true)
					{
						DatescDPPPrinter.this._printerStatus = PrinterStatus.ERROR_OVERHEATED;
					}					
				}

				@Override
				public void onBatteryStateChanged(boolean lowBattery)
				{
				}
			});

			// Create new instance of Printer on the printer channel.
			ProtocolAdapter.Channel channel = this._protocolAdapter.getChannel(1);
			this._datecsPrinter = new Printer(channel.getInputStream(), channel.getOutputStream());
		}
		else
		{
			// Using printer emulation
			this._datecsPrinter = new Printer(this._protocolAdapter.getRawInputStream(), this._protocolAdapter.getRawOutputStream());
		}
		
		// Set last, so a failure above leaves the status at its previous value.
		this._printerStatus = PrinterStatus.READY;
	}
}
