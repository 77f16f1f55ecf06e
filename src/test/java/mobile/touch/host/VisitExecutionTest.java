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
 * Carrying out a visit (issue 16, G2): its goals, lacks, close types and signature, from the area's window ('Wizyty').
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitExecutionTest extends AreaTest {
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
    public void g2aSetsAVisitGoalAndRefusesToSaveWithoutOne() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Wizyta");
        _host.command("click Kiosk Pod Kasztanem 2039-05-04");
        _host.command("click Cele wizyty");
        assertTrue(_host.until("Cele planowane *", 10));
        // A goal is mandatory for visits of this definition: Zapisz without one is refused and the window stays.
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 10));
        assertTrue(_host.until("<Brak>", 1));
        _host.command("click Dodaj cel");
        assertTrue(_host.until("Wybór celu", 10));
        _host.command("click Ekspozycja kawy");
        _host.command("click Nowy produkt");
        _host.command("click Wybierz");
        _host.command("click Zapisz");
        assertTrue(_host.until("Cele wizyty", 10) && _host.until("Realizuj wizytę", 1));

        String goals = "select CommunicationId || '|' || CommunicationGoalId || '|' || IsPlanned from dbo_CommunicationActualGoal where CommunicationId = 163000 order by CommunicationGoalId";
        List<String> expected = List.of("163000|163000|1", "163000|163001|1");
        assertEquals(expected, app(goals));
        assertEquals(expected, synchronized_(goals));
    }
}
