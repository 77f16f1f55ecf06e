/*
 * Drives the app through host commands (clicks, simulated paired Bluetooth devices, printer on or
 * off), waits for on-screen text, then checks what reached the printer or the share sheet. Printed
 * output is read from Host.printed(), a byte capture that the host keeps appending to, so each
 * print test notes its length first and parses only the new tail. Printer choice is shared through
 * the UserPreferences singleton: setPrinterSettings takes connection type, printer type and
 * connection string, as the setup test's getters confirm. The ZPL and ESC/POS tests rebuild the
 * raster's row count from the printer bytes, and the PDF test reads the exported file.
 */
package mobile.touch.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.content.Intent;
import android.net.Uri;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;

import mobile.touch.host.AreaTest;
import mobile.touch.host.Host;
import neon.core.service.UserPreferences;

/**
 * Printing: the printer set up from the application settings list, over the paired Bluetooth devices the
 * host reports and the printer that listens on this machine; a customer's print form printed on it and exported to PDF.
 */
public class PrintingTest extends AreaTest {

    @Test
    public void n3PairedPrinterIsChosenSetUpAndKept() throws Exception {
        try (Connection store = server(); Statement statement = store.createStatement()) {
            // Stamping SrvChangeDate a minute ahead makes the server row newer, so the replication
            // below carries the value to the device.
            statement.executeUpdate("update dbo_AttributeValue set Value = '1', SrvChangeDate = datetime('now', 'localtime', '+1 minute') where AttributeValueId = 221000");
        }
        // the type list left at the Zebra ZQ510, whatever printer an earlier test stored
        UserPreferences.getInstance().setPrinterSettings(7, 1, null);
        _host.command("click Synchronizacja");
        _host.replicate();
        assertTrue(_host.until("Aplikacja", 30));
        _host.command("click Aplikacja");
        _host.command("click Ustawienia");
        _host.command("click Ustawienia drukarki");
        // With Bluetooth off, tapping the connection combo box must raise the warning instead of
        // listing devices.
        _host.command("bluetooth off");
        _host.command("tap ComboBox 2");
        assertTrue(_host.until("Bluetooth jest wyłączony, aby kontynuować należy włączyć Bluetooth.", 10));
        _host.command("click Zamknij");

        // Two paired devices are reported: the search must list the non-printer too, each with its
        // MAC address.
        _host.command("bluetooth Telefon 00:11:22:33:44:55");
        _host.command("bluetooth Zebra ZQ510 AC:3F:A4:10:20:30");
        _host.command("click Wyszukaj");
        assertTrue(_host.until("Telefon\nAdres MAC: 00:11:22:33:44:55", 10));
        _host.command("click Zebra ZQ510");
        assertTrue(_host.until("Zebra ZQ510 (AC:3F:A4:10:20:30)", 10));

        // The first Ustaw has no printer to reach and shows the connection error; Ustaw only
        // succeeds once the printer is on.
        _host.command("printer off");
        _host.command("click Ustaw");
        assertTrue(_host.until("Nie udało się nawiązać połączenia z wybraną drukarką.", 20));
        _host.command("click OK");
        _host.command("printer on");
        _host.command("click Ustaw");
        assertTrue(_host.until("Powiadomienia", 20));
        // Polls every 100 ms for up to 5 s until the capture holds any bytes.
        for (int i = 0; i < 50 && Host.printed().length == 0; i++) {
            Thread.sleep(100);
        }
        // Setup sends a SGD command switching the Zebra to ZPL; the capture is read as ASCII.
        assertTrue(new String(Host.printed(), StandardCharsets.US_ASCII).contains("! U1 setvar \"device.languages\" \"ZPL\""));
        assertEquals("AC:3F:A4:10:20:30", UserPreferences.getInstance().getPrinterConnectionString());
        assertEquals(Integer.valueOf(1), UserPreferences.getInstance().getPrinterTypeId());
        assertEquals(Integer.valueOf(7), UserPreferences.getInstance().getPrinterConnectionType());
    }

    @Test
    public void n1CustomerCardIsPrintedOnTheZebraPrinter() throws Exception {
        // Stores connection type 7, type 1 and the Zebra's MAC directly, so printing needs no
        // setup in the UI.
        UserPreferences.getInstance().setPrinterSettings(7, 1, "AC:3F:A4:10:20:30");
        _host.command("bluetooth Zebra ZQ510 AC:3F:A4:10:20:30");
        _host.command("click Wydruki");
        assertTrue(_host.until("Kwiaciarnia Róża - wydruk", 30));
        _host.command("click Kwiaciarnia Róża - wydruk");
        assertTrue(_host.until("Karta klienta", 20));
        _host.command("click Karta klienta");
        assertTrue(_host.until("Naciśnij Drukuj aby wydrukować.", 20));

        _host.command("printer off");
        _host.command("click Drukuj");
        assertTrue(_host.until("Nie udało się połączyć z drukarką.", 30));
        // Only bytes appended after this point belong to the successful print below.
        int before = Host.printed().length;
        _host.command("printer on");
        _host.command("click Drukuj");
        assertTrue(_host.until("Wydruk zakończył się pomyślnie.", 60));
        _host.command("click Zamknij");
        // Waits up to 10 s (100 × 100 ms) for new bytes.
        for (int i = 0; i < 100 && Host.printed().length == before; i++) {
            Thread.sleep(100);
        }
        String zpl = new String(Host.printed(), before, Host.printed().length - before, StandardCharsets.US_ASCII);
        // the form as one ZPL graphic, 70 mm wide (70 bytes a row at 203 dpi), its rows and the feed below
        java.util.regex.Matcher graphic = java.util.regex.Pattern.compile("\\^XA\\^LL(\\d+)\\^POI\\^MNN,0\\^FO0,0\\^GFA,(\\d+),\\2,70,([0-9A-F]+)\\^FS\\^XZ").matcher(zpl);
        assertTrue(zpl, graphic.find());
        // The ^GFA total byte count divided by 70 bytes a row gives the rows, e.g. 14000 bytes
        // make 200 rows.
        int rows = Integer.parseInt(graphic.group(2)) / 70;
        // Hex data takes two characters a byte, 140 a row, and ^LL adds 100 feed dots: 200 rows
        // need 28000 hex digits and ^LL300. More than 180 rows is required.
        assertTrue(String.valueOf(rows), rows > 3 * 60 && graphic.group(3).length() == rows * 140 && Integer.parseInt(graphic.group(1)) == rows + 100);
    }

    @Test
    public void n1CustomerCardIsPrintedOnTheDatecsPrinter() throws Exception {
        // Printer type 5 with the Datecs MAC routes the print through ESC/POS instead of ZPL.
        UserPreferences.getInstance().setPrinterSettings(7, 5, "00:01:90:45:00:AB");
        _host.command("bluetooth Datecs DPP-450 00:01:90:45:00:AB");
        _host.command("printer on");
        _host.command("click Wydruki");
        // a customer without an address: its form prints with the address left empty
        assertTrue(_host.until("Cukiernia Wanilia - wydruk", 30));
        _host.command("click Cukiernia Wanilia - wydruk");
        assertTrue(_host.until("Karta klienta", 20));
        _host.command("click Karta klienta");
        assertTrue(_host.until("Naciśnij Drukuj aby wydrukować.", 20));
        int before = Host.printed().length;
        _host.command("click Drukuj");
        assertTrue(_host.until("Wydruk zakończył się pomyślnie.", 60));
        _host.command("click Zamknij");
        for (int i = 0; i < 100 && Host.printed().length == before; i++) {
            Thread.sleep(100);
        }
        byte[] escpos = Arrays.copyOfRange(Host.printed(), before, Host.printed().length);
        // ESC @ init, ESC a 1 centred, the form as GS v 0 raster bands 70 bytes (70 mm at 203 dpi) wide, then ESC J 110 feed
        assertTrue(Arrays.toString(escpos), escpos.length > 5 && escpos[0] == 0x1B && escpos[1] == '@' && escpos[2] == 0x1B && escpos[3] == 'a' && escpos[4] == 1);
        // Skips the five header bytes ESC @ ESC a 1.
        int at = 5;
        int rows = 0;
        // Each band header is 8 bytes: GS v 0, mode 0, then width and height as little-endian
        // 16-bit values; the loop stops once no full header fits.
        while (at + 8 <= escpos.length && escpos[at] == 0x1D && escpos[at + 1] == 'v' && escpos[at + 2] == '0' && escpos[at + 3] == 0) {
            assertEquals(70, (escpos[at + 4] & 0xFF) | (escpos[at + 5] & 0xFF) << 8);
            // Band height, low byte first: bytes 0x18 0x00 give 24 rows.
            int band = (escpos[at + 6] & 0xFF) | (escpos[at + 7] & 0xFF) << 8;
            rows += band;
            // Moves past the header and the band's 70 bytes for each row.
            at += 8 + 70 * band;
        }
        assertTrue(String.valueOf(rows), rows > 3 * 60);
        // After the last band exactly three bytes must remain: the ESC J 110 feed.
        assertEquals(at + 3, escpos.length);
        assertTrue(escpos[at] == 0x1B && escpos[at + 1] == 'J' && escpos[at + 2] == 110);
    }

    @Test
    public void n2CustomerCardIsExportedToPdfAndShared() throws Exception {
        _host.command("click Wydruki");
        assertTrue(_host.until("Hurtownia Zorza - PDF", 30));
        _host.command("click Hurtownia Zorza - PDF");
        assertTrue(_host.until("Karta klienta", 20));
        _host.command("click Karta klienta");
        // Polls with 0.2 s waits, up to 100 times, until the last intent the app started is a
        // chooser.
        for (int i = 0; i < 100 && (_host.lastIntent() == null || !Intent.ACTION_CHOOSER.equals(_host.lastIntent().getAction())); i++) {
            _host.command("wait 0.2");
        }
        // The chooser carries the real send intent as its EXTRA_INTENT.
        Intent send = _host.lastIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Karta klienta", send.getStringExtra(Intent.EXTRA_SUBJECT));
        File pdf = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals("Karta klienta.pdf", pdf.getName());
        PdfReader reader = new PdfReader(pdf.getPath());
        assertEquals(1, reader.getNumberOfPages());
        // 595 × 842 points is an A4 page.
        assertEquals(595, Math.round(reader.getPageSize(1).getWidth()));
        assertEquals(842, Math.round(reader.getPageSize(1).getHeight()));
        // Whitespace is collapsed so phrases broken across lines by the extractor still match.
        String text = new PdfTextExtractor(reader).getTextFromPage(1).replaceAll("\\s+", " ");
        assertTrue(text, text.contains("KARTA KLIENTA") && text.contains("Hurtownia Zorza") && text.contains("Wieliczka, Słowackiego 5, 32-020") && text.contains("Strona 1"));
    }
}
