package mobile.touch.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import mobile.touch.host.AreaTest;

/**
 * The customers area (stubs/server/seed/15-customers.sql) from the dashboard button "Klienci", as a user drives it.
 */
public class CustomersTest extends AreaTest {
    private void openList() throws Exception {
        _host.command("click Klienci");
        assertTrue(_host.until("Hurtownia Zorza", 10));
    }

    /** F1: the lack-of-activity filter drops the customer visited three days ago; the card's actions call the customer. */
    @Test
    public void listIsFilteredAndTheCardCallsTheCustomer() throws Exception {
        openList();
        _host.command("tap 29 769");
        _host.command("click Brak aktywności");
        _host.command("click Wybierz");
        assertEquals("Wypełnij wszystkie wymagane pola.", ShadowToast.getTextOfLatestToast());

        _host.command("tap 640 364");
        _host.command("click Aktywność");
        _host.command("type 0 30");
        _host.command("click Wybierz");
        _host.command("click Zastosuj");
        assertFalse(_host.until("Kwiaciarnia Róża", 0));
        assertTrue(_host.until("Delikatesy Malwa", 0));

        _host.command("click Hurtownia Zorza");
        assertTrue(_host.until("Wieliczka, Słowackiego 5, 32-020", 10));
        _host.command("click Menu");
        _host.command("click Akcje");
        _host.command("click Zadzwoń");
        assertEquals("tel:12 278 20 20", _host.lastIntent().getDataString());
    }
}
