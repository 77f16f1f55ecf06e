package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Audit visits: planning them and carrying one out over the audited visit's steps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AuditVisitsTest extends AreaTest {
    private static List<String> rows(Connection connection, String sql) throws Exception {
        List<String> result = new ArrayList<>();
        try (ResultSet reader = connection.createStatement().executeQuery(sql)) {
            while (reader.next()) {
                result.add(reader.getString(1));
            }
        }
        return result;
    }

    private static List<String> app(String sql) throws Exception {
        try (Connection connection = Host.appDatabase()) {
            return rows(connection, sql);
        }
    }

    /** Back to the dashboard, 'Synchronizacja', and the rows of the query on the server after it. */
    private List<String> synchronized_(String sql) throws Exception {
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            return rows(server, sql);
        }
    }

    @Test
    public void g1PlansAuditVisitsOfAnotherEmployeesVisits() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Zaplanuj kontrolę");
        assertTrue(_host.until("Kontroluj", 10));
        _host.command("tap ComboBox 1");
        _host.command("click Olga Nowicka");
        // The audited type is required: Zapisz without it is refused and the wizard stays.
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 10));
        _host.command("tap ComboBox 0");
        assertTrue(_host.until("Pole Kontroluj jest wymagane.", 10));
        _host.command("click Wizyta handlowa");
        // The first day of the audits: 2039-06-20 in place of the button's 2039-06-15.
        _host.command("click 6/15/39");
        _host.command("type 1 20");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        assertTrue(_host.until("Zaplanuj kontrolę", 10) && _host.until("Nowa wizyta", 30));

        // One audit visit of Jan's for each of Olga's two visits of June, on the chosen day 2039-06-20 moved by their offset from the first audited day (06-01), at their hours.
        String audits = "select CommunicationDefinitionId || '|' || AuditedCommunicationId || '|' || AuditedUserId || '|' || OwnerPartyRoleId || '|' || CustomerPartyRoleId || '|' || DatePlannedStart || '|' || CommunicationStatusId"
                + " from dbo_Communication where AuditedCommunicationId in (161102, 161103) order by AuditedCommunicationId";
        List<String> expected = List.of("161100|161102|161101|1|161100|2039-06-29 09:00:00.000|160001", "161100|161103|161101|1|161100|2039-06-30 11:00:00.000|160001");
        assertEquals(expected, app(audits));
        assertEquals(expected, synchronized_(audits));
    }

    @Test
    public void g2CarriesOutAnAuditVisitOverTheAuditedVisitsSteps() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Zielarnia Pod Dębem 2039-05-06");
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("1. Ocena audytora", 10));
        // The own/audited switch (57113) lists the audit's own step's elements, then the audited visit's current step's, then its own again.
        assertTrue(_host.until("Ankieta audytora", 10));
        _host.command("click Wizyta kontrolowana");
        assertTrue(_host.until("Ankieta klienta", 10));
        assertFalse(_host.until("Ankieta audytora", 0));
        _host.command("click Kontrola");
        assertTrue(_host.until("Ankieta audytora", 10));
        assertFalse(_host.until("Ankieta klienta", 0));
        // The audit's own step is shown; the switcher lists the steps of the audited visit (Olga's visit of definition 160001, content 161400).
        _host.command("click Kroki wizyty kontrolowanej");
        assertTrue(_host.until("Wybierz krok", 10) && _host.until("1. Rozmowa z klientem", 30));
        _host.command("click 2. Przegląd półki");
        assertTrue(_host.until("1. Ocena audytora", 10));
        _host.command("click Zakończ wizytę");
        // The finish recalculated the user's targets: the summary shows before the wizard closes.
        assertTrue(_host.until("Podsumowanie wizyty", 10));
        _host.command("click Zamknij");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // The audit visit is done; beside its own step it stores one audit step per step of the audited visit, linked to it.
        String steps = "select c.CommunicationStatusId || '|' || s.CommunicationStepDefinitionId || '|' || ifnull(a.CommunicationId || '|' || a.CommunicationStepDefinitionId, '-')"
                + " from dbo_Communication c join dbo_CommunicationStep s on s.CommunicationId = c.CommunicationId left join dbo_CommunicationStep a on a.CommunicationStepId = s.AuditedCommunicationStepId"
                + " where c.CommunicationId = 161101 and c.AuditedCommunicationId = 161100 order by s.CommunicationStepDefinitionId, a.CommunicationStepDefinitionId";
        List<String> expected = List.of("160003|161100|-", "160003|161401|161100|161401", "160003|161402|161100|161402");
        assertEquals(expected, app(steps));
        assertEquals(expected, synchronized_(steps));
    }
}
