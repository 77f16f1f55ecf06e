package mobile.touch.service.printing.printer;

import zallatia.common.print.PrinterType;

/**
 * Parameters of a printer.
 *
 */
public class PrinterParameters
{
	/**
	 * Type of connecting.
	 */
	public final int connectionType;
	/**
	 * String to connection.
	 * In bluetooth connections string is bluetooth address
	 */
	public final String connectingString;
	/**
	 * Length of the media.
	 */
	public int mediaLength;
	/**
	 * Default printer type.
	 */
	public final PrinterType printerType;
	/**
	 * Width of the media.
	 */
	public int mediaWidth;
	/**
	 * Density of the printer.
	 */
	public int printerDensity;
	/**
	 * Length of paper feeding.
	 */
	public int feedLength;		
	
	/**
	 * Create new object of {@link PrinterParameters}.
	 *
	 * @param connectionType Type of connection.
	 * @param connectingString String to connect.
	 * @param printerType Type of <see cref="IPrinter"/>.
	 */
	public PrinterParameters(int connectionType, String connectingString, PrinterType printerType)
	{
		// The connection fields are fixed at construction. Media size and density stay mutable
		// because the printer constructors overwrite them.
		this.connectionType = connectionType;
		this.connectingString = connectingString;
		this.printerType = printerType;
	}
}
