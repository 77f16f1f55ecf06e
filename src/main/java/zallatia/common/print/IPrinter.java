/*
 * Describes a printer driver: connection control, preparing a print from a control container,
 * printing, saving to file, and reporting name, density, status and errors.
 */
package zallatia.common.print;

import android.content.Context;

import zallatia.common.IControlContainer;

import java.io.IOException;

public interface IPrinter {
    boolean isPrintPrepared();

    void connect() throws Exception;

    void disconnect() throws Exception;

    void print() throws Exception;

    boolean isConnected();

    String getPrinterName();

    void setPrinterName(String name);

    int getPrinterDensity();

    void setup() throws Exception;

    void preparePrint(Context context, IControlContainer controlContainer) throws Exception;

    void saveToFile(String fileName) throws IOException;

    String getErrorMessage();

    PrinterStatus getPrinterStatus() throws Exception;

    boolean isBitmapPrint();
}
