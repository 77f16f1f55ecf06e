package mobile.touch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.view.View;
import android.view.ViewGroup;

import java.sql.Connection;
import java.sql.ResultSet;

import zallatia.controls.multirowlist.MultiRowList;
import zallatia.data.DataRow;

import mobile.touch.host.AreaTest;
import mobile.touch.host.Host;

/** The product scope of an order: Sklep Zakresowy must order the tea on each order with multiplication. */
public class ProductScopeTest extends AreaTest {

    private static final String LINES = "select count(*) from dbo_BasicDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId where d.Remarks = ";

    private static String one(Connection connection, String query) throws Exception {
        try (Connection c = connection; ResultSet rows = c.createStatement().executeQuery(query)) {
            return rows.next() ? rows.getString(1) : null;
        }
    }

    private void run(String... commands) throws Exception {
        for (String command : commands) {
            _host.command(command);
        }
    }

    /** The rows of the top window's product list that have a background colour, as "name|colour". */
    private static String coloured(View view) {
        StringBuilder result = new StringBuilder();
        if (view instanceof MultiRowList) {
            for (DataRow row : ((MultiRowList) view).getDataSource().getDataRowCollection()) {
                result.append(row.getValueAsInt("BackgroundColor") == null ? "" : row.getValueAsString("Name") + "|" + row.getValueAsInt("BackgroundColor"));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(coloured(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result.toString();
    }

    /** Leaves the lines of a new order holding only coffee: the scope check opens the summarizing dialog. */
    private void orderCoffeeOnly() throws Exception {
        run("click Zamówienia", "click Nowe zamówienie", "click Sklep Zakresowy", "click Zamówienie z krotnością");
        assertTrue(_host.until("Katalog handlowy", 20));
        run("pick Dostawca", "click Dystrybucja Północ S.A.", "click Dalej", "click Kawa ziarnista 1 kg", "type 0 12", "click Zapisz", "click Dalej");
        assertTrue(_host.until("Tak", 10));
        assertEquals(184100, _host.top().getIntent().getIntExtra("containerId", 0));
    }

    private void saveForPodLipami(String remarks) throws Exception {
        assertTrue(_host.until("Nagłówek zamówienia", 10));
        run("pick Odbiorca *", "click Sklep Pod Lipami", "type 0 " + remarks, "click Zapisz");
        assertTrue(_host.until("Nowe zamówienie", 20));
    }

    /**
     * Without the mandatory tea the lines are held; back from the dialog the list shows only the tea not ordered, on its scope's
     * amber background; with the tea the order leaves its lines, is saved and uploaded.
     */
    @Test
    public void anOrderWithoutTheMandatoryTeaIsHeldUntilTheTeaIsOrdered() throws Exception {
        orderCoffeeOnly();
        run("click Wróć");
        assertTrue(_host.until("Herbata czarna 100 szt.", 10));
        assertFalse(_host.until("Kawa ziarnista 1 kg", 1));
        assertEquals("Herbata czarna 100 szt.|" + 0xFFFFE082, coloured(_host.top().getWindow().getDecorView()));
        run("click Herbata czarna 100 szt.", "type 0 2", "click Zapisz", "click Dalej");
        assertFalse(_host.until("Tak", 2));
        saveForPodLipami("Zakres spełniony");
        assertEquals("2", one(Host.appDatabase(), LINES + "'Zakres spełniony'"));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("2", one(server(), LINES + "'Zakres spełniony'"));
    }

    /** "Tak" in the summarizing dialog goes on to the header: the order is saved without the tea. */
    @Test
    public void theSummarizingDialogLetsTheOrderGoOnWithoutTheTea() throws Exception {
        orderCoffeeOnly();
        run("click Tak");
        saveForPodLipami("Bez herbaty");
        assertEquals("1", one(Host.appDatabase(), LINES + "'Bez herbaty'"));
    }
}
