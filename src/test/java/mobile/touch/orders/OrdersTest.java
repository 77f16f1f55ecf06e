package mobile.touch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import mobile.touch.host.AreaTest;

/** Sales orders (issue 18), each job from the dashboard's "Zamówienia" button. */
public class OrdersTest extends AreaTest {

    private Connection app() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + RuntimeEnvironment.getApplication().getDatabasePath("database.db").getPath());
    }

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

    /** A new order for a customer: its header wants the receiver role first, then two lines; it is saved and uploaded. */
    @Test
    public void createsAnOrderWithTwoLinesAndUploadsIt() throws Exception {
        run("click Zamówienia", "click Nowe zamówienie", "click Sklep Pod Lipami", "click Zamówienie");
        assertTrue(_host.until("Katalog handlowy", 20));
        run("click Dalej", "click Dalej");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 5));
        run("pick Odbiorca *", "click Hurtownia Jantar Sp. z o.o.", "type 0 Dostawa rano", "click Dalej",
                "click Kawa ziarnista 1 kg", "type 0 5", "click Zapisz", "click Cukier biały 1 kg", "type 0 10", "click Zapisz", "click Zapisz");
        assertTrue(_host.until("Sklep Pod Lipami", 20));

        assertEquals("2", one(app(), "select count(*) from dbo_BasicDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId where d.Remarks = 'Dostawa rano'"));
        assertEquals("269.5", one(app(), "select NetValue from dbo_Document where Remarks = 'Dostawa rano'"));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("2", one(server(), "select count(*) from dbo_BasicDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId where d.Remarks = 'Dostawa rano'"));
    }
}
