package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import android.view.View;

import java.sql.Connection;
import java.sql.ResultSet;

/**
 * Closing a visit by a chosen close type and reviewing the executed visit, from the area's window ('Wizyty').
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitReviewTest extends AreaTest {
    private static final String Visit = "select CommunicationStatusId from dbo_Communication where CommunicationId = 168200";

    private static String value(Connection connection, String sql) throws Exception {
        try (connection; ResultSet reader = connection.createStatement().executeQuery(sql)) {
            return reader.next() ? reader.getString(1) : null;
        }
    }

    private View button(String text) {
        return _host.find(_host.top().getWindow().getDecorView(), text);
    }

    @Test
    public void g2aClosesTheVisitByACloseTypeOnlyOnceTheBreakOffIsConfirmed() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Hurtownia Zefir 2039-05-06");
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("1. Ankieta i wpłata przeglądu", 10));
        _host.command("click Ankieta przeglądu");
        assertTrue(_host.until("Uwagi z hurtowni", 10));
        _host.command("type 0 Brak leków na półce");
        _host.command("tap ImageButton -1");
        _host.command("click Zapisz i zablokuj");
        assertTrue(_host.until("1. Ankieta i wpłata przeglądu", 10));
        // A step change shows the new step's title and elements ('Uzgodnienia' has none), and back again.
        _host.command("click Następny krok");
        assertTrue(_host.until("2. Uzgodnienia", 10));
        assertFalse(_host.until("Ankieta przeglądu", 2));
        _host.command("click Poprzedni krok");
        assertTrue(_host.until("Ankieta przeglądu", 10));
        // Before the last step a close type asks whether to break the visit off: Nie leaves the wizard, the visit stays in progress.
        _host.command("click Zamknij jako zrealizowaną");
        assertTrue(_host.until("Czy chcesz przerwać wykonywanie wizyty?", 30));
        _host.command("click Nie");
        assertTrue(_host.until("Realizuj wizytę", 10));
        assertEquals("160002", value(Host.appDatabase(), Visit));
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("1. Ankieta i wpłata przeglądu", 10));
        _host.command("click Zamknij jako zrealizowaną");
        assertTrue(_host.until("Czy chcesz przerwać wykonywanie wizyty?", 30));
        _host.command("click Tak");
        assertTrue(_host.until("Realizuj wizytę", 10));
        assertEquals("160003", value(Host.appDatabase(), Visit));

        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        assertEquals("160003", value(server(), Visit));
    }

    @Test
    public void g2bReviewsTheExecutedVisitOnlyWhenOneIsChosen() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Przegląd wizyt");
        assertTrue(_host.until("Wizyta zrealizowana", 10));
        // No executed visit chosen: 'Przegląd wizyty' is not offered (its rule reads the chosen visit); the box shows the choice.
        assertFalse(button("Przegląd wizyty").isEnabled());
        _host.command("tap ComboBox 0");
        _host.command("click Hurtownia Zefir 2039-05-06");
        assertTrue(_host.until("Hurtownia Zefir 2039-05-06", 10));
        assertTrue(button("Przegląd wizyty").isEnabled());
        _host.command("click Przegląd wizyty");
        // The review: the step carried out and its executed element, no Zapisz, and the visit stays executed.
        assertTrue(_host.until("1. Ankieta i wpłata przeglądu", 10));
        assertTrue(_host.until("Ankieta przeglądu", 10));
        assertFalse(_host.until("Zapisz", 1));
        assertEquals("160003", value(Host.appDatabase(), Visit));
    }
}
