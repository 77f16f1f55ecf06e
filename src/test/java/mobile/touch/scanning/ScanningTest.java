package mobile.touch.scanning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.Statement;

import mobile.touch.core.activity.BarcodeScannerActivity;
import mobile.touch.core.activity.EzPairActivity;
import mobile.touch.host.AreaTest;

/**
 * Scanning from the dashboard's "Skanowanie" button: the camera scanner decodes the frame the host shows it, a
 * scanned code finds the matching rows of a list.
 */
public class ScanningTest extends AreaTest {

    /** The code box's scan button ('Skanowanie', 'Numery seryjne') opens the camera scanner; a QR code gives the box its serial number, a bar code is refused by the box's QR pattern. */
    @Test
    public void cameraScannerDecodesQrAndBarCodesForTheCodeBox() throws Exception {
        _host.command("click Skanowanie");
        assertEquals(227000, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Numery seryjne");
        assertEquals(227020, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("tap 640 175");
        assertTrue(_host.top() instanceof BarcodeScannerActivity);
        _host.command("scan qr SN:XYZ-0042");
        assertEquals(227020, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("XYZ-0042", 30));
        _host.command("tap 640 175");
        _host.command("scan 5901234123457");
        assertEquals("Niepoprawny format zeskanowanego kodu.", toast());
        assertTrue(_host.until("XYZ-0042", 30));
    }

    /** A bar code finds the two products whose bar code lists hold it, a code that no product has is reported; the instances take QR codes only. */
    @Test
    public void scannedCodesFindTheMatchingListRows() throws Exception {
        _host.command("click Skanowanie");
        _host.command("tap ImageButton 2");
        _host.command("scan 5907777000011");
        assertTrue(_host.until("1/2 znalezionych", 30));
        _host.command("tap ImageButton 2");
        _host.command("scan 1234567890");
        assertEquals("Nie znaleziono elementu o zeskanowanym kodzie.", toast());
        _host.command("click Numery seryjne");
        _host.command("tap ImageButton 2");
        _host.command("scan DRK-0002");
        assertEquals("Niepoprawny format zeskanowanego kodu.", toast());
        _host.command("tap ImageButton 2");
        _host.command("scan qr SN:NONE-0001");
        assertEquals("Nie znaleziono elementu o zeskanowanym kodzie.", toast());
    }

    /** With app parameter 106 set to the Socket Mobile scanner, the settings' scanner row lists the paired devices and pairs one; the scanner's arrival, codes and removal reach the window. */
    @Test
    public void externalScannerIsPairedAndItsCodesReachTheList() throws Exception {
        try (Connection store = server(); Statement statement = store.createStatement()) {
            statement.executeUpdate("update dbo_AttributeValue set AttributeEntryId = -3271, SrvChangeDate = datetime('now', 'localtime', '+1 minute') where AttributeValueId = 227106");
        }
        _host.command("click Synchronizacja");
        _host.replicate();
        assertTrue(_host.until("Aplikacja", 30));
        _host.command("bluetooth Socket CHS 7Ci 00:06:66:71:A2:3B");
        _host.command("click Aplikacja");
        _host.command("click Ustawienia");
        _host.command("click Skaner kodów");
        assertTrue(_host.top() instanceof EzPairActivity);
        _host.command("click Socket CHS 7Ci");
        assertTrue(_host.until("Czekaj, trwa kończenie konfiguracji skanera", 30));
        _host.command("scanner on Socket CHS 7Ci");
        assertTrue(_host.until("Skaner kodów", 30));
        assertEquals("Połączono z : Socket CHS 7Ci", ShadowToast.getTextOfLatestToast());

        _host.command("back");
        _host.command("back");
        _host.command("click Skanowanie");
        _host.command("scanner data 5909999999999");
        _host.command("wait 1");
        assertEquals("Nie znaleziono elementu o zeskanowanym kodzie.", toast());
        // the product list, the window's last, keeps the scan listener: the scanner's code finds its rows as the camera's does
        _host.command("scanner data 5907777000011");
        assertTrue(_host.until("1/2 znalezionych", 30));
        // in 'Numery seryjne' the instance list, the window's last, takes the scanner's serial numbers: no 'not found' toast
        _host.command("click Numery seryjne");
        int toasts = ShadowToast.shownToastCount();
        _host.command("scanner data DRK-0002");
        _host.command("wait 1");
        assertEquals(toasts, ShadowToast.shownToastCount());
        _host.command("scanner off");
        _host.command("wait 1");
        assertEquals("Odłączenie skanera...", ShadowToast.getTextOfLatestToast());
    }

    private static String toast() {
        StringBuilder text = new StringBuilder();
        collect(ShadowToast.getLatestToast().getView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
