package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Visits, tasks, calendar, planner and car events (issue 16), from the dashboard's 'Wizyty' button.
 */
public class VisitsTest extends AreaTest {
    private static final String Overlap = "Wprowadzenie aktywności w wybranych godzinach nie jest możliwe, gdyż spowoduje sytuacje, w której pewne aktywności będą na siebie nachodzić.";

    /** Rows of a query on the app's database, each row's columns joined by '|'. */
    private static List<String> app(String sql) throws Exception {
        String path = RuntimeEnvironment.getApplication().getDatabasePath("database.db").getPath();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + path)) {
            return rows(connection, sql);
        }
    }

    private static List<String> rows(Connection connection, String sql) throws Exception {
        List<String> result = new ArrayList<>();
        try (ResultSet reader = connection.createStatement().executeQuery(sql)) {
            while (reader.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= reader.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(reader.getString(i));
                }
                result.add(row.toString());
            }
        }
        return result;
    }

    /** In the visit wizard: the customer, then the planned start (now, in the given year), then Zapisz. */
    private void planVisit(String customer, int year) throws Exception {
        _host.command("click Nowa wizyta");
        assertTrue(_host.until(customer, 10));
        _host.command("click " + customer);
        _host.command("click Data i czas");
        setYear(year);
        _host.command("click Zapisz");
    }

    /** In the date range dialog: the year of its start and of its end, then Ustaw. */
    private void setYear(int year) throws Exception {
        _host.command("type 2 " + year);
        _host.command("click do");
        _host.command("type 2 " + year);
        _host.command("click Ustaw");
    }

    /** On the area's window: the visit chosen in the 'Wizyta' list, then 'Realizuj wizytę'. */
    private void startVisit(String visit) throws Exception {
        _host.command("click Wizyta");
        _host.command("click " + visit);
        _host.command("click Realizuj wizytę");
    }

    @Test
    public void g1PlansVisitsAndRefusesAnOverlappingOne() throws Exception {
        _host.command("click Wizyty");
        planVisit("Hurtownia Zefir", 2031);
        planVisit("Sklep Pod Lipami", 2031);
        assertTrue(_host.until(Overlap, 10));
        _host.command("click OK");
        _host.command("click Data i czas");
        setYear(2032);
        _host.command("click Zapisz");
        assertTrue(_host.until("Nowa wizyta", 10));

        String visits = "select CustomerPartyRoleId || '|' || substr(DatePlannedStart, 1, 4) from dbo_Communication where DatePlannedStart > '2031' and CustomerPartyRoleId between 160000 and 169999 order by DatePlannedStart";
        assertEquals(List.of("160002|2031", "160001|2032"), app(visits));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("160002|2031", "160001|2032"), rows(server, visits));
        }
    }

    @Test
    public void g2CarriesOutOneVisitThroughItsStepsAndRejectsAnother() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Nowa wizyta");
        assertTrue(_host.until("Apteka Centralna", 10));
        _host.command("click Apteka Centralna");
        _host.command("click Data i czas");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        startVisit("Apteka Centralna " + LocalDate.now());
        assertTrue(_host.until("1. Rozmowa z klientem", 10));
        _host.command("click Następny krok");
        _host.command("click Poprzedni krok");
        _host.command("click Następny krok");
        _host.command("click Zakończ wizytę");
        assertTrue(_host.until("Realizuj wizytę", 10));
        planVisit("Apteka Centralna", 2030);
        startVisit("Apteka Centralna " + LocalDate.now().withYear(2030));
        _host.command("click Odrzuć wizytę");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // The configured operations: SQL after Communication.persist (Content), JavaScript after finishAndBlock (Outcome).
        String visits = "select CommunicationStatusId || '|' || (select count(1) from dbo_CommunicationStep s where s.CommunicationId = c.CommunicationId) || '|' || Content || '|' || ifnull(Outcome, '') from dbo_Communication c where CustomerPartyRoleId = 160003 order by DatePlannedStart";
        List<String> expected = List.of("160003|2|Zaplanował: Jan Nowak|Zakończona, kroków: 2", "160005|2|Zaplanował: Jan Nowak|");
        assertEquals(expected, app(visits));
        assertEquals(List.of("4"), app("select count(1) from dbo_UserActivityTimeLog where EntityId = 144 and CommunicationId = (select min(CommunicationId) from dbo_Communication where CustomerPartyRoleId = 160003)"));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, visits));
        }
    }

    @Test
    public void g6LogsCarEventsAndRefusesAnOdometerBelowThePreviousOne() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Zdarzenie samochodowe");
        _host.command("click Typ zdarzenia");
        _host.command("click Tankowanie");
        _host.command("type 0 11000");
        _host.command("type 1 Paliwo");
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 10));
        _host.command("click Formularz zawiera błędy (1)");
        assertTrue(_host.until("Wartość nie może być mniejsza niż 12000.", 10));
        _host.command("type 0 12500");
        _host.command("click Zapisz");
        assertTrue(_host.until("Zdarzenie samochodowe", 10));
        _host.command("click Zdarzenie samochodowe");
        _host.command("click Typ zdarzenia");
        _host.command("click Wymiana auta");
        _host.command("type 0 500");
        _host.command("click Zapisz");
        assertTrue(_host.until("Realizuj wizytę", 10));

        String events = "select CarEventTypeId || '|' || Odometer from dbo_CarEvent where CarEventId >= 165000 order by CarEventId";
        assertEquals(List.of("160001|12500", "160002|500"), app(events));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("160001|12500", "160002|500"), rows(server, events));
        }
    }

    @Test
    public void g3CreatesTasksRefusesOneWithoutPriorityAndRejectsOne() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Nowe zadanie");
        _host.command("click Klient zadania");
        _host.command("click Hurtownia Zefir");
        _host.command("click Wykonawca");
        _host.command("click Anna Kowalska");
        _host.command("click Priorytet");
        _host.command("click Pilny");
        _host.command("type 0 Sprawdzić ekspozycję");
        _host.command("click Zapisz");
        _host.command("click Nowe zadanie");
        _host.command("click Klient zadania");
        _host.command("click Apteka Centralna");
        _host.command("type 0 Zamówić ulotki");
        _host.command("click Zapisz");
        _host.command("click Formularz zawiera błędy (1)");
        assertTrue(_host.until("Priorytet zadania jest wymagany.", 10));
        _host.command("click Priorytet");
        _host.command("click Normalny");
        _host.command("click Zapisz");
        _host.command("click Zadanie");
        _host.command("click Zamówić ulotki Apteka Centralna");
        // Task.reject has no body of its own: the Instead operation configured for it sets the Rejected status.
        _host.command("click Odrzuć zadanie");

        String tasks = "select Title || '|' || OwnerPartyRoleId || '|' || TaskPriorityId || '|' || TaskStatusId from dbo_Task where TaskDefinitionId = 160001 order by TaskId";
        List<String> expected = List.of("Sprawdzić ekspozycję|160010|160002|160011", "Zamówić ulotki|1|160001|160013");
        assertEquals(expected, app(tasks));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, tasks));
        }
    }
}
