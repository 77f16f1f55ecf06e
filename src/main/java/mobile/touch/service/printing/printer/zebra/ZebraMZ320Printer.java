/*
 * Configures a Zebra printer at density 203 on 589-dot media and prints each image inside a framed
 * job: a header line sized to the image plus a feed margin, then the image itself, then PRINT.
 */
package mobile.touch.service.printing.printer.zebra;

import mobile.touch.service.printing.printer.PrinterParameters;

public class ZebraMZ320Printer extends ZebraBasePrinter
{
    private static final int PRINTER_DENSITY = 203;
    private static final int MEDIA_WIDTH = 589;
    private static final int MEDIA_LENGTH = 99999;
    private static final int FEED_LENGTH = 100;

    @Override
    protected void setupParameters()
    {
        this._printerParameters.printerDensity = ZebraMZ320Printer.PRINTER_DENSITY;
        this._printerParameters.mediaWidth = ZebraMZ320Printer.MEDIA_WIDTH;
        this._printerParameters.mediaLength = ZebraMZ320Printer.MEDIA_LENGTH;
        this._printerParameters.feedLength = ZebraMZ320Printer.FEED_LENGTH;
    }

    public ZebraMZ320Printer(PrinterParameters printerParameters)
    {
        super(printerParameters);
    }

    void printImpl() throws Exception
    {
        // The header reads ! 0 203 203 H 1, where H is the image height plus feedLength; a 400-dot
        // image gives ! 0 203 203 500 1. printImage passes true because the header and PRINT
        // already frame the image.
        StringBuilder sb = new StringBuilder(256);
        sb.append("!")
            .append(" ").append(0)
            .append(" ").append(ZebraMZ320Printer.PRINTER_DENSITY)
            .append(" ").append(ZebraMZ320Printer.PRINTER_DENSITY)
            .append(" ").append((this._zebraImage.getHeight() + this._printerParameters.feedLength))
            .append(" ").append(1);

        this._zebraPrinter.sendCommand(sb.toString());

        this._zebraPrinter.printImage(this._zebraImage, 0, 0, this._zebraImage.getWidth(), this._zebraImage.getHeight(), true);

        this._zebraPrinter.sendCommand("PRINT");
    }
}
