/*
 * Renders a control container into PDF bytes held in memory and writes them to a file, presenting
 * this as an IPrinter with no real device behind it. The constructor forces density, width and
 * length into the shared PrinterParameters, which are later handed to the exporter. preparePrint
 * must run before print or saveToFile, since both write nothing while no PDF bytes exist.
 * Connection, setup and status calls are no-ops or return constants.
 */
package mobile.touch.service.printing.printer;

import android.content.Context;

import zallatia.common.IControlContainer;
import zallatia.common.print.IPrinter;
import zallatia.common.print.PrinterStatus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mobile.touch.service.printing.exporter.PDFPrintExporter;

public class PDFPrinter
		implements IPrinter
{
	private static final int PRINTER_DENSITY = 72;
	
	private static final int MEDIA_LENGTH = 99999;
	
	private static final int MEDIA_WIDTH = 595;
		
	private String _name = "PDF";
	
	private final PrinterParameters _printerParameters;
	
	private PDFPrintExporter _pdfPrintExporter;
	
	private ByteArrayOutputStream _pdfOutputStream;
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// CONCSTRUCTORS
	// //////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Create new object of {@link PDFPrinter}.
	 * 
	 * @param printerParameters Predefine printer parameters.
	 */
	public PDFPrinter(final PrinterParameters printerParameters)
	{
		// The parameter object is kept by reference and overwritten below, so the caller's
		// instance also holds these fixed values after construction.
		this._printerParameters = printerParameters;
		
		this._printerParameters.printerDensity = PRINTER_DENSITY;
		this._printerParameters.mediaWidth = MEDIA_WIDTH;
		this._printerParameters.mediaLength = MEDIA_LENGTH;
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// PROPERTIES
	// //////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public boolean isConnected()
	{
		return true;
	}

	@Override
	public int getPrinterDensity()
	{
		return PRINTER_DENSITY;
	}

	@Override
	public boolean isPrintPrepared()
	{
		// Becomes true after the first preparePrint and stays true, because nothing in this class
		// clears the stream.
		return this._pdfOutputStream != null;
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
	public String getErrorMessage()
	{
		return null;
	}
	
	@Override
	public PrinterStatus getPrinterStatus()
			throws Exception
	{
		return PrinterStatus.READY;
	}

	@Override
	public boolean isBitmapPrint()
	{
		return false;
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// FUNCTIONS
	// //////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void connect()
			throws Exception
	{
	
	}

	@Override
	public void disconnect()
			throws Exception
	{
	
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
		if (this._pdfPrintExporter == null)
		{
			// The exporter is created once, with the context of the first call, and is reused for
			// later prints.
			this._pdfPrintExporter = new PDFPrintExporter(context, this._printerParameters);
		}
		
		// The cast assumes the exporter returns a ByteArrayOutputStream, and each call replaces
		// the previous PDF bytes.
		this._pdfOutputStream = (ByteArrayOutputStream)this._pdfPrintExporter.exportPrint(controlContainer);
	}
	
	@Override
	public void print()
			throws Exception
	{
		// Writes to a fixed relative name through saveToFile, so nothing is written unless
		// preparePrint has run.
		this.saveToFile("testPDFPrinter");
	}

	@Override
	public void saveToFile(String filePath)
			throws IOException
	{
		// With no prepared PDF the call returns without creating a file.
		if (this._pdfOutputStream != null)
		{
			File newFile = new File(filePath);
			FileOutputStream fos = new FileOutputStream(newFile);
			try
			{
				fos.write(this._pdfOutputStream.toByteArray());
			}
			finally
			{
				fos.close();
			}
		}
	}
}
