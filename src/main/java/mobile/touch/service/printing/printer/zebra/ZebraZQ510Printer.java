/*
 * Configures a Zebra printer at density 203 on 589-dot media and prints each image inside a
 * command-framed job that sets label length, inverted orientation and continuous media tracking.
 * setup switches the printer's device.languages setting to ZPL, the language of those commands.
 */
package mobile.touch.service.printing.printer.zebra;

import zallatia.common.Logger;

import com.zebra.sdk.printer.PrinterLanguage;

import mobile.touch.service.printing.printer.PrinterParameters;

public class ZebraZQ510Printer extends ZebraBasePrinter
{
    private static final int PRINTER_DENSITY = 203;
    private static final int MEDIA_WIDTH = 589;
    private static final int MEDIA_LENGTH = 99999;
    private static final int FEED_LENGTH = 100;

    public ZebraZQ510Printer(PrinterParameters printerParameters)
    {
        super(printerParameters);
    }

    @Override
    public void setup() throws Exception
    {
        // setup opens its own connection and always disconnects in finally, so the printer must be
        // connected again before printing. The values read before and after the change go to the
        // debug log.
        this.connect();
        String beforeLanguage;
        String afterLanguage;
        try
        {
            beforeLanguage = this.getPrinterParameter(ZebraBasePrinter.PARAM_DEVICE_LANGUAGES);
            this.setPrinterParameter(ZebraBasePrinter.PARAM_DEVICE_LANGUAGES, PrinterLanguage.ZPL.toString());
            afterLanguage = this.getPrinterParameter(ZebraBasePrinter.PARAM_DEVICE_LANGUAGES);
        }
        finally
        {
            this.disconnect();
        }

        StringBuilder sb = new StringBuilder(this._printerParameters.printerType.getName()); 
        sb.append(" language before=").append(beforeLanguage).append(" after=").append(afterLanguage);
        Logger.logMessage(Logger.LogType.Debug, sb.toString());
    }

    @Override
    protected void setupParameters()
    {
        this._printerParameters.printerDensity = ZebraZQ510Printer.PRINTER_DENSITY;
        this._printerParameters.mediaWidth = ZebraZQ510Printer.MEDIA_WIDTH;
        this._printerParameters.mediaLength = ZebraZQ510Printer.MEDIA_LENGTH;
        this._printerParameters.feedLength = ZebraZQ510Printer.FEED_LENGTH;
    }

    void printImpl() throws Exception
    {
        this._zebraPrinter.sendCommand(ZebraZPLCommand.START_FORMAT);

        StringBuilder sb = new StringBuilder(32);
        // Label length is the image height plus feedLength; for example, a 400-dot image gives
        // ^LL500.
        sb.append(ZebraZPLCommand.LABEL_LENGTH).append(this._zebraImage.getHeight()
                + this._printerParameters.feedLength);

        this._zebraPrinter.sendCommand(sb.toString()); //wyjąwszy zabrkuje nam miejsca na przesuw
        this._zebraPrinter.sendCommand(ZebraZPLCommand.PRINT_ORIENTATION_INVERTED);
        this._zebraPrinter.sendCommand(ZebraZPLCommand.MEDIA_TRACKING_CONTINUOUS);

        // Passes true because the surrounding start and end format commands already frame the
        // image.
        this._zebraPrinter.printImage(this._zebraImage, 0, 0, this._zebraImage.getWidth(), this._zebraImage.getHeight(), true);

        this._zebraPrinter.sendCommand(ZebraZPLCommand.END_FORMAT);
    }
}
