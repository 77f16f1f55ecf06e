package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Copying or moving days from the calendar's menu.
 */
public class CalendarCopyMoveTest extends AreaTest {
    private static List<String> rows(Connection connection, String sql) throws Exception {
        List<String> result = new ArrayList<>();
        try (ResultSet reader = connection.createStatement().executeQuery(sql)) {
            while (reader.next()) {
                result.add(reader.getString(1));
            }
        }
        return result;
    }

    @Test
    public void g4CopiesADayAndRefusesACopyThatWouldOverlap() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Kalendarz");
        assertTrue(_host.until("Plan dnia", 10));
        // 'Kopiuj/Przenieś' is the first of the two buttons the calendar puts in the action bar.
        _host.command("tap 1090 35");
        // The source day and the target day come filled in; the user can change them.
        assertTrue(_host.until("Na dzień", 10) && _host.until("6/20/39", 30) && _host.until("6/22/39", 30));
        _host.command("click Zapisz");
        assertTrue(_host.until("Plan dnia", 10));
        String visits = "select CommunicationDefinitionId || '|' || CustomerPartyRoleId || '|' || OwnerPartyRoleId || '|' || Subject || '|' || DatePlannedStart || '|' || DatePlannedEnd"
                + " from dbo_Communication where Subject = 'Wizyta do skopiowania' order by DatePlannedStart";
        List<String> expected = List.of("160001|160001|1|Wizyta do skopiowania|2039-06-20 09:00:00.000|2039-06-20 10:00:00.000",
                "160001|160001|1|Wizyta do skopiowania|2039-06-22 09:00:00.000|2039-06-22 10:00:00.000");
        try (Connection connection = Host.appDatabase()) {
            assertEquals(expected, rows(connection, visits));
        }
        // The same copy again would put two of Jan's visits at the same hours: the overlap restriction refuses it, nothing is copied.
        _host.command("tap 1090 35");
        assertTrue(_host.until("Na dzień", 10));
        _host.command("click Zapisz");
        assertTrue(_host.until("Kopiowanie aktywności nie jest możliwe, gdyż spowoduje to sytuację, w której pewne aktywności będą na siebie nachodzić.", 10));
        try (Connection connection = Host.appDatabase()) {
            assertEquals(expected, rows(connection, visits));
        }
        _host.command("click OK");
        _host.command("back");
        _host.command("click Anuluj i nie zapisuj");
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, visits));
        }
    }
}
