package mobile.touch.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        assertTrue(_host.until("Katalog *", 20));
        run("pick Katalog *", "click Katalog handlowy", "click Dalej", "click Dalej");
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

    /** The card offers only the statuses the workflow allows from the current one; a change is saved and uploaded. */
    @Test
    public void changesTheStatusOnlyAlongTheWorkflow() throws Exception {
        run("click Zamówienia", "click ZAM/2024/0002");
        assertTrue(_host.until("Wysłane", 10));
        assertFalse(_host.until("Zatwierdzone", 1));
        assertFalse(_host.until("Nowe", 1));
        run("click Wysłane");
        assertTrue(_host.until("Wysłane", 10));
        assertEquals("180003", one(app(), "select StatusId from dbo_Document where DocumentId = 180002"));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("180003", one(server(), "select StatusId from dbo_Document where DocumentId = 180002"));
    }

    /** An order opened from its card goes through the wizard again: a third line changes its values; another order is deleted. */
    @Test
    public void editsAnOrderFromItsCardAndDeletesAnother() throws Exception {
        run("click Zamówienia", "click ZAM/2024/0001", "click Edytuj", "click Dalej", "click Dalej",
                "click Herbata czarna 100 szt.", "type 0 3", "click Zapisz", "click Zapisz");
        assertTrue(_host.until("ZAM/2024/0001", 10));
        assertEquals("3", one(app(), "select count(*) from dbo_BasicDocumentLine where DocumentId = 180001"));
        assertEquals("148.0", one(app(), "select NetValue from dbo_Document where DocumentId = 180001"));
        run("click ZAM/2024/0003", "click Usuń");
        assertTrue(_host.until("ZAM/2024/0001", 10));
        assertFalse(_host.until("ZAM/2024/0003", 1));
        run("back", "click Synchronizacja");
        _host.replicate();
        assertEquals("0", one(server(), "select count(*) from dbo_Document where DocumentId = 180003"));
        assertEquals("3", one(server(), "select count(*) from dbo_BasicDocumentLine where DocumentId = 180001"));
    }

    /** The order type with multiplication opens its own wizard (chosen by the order's definition), with the grouped product list. */
    @Test
    public void createsAnOrderWithMultiplication() throws Exception {
        run("click Zamówienia", "click Nowe zamówienie", "click Hurtownia Jantar Sp. z o.o.", "click Zamówienie z krotnością");
        assertTrue(_host.until("Katalog handlowy", 20));
        assertEquals(180700, _host.top().getIntent().getIntExtra("containerId", 0));
        run("click Dalej", "pick Odbiorca *", "click Sklep Pod Lipami", "click Dalej", "click Herbata czarna 100 szt.", "type 0 4", "click Zapisz", "click Zapisz");
        assertTrue(_host.until("Hurtownia Jantar Sp. z o.o.", 20));
        assertEquals("48.0", one(app(), "select l.NetValue from dbo_BasicDocumentLine l join dbo_Document d on d.DocumentId = l.DocumentId where d.DocumentDefinitionId = 180002"));
    }

    /** A line's unit, discount and the order's header discount change its prices and values, on screen and as saved. */
    @Test
    public void valuesFollowUnitDiscountsAndVat() throws Exception {
        run("click Zamówienia", "click ZAM/2024/0001", "click Edytuj", "click Dalej", "click Dalej", "click Kawa ziarnista 1 kg",
                "pick Jednostka", "click karton", "type 2 10");
        assertTrue(_host.until("491.4", 5));
        assertTrue(_host.until("982.8", 5));
        assertTrue(_host.until("226.04", 5));
        run("click Zapisz", "click Rabat nagłówkowy", "type 0 5");
        assertTrue(_host.until("948.15", 5));
        run("click Zapisz", "click Zapisz");
        assertTrue(_host.until("ZAM/2024/0001", 10));
        assertEquals("546.00|464.10|928.2|1141.69", one(app(), "select NetPrice || '|' || NetPriceAfterDiscount || '|' || NetValueAfterDiscount || '|' || GrossValueAfterDiscount from dbo_BasicDocumentLine where BasicDocumentLineId = 180001"));
        assertEquals("948.15|1163.24", one(app(), "select NetValueAfterDiscount || '|' || GrossValueAfterDiscount from dbo_Document where DocumentId = 180001"));
    }

    /** The line quantity's formula (at most 100) refuses 150 in the line window; 50 is taken. */
    @Test
    public void aLineQuantityOverItsFormulaMaximumIsRefused() throws Exception {
        run("click Zamówienia", "click ZAM/2024/0001", "click Edytuj", "click Dalej", "click Dalej", "click Kawa ziarnista 1 kg",
                "type 0 150", "click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 5));
        assertEquals(180500, _host.top().getIntent().getIntExtra("containerId", 0));
        run("type 0 50", "click Zapisz", "click Zapisz");
        assertTrue(_host.until("ZAM/2024/0001", 10));
        assertEquals("50.0", one(app(), "select Quantity from dbo_BasicDocumentLine where BasicDocumentLineId = 180001"));
    }
}
