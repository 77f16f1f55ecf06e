/*
 * Configures the ESC/POS Bluetooth printer for 384-dot-wide media, density 200 and media length
 * 99999, while all connection and printing behaviour comes from ESCPOSPrinter, whose constructor
 * calls setupParameters.
 */
package mobile.touch.service.printing.printer.escpos.rego;

import mobile.touch.service.printing.printer.PrinterParameters;
import mobile.touch.service.printing.printer.escpos.ESCPOSPrinter;

public class REGOMTP58BPrinter extends ESCPOSPrinter
{
    private static final int MEDIA_WIDTH = 384; //58mm
    private static final int PRINTER_DENSITY = 200;
    private static final int MEDIA_LENGTH = 99999;

    public REGOMTP58BPrinter(PrinterParameters printerParameters)
    {
        super(printerParameters);
    }

    protected void setupParameters()
    {
        this._printerParameters.printerDensity = REGOMTP58BPrinter.PRINTER_DENSITY;
        this._printerParameters.mediaWidth = REGOMTP58BPrinter.MEDIA_WIDTH;
        this._printerParameters.mediaLength = REGOMTP58BPrinter.MEDIA_LENGTH;
    }
}
