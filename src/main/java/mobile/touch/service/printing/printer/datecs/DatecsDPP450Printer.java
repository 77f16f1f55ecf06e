/*
 * Supplies the fixed media size, density and feed length for one Datecs model to the shared
 * Bluetooth printing logic in DatescDPPPrinter.
 */
package mobile.touch.service.printing.printer.datecs;

import mobile.touch.service.printing.printer.PrinterParameters;

public class DatecsDPP450Printer
		extends
			DatescDPPPrinter
{	
	private static final int PRINTER_DENSITY = 203;
	
	private static final int MEDIA_LENGTH = 99999;
	
	private static final int MEDIA_WIDTH = 832;
	
	private static final int FEED_LENGTH = 110;
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// CONSTRUCTORS
	// //////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Create new object of {@link DatecsDPP450Printer}.
	 *
	 * @param printerParameters Predefine printer parameters.
	 */
	public DatecsDPP450Printer(PrinterParameters printerParameters)
	{
		super(printerParameters);
	}
	
	// //////////////////////////////////////////////////////////////////////////////////////////
	// FUNCTIONS
	// //////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	protected void setupParameters()
	{
		// Runs from the base constructor before this class's own constructor body, so it may rely
		// only on these static constants and not on instance fields.
		this._printerParameters.printerDensity = PRINTER_DENSITY;
		this._printerParameters.mediaWidth = MEDIA_WIDTH;
		this._printerParameters.mediaLength = MEDIA_LENGTH;
	}

	@Override
	protected int getFeedLength()
	{
		// Passed to feedPaper after the image has been printed.
		return FEED_LENGTH;
	}
}
