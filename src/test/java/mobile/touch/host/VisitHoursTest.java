/*
 * Sets a visit's hours and marks its goals through the app, then compares what the app's database
 * holds and, after a sync, what the server holds. The tests run in name order: the first two work
 * on visit 163400 in turn (hours, then goals and finish), and the third first changes visit 163430
 * on the server so that a sync sends it to the app. Hours go through a date-time picker in which
 * field 3 takes the hour and field 4 the minutes, and 'do' switches the picker to the end of the
 * range. appAndServer reads the app's rows before it leaves the visit to sync.
 */
package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * A visit's hours and the goals marked during its execution, from the area's window ('Wizyty').
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitHoursTest extends AreaTest {
    /**
     * Keeps only each row's first column; every query here joins its fields with '|' into that one
     * column, so a query with several columns would lose all but the first.
     */
    private static List<String> rows(Connection connection, String sql) throws Exception {
        List<String> result = new ArrayList<>();
        try (ResultSet reader = connection.createStatement().executeQuery(sql)) {
            while (reader.next()) {
                result.add(reader.getString(1));
            }
        }
        return result;
    }

    /** The rows of the query in the app's database, then on the server after 'Synchronizacja'. */
    private List<List<String>> appAndServer(String sql) throws Exception {
        // The app's rows are read first, because the 'back' and sync below take the app off the
        // visit's screen.
        List<String> app;
        try (Connection connection = Host.appDatabase()) {
            app = rows(connection, sql);
        }
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            // Returns the app's rows first and the server's second, so each test compares the
            // result with List.of(expected, expected).
            return List.of(app, rows(server, sql));
        }
    }

    /**
     * Only opens the chosen visit from the 'Wizyty' list; the caller then picks the card or the
     * wizard.
     */
    private void openVisit(String row) throws Exception {
        _host.command("click Wizyty");
        chooseVisit(row);
    }

    @Test
    public void aG4ChangesTheVisitsHoursAndMovesAnEndBeforeTheStartToTheStart() throws Exception {
        openVisit("Kiosk Pod Kasztanem 2039-05-06");
        _host.command("click Karta wizyty");
        _host.command("click Godziny wizyty");
        // Before any change the card shows the planned hours, 9:00 to 10:00 on 5/6/39.
        assertTrue(_host.until("5/6/39 9:00 AM\n5/6/39 10:00 AM", 10));
        _host.command("click Data i czas");
        // Hour 10 and minutes 15 make the start 10:15.
        _host.command("type 3 10");
        _host.command("type 4 15");
        // An end before the start is not taken: the range ends at its start.
        _host.command("click do");
        // End hour 8 gives 8:15, which is before the 10:15 start, so the range shows 10:15 to
        // 10:15.
        _host.command("type 3 8");
        _host.command("click Ustaw");
        assertTrue(_host.until("5/6/39 10:15 AM\n5/6/39 10:15 AM", 30));
        _host.command("click Data i czas");
        _host.command("click do");
        // The second pass sets the end to 11:45, which is after the start, and it is kept.
        _host.command("type 3 11");
        _host.command("type 4 45");
        _host.command("click Ustaw");
        assertTrue(_host.until("5/6/39 10:15 AM\n5/6/39 11:45 AM", 30));
        _host.command("click Zapisz godziny");
        // Saving the hours returns to the card, where 'Rozpocznij wizytę' is offered again.
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        _host.command("back");

        // substr(..., 1, 16) cuts each stored date to 'YYYY-MM-DD HH:MM', dropping the seconds.
        String hours = "select substr(DateInitiated, 1, 16) || '|' || substr(DateCompleted, 1, 16) || '|' || substr(DatePlannedStart, 1, 16) from dbo_Communication where CommunicationId = 163400";
        // The changed hours go to DateInitiated and DateCompleted, while DatePlannedStart keeps
        // the planned 09:00.
        List<String> expected = List.of("2039-05-06 10:15|2039-05-06 11:45|2039-05-06 09:00");
        assertEquals(List.of(expected, expected), appAndServer(hours));
    }

    @Test
    public void bG2MarksTheVisitsGoalsDuringItsExecution() throws Exception {
        openVisit("Kiosk Pod Kasztanem 2039-05-06");
        _host.command("click Realizuj wizytę");
        // This is the same visit as in the test before, which runs first in name order.
        assertTrue(_host.until("Cele planowane *", 10));
        // The list of the visit's goals shows their saved realization: none yet.
        assertTrue(_host.until("Realizacja celów", 30) && _host.until("Nieoznaczony", 30));
        _host.command("click Ekspozycja kawy");
        // One tap on a goal marks it realized.
        assertTrue(_host.until("Zrealizowany", 30));
        // A second tap on a goal marks it not realized.
        _host.command("click Nowy produkt");
        _host.command("click Nowy produkt");
        assertTrue(_host.until("Niezrealizowany", 30));
        _host.command("click Zakończ wizytę");
        // Finishing asks for the customer's signature before it saves.
        assertTrue(_host.until("Podpis klienta wizyty *", 10));
        _host.command("tap SignatureEdit 0");
        _host.command("draw 40,100 120,50 200,140 300,80 400,120");
        _host.command("click Gotowe");
        _host.command("click Zapisz");
        assertTrue(_host.until("Realizuj wizytę", 10));

        String goals = "select g.CommunicationGoalId || '|' || g.IsPlanned || '|' || g.IsAccomplished || '|' || c.CommunicationStatusId from dbo_CommunicationActualGoal g join dbo_Communication c on c.CommunicationId = g.CommunicationId where g.CommunicationId = 163400 order by g.CommunicationGoalId";
        // IsAccomplished is 1 for the goal tapped once and 0 for the one tapped twice; both goals
        // stay planned, and the visit has status 160003.
        List<String> expected = List.of("163000|1|1|160003", "163001|1|0|160003");
        assertEquals(List.of(expected, expected), appAndServer(goals));
    }

    @Test
    public void cG4StartingAPastVisitAsksForItsHoursFirst() throws Exception {
        // The office plans the visit not carried out in October again; the next sync brings it down.
        try (Connection store = server()) {
            // On the server the visit gets status 160001 and a change date one hour after the
            // current time, taken from SQLite's 'now' in UTC with milliseconds.
            store.createStatement().executeUpdate("update dbo_Communication set CommunicationStatusId = 160001, SrvChangeDate = strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour') where CommunicationId = 163430");
        }
        // Syncs from the dashboard before opening 'Wizyty', so the list holds the visit as it was
        // changed on the server.
        _host.command("click Synchronizacja");
        _host.replicate();
        _host.command("click Wizyty");
        chooseVisit("Kiosk Pod Kasztanem 2026-10-20");
        _host.command("click Karta wizyty");
        _host.command("click Rozpocznij wizytę");
        // Starting the past visit first shows its planned hours, 9:00 to 10:00 on 10/20/26.
        assertTrue(_host.until("10/20/26 9:00 AM\n10/20/26 10:00 AM", 10));
        // 'Anuluj' opens no execution wizard: back on the card, the visit (in progress since the click) has no end.
        _host.command("click Anuluj");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        try (Connection connection = Host.appDatabase()) {
            // Status 160002 with an empty end; ifnull turns a missing DateCompleted into ''.
            assertEquals(List.of("160002|"), rows(connection, "select CommunicationStatusId || '|' || ifnull(DateCompleted, '') from dbo_Communication where CommunicationId = 163430"));
        }
        _host.command("click Rozpocznij wizytę");
        assertTrue(_host.until("10/20/26 9:00 AM\n10/20/26 10:00 AM", 10));
        _host.command("click Data i czas");
        // The start becomes 11:05, and the end hour 10 typed below would give 10:05, which is
        // before it.
        _host.command("type 3 11");
        _host.command("type 4 5");
        // An end before the start is not taken: the range ends at its start.
        _host.command("click do");
        _host.command("type 3 10");
        _host.command("click Ustaw");
        assertTrue(_host.until("10/20/26 11:05 AM\n10/20/26 11:05 AM", 30));
        _host.command("click Data i czas");
        _host.command("click do");
        // Only the minutes change, so the end, already at 11:05, becomes 11:50.
        _host.command("type 4 50");
        _host.command("click Ustaw");
        _host.command("click Zapisz godziny");
        // Then the execution wizard opens on the started visit; its finish keeps the hours.
        assertTrue(_host.until("Zakończ wizytę", 10));
        _host.command("click Zakończ wizytę");
        assertTrue(_host.until("Podsumowanie wizyty", 10));
        _host.command("click Zamknij");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        _host.command("back");

        String hours = "select substr(DateInitiated, 1, 16) || '|' || substr(DateCompleted, 1, 16) || '|' || CommunicationStatusId from dbo_Communication where CommunicationId = 163430";
        // The entered hours and the finished status 160003, the same in the app and on the server.
        List<String> expected = List.of("2026-10-20 11:05|2026-10-20 11:50|160003");
        assertEquals(List.of(expected, expected), appAndServer(hours));
    }
}
