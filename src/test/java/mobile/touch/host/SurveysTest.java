package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Surveys (issue 17), from the dashboard's "Ankiety" button: the header wizard, the survey window and its answers,
 * saved in the app's database and uploaded at the next synchronization.
 */
public class SurveysTest extends AreaTest {
    /** The answers (e) with their survey (v). */
    private static final String ENTRIES = "dbo_SurveySectionEntry e join dbo_SurveySection s on s.SurveySectionId = e.SurveySectionId"
            + " join dbo_SurveyPage p on p.SurveyPageId = s.SurveyPageId join dbo_Survey v on v.SurveyId = p.SurveyId";

    /** The header wizard: the survey definition and the customer chosen in their combos, then Save opens the survey. */
    private void startSurvey(String definition, String customer) throws Exception {
        _host.command("click Ankiety");
        _host.command("tap ComboBox 0");
        _host.command("click " + definition);
        _host.command("tap ComboBox 2");
        _host.command("click " + customer);
        _host.command("click Zapisz");
        assertEquals(346, _host.top().getIntent().getIntExtra("containerId", 0));
    }

    /** The survey's forward arrow (the last image button of the action bar), then the lock choice. */
    private void saveAndLock() throws Exception {
        _host.command("tap ImageButton 2");
        _host.command("click Zapisz i zablokuj");
    }

    /** The dashboard's synchronization: its button reads Replicate before the first restart, Replikuj after it. */
    private void synchronize() throws Exception {
        _host.command("click Synchronizacja");
        _host.command(_host.until("Replicate", 5) ? "click Replicate" : "click Replikuj");
        assertTrue(_host.until("OK", 120));
        _host.command("click OK");
    }

    private static List<String> rows(Connection connection, String query) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection c = connection; ResultSet rows = c.createStatement().executeQuery(query)) {
            while (rows.next()) {
                StringBuilder row = new StringBuilder();
                for (int i = 1; i <= rows.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "|" : "").append(rows.getString(i));
                }
                result.add(row.toString());
            }
        }
        return result;
    }

    private static Connection app() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + RuntimeEnvironment.getApplication().getDatabasePath("database.db"));
    }

    @Test
    public void surveyIsFilledInLockedAndUploaded() throws Exception {
        startSurvey("Ankieta sklepu", "Sklep Pod Lipami");
        _host.command("type 0 Mały sklep przy pętli");
        _host.command("tap TriStateButton 0");
        _host.command("tap ChoiceButton 0");
        _host.command("click Osiedlowy");
        _host.command("tap ChoiceButton 1");
        _host.command("click Lipton");
        _host.command("click Saga");
        _host.command("click Wybierz");

        _host.command("tap ImageButton 2");
        assertTrue(_host.until("Strona ankiety zawiera błędy. Czy chcesz kontynuować?", 5));
        _host.command("click Tak");
        _host.command("click Zapisz i zablokuj");
        assertEquals("Wykonanie ankiety zawiera błędy i nie może być zablokowane.", ShadowToast.getTextOfLatestToast());
        assertEquals(346, _host.top().getIntent().getIntExtra("containerId", 0));

        _host.command("type 1 3");
        saveAndLock();
        assertTrue(_host.until("Pulpit", 10));
        String survey = "select SurveyId, ClientPartyRoleId, StatusId, SurveyDefinitionId from dbo_Survey where SurveyDefinitionId = 170001";
        List<String> surveys = rows(app(), survey);
        assertEquals(1, surveys.size());
        assertTrue(surveys.get(0), surveys.get(0).endsWith("|170001|170002|170001"));
        String answers = "select e.SurveySectionEntryDefinitionId, e.Value, group_concat(sv.EntityElementId) from " + ENTRIES
                + " left join dbo_SurveySectionEntrySelectedValue sv on sv.SurveySectionEntryId = e.SurveySectionEntryId"
                + " where v.SurveyDefinitionId = 170001 group by e.SurveySectionEntryId order by 1";
        assertEquals(List.of("170001|Mały sklep przy pętli|null", "170002|3|null", "170003|1|null", "170004|null|170001",
                "170005|null|170003,170005"), rows(app(), answers).subList(0, 5));

        synchronize();
        assertEquals(surveys, rows(server(), survey));
        assertEquals(rows(app(), answers), rows(server(), answers));
    }

    @Test
    public void formulasAndEntryRulesFollowTheAnswers() throws Exception {
        startSurvey("Audyt sprzedaży", "Delikatesy Zorza");
        _host.command("click Sprzedaż");
        _host.command("type 0 4");
        _host.command("type 1 10000");
        assertTrue(_host.until("2500.00", 5));
        _host.command("type 0 5");
        assertTrue(_host.until("2000.00", 5));

        _host.command("tap ImageButton 1");
        assertTrue(_host.until("Strona 2/2", 5));
        assertFalse(_host.until("Liczba półek *", 0) || _host.until("Powód braku regału *", 0));
        _host.command("tap TriStateButton 0");
        assertTrue(_host.until("Liczba półek *", 5));
        assertFalse(_host.until("Powód braku regału *", 0));
        _host.command("tap TriStateButton 0");
        assertTrue(_host.until("Powód braku regału *", 5));
        assertFalse(_host.until("Liczba półek *", 0));
        _host.command("type 0 Brak miejsca");
        _host.command("tap ImageButton 1");
        _host.command("click Zapisz");
        _host.command("click Zapisz i zablokuj");

        assertTrue(_host.until("Pulpit", 10));
        assertEquals(List.of("170011|5", "170012|10000.00", "170013|2000.00", "170014|0", "170016|Brak miejsca"),
                rows(app(), "select e.SurveySectionEntryDefinitionId, e.Value from " + ENTRIES + " where v.SurveyDefinitionId = 170002 order by 1"));

        // The audit is done once per customer: the next one is offered only for the other customer.
        _host.command("click Ankiety");
        _host.command("tap ComboBox 0");
        _host.command("click Audyt sprzedaży");
        _host.command("tap ComboBox 2");
        assertTrue(_host.until("Sklep Pod Lipami", 5));
        assertFalse(_host.until("Delikatesy Zorza", 0));
        _host.command("back");
        _host.command("click Anuluj");
        _host.command("click Anuluj i nie zapisuj");
        assertTrue(_host.until("Pulpit", 10));
    }
}
