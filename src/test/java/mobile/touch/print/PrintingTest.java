package mobile.touch.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import mobile.touch.host.AreaTest;
import mobile.touch.host.Host;
import neon.core.service.UserPreferences;

/**
 * Printing (issue 22): the printer set up from the application settings list, over the paired Bluetooth devices the
 * host reports and the printer that listens on this machine.
 */
public class PrintingTest extends AreaTest {

    @Test
    public void n3PairedPrinterIsChosenSetUpAndKept() throws Exception {
        _host.command("click Aplikacja");
        _host.command("click Ustawienia");
        _host.command("click Ustawienia drukarki");
        _host.command("bluetooth off");
        _host.command("tap ComboBox 2");
        assertTrue(_host.until("Bluetooth jest wyłączony, aby kontynuować należy włączyć Bluetooth.", 10));
        _host.command("click Zamknij");

        _host.command("bluetooth Telefon 00:11:22:33:44:55");
        _host.command("bluetooth Zebra ZQ510 AC:3F:A4:10:20:30");
        _host.command("click Wyszukaj");
        assertTrue(_host.until("Telefon\nAdres MAC: 00:11:22:33:44:55", 10));
        _host.command("click Zebra ZQ510");
        assertTrue(_host.until("Zebra ZQ510 (AC:3F:A4:10:20:30)", 10));

        _host.command("printer off");
        _host.command("click Ustaw");
        assertTrue(_host.until("Nie udało się nawiązać połączenia z wybraną drukarką.", 20));
        _host.command("click OK");
        _host.command("printer on");
        _host.command("click Ustaw");
        assertTrue(_host.until("Powiadomienia", 20));
        for (int i = 0; i < 50 && Host.printed().length == 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(new String(Host.printed(), StandardCharsets.US_ASCII).contains("! U1 setvar \"device.languages\" \"ZPL\""));
        assertEquals("AC:3F:A4:10:20:30", UserPreferences.getInstance().getPrinterConnectionString());
        assertEquals(Integer.valueOf(1), UserPreferences.getInstance().getPrinterTypeId());
        assertEquals(Integer.valueOf(7), UserPreferences.getInstance().getPrinterConnectionType());
    }
}
