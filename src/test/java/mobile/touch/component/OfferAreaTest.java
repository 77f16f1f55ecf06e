package mobile.touch.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mobile.touch.host.AreaTest;

/**
 * The offer area from the dashboard's "Oferta" button: product catalog and card (K1).
 */
public class OfferAreaTest extends AreaTest {

    /** K1: the catalog lists the entries of catalog 200001; a product's card leads to its KPI, its history for a customer and its instances. */
    @Test
    public void catalogOpensTheProductCardWithItsKpiHistoryAndInstances() throws Exception {
        _host.command("click Oferta");
        assertTrue(_host.until("Czekolada gorzka 100 g", 10));
        _host.command("click Herbata czarna 100 szt.");
        assertEquals(171, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Herbata ekspresowa", 10));

        _host.command("click KPI");
        assertTrue(_host.until("37", 10));
        _host.command("back");
        _host.command("click Historia");
        _host.command("click Sklep Pod Lipą");
        assertTrue(_host.until("20", 10));
        assertTrue(_host.until("1362", 1));
        _host.command("back");
        _host.command("click Market Zielony");
        assertTrue(_host.until("5", 10));
        _host.command("back");
        _host.command("back");

        _host.command("click Egzemplarze");
        _host.command("click SN-1002");
        assertEquals(1588, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Karta produktu");
        assertEquals(171, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Herbata ekspresowa", 10));
    }
}
