/*
 * Supplies density 200, media width 818 and media length 99999 for a Zebra printer; it sets no
 * feed length and prints through the base class's plain printImpl.
 */
package mobile.touch.service.printing.printer.zebra;

import mobile.touch.service.printing.printer.PrinterParameters;

public class ZebraRW420Printer extends ZebraBasePrinter
{
    private static final int PRINTER_DENSITY = 200;
    private static final int MEDIA_WIDTH = 818;
    private static final int MEDIA_LENGTH = 99999;

    @Override
    protected void setupParameters()
    {
        this._printerParameters.printerDensity = ZebraRW420Printer.PRINTER_DENSITY;
        this._printerParameters.mediaWidth = ZebraRW420Printer.MEDIA_WIDTH;
        this._printerParameters.mediaLength = ZebraRW420Printer.MEDIA_LENGTH;
    }

    public ZebraRW420Printer(PrinterParameters printerParameters)
    {
        super(printerParameters);
    }
}
