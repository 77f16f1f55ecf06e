/*
 * Drives the app through carrying out visits from the 'Wizyty' window, then checks with SQL what
 * each visit stored, first in the app's database and then on the server after a sync. The tests
 * run in name order and share data: g2a sets the goals of visit 163000 that g2b then finishes, and
 * g2d and g2e work on visit 162200 in turn. Each test ends back on the visit card ('Realizuj
 * wizytę') before its queries, so synchronized_ can go back to the dashboard and sync from there.
 * The queries join their fields with '|' so that each expected row is a single string.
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
 * Carrying out a visit: its goals, lacks and signature, from the area's window ('Wizyty').
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitExecutionTest extends AreaTest {
    /**
     * Reads every row into one string, its columns joined by '|' in order; a SQL NULL comes back
     * from getString as null and StringBuilder appends it as the text "null". An empty result
     * gives an empty list. Most queries here concatenate their fields in SQL, so the inner loop
     * runs once per row.
     */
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

    /**
     * Opens a fresh connection to the app's database for each query and closes it once the rows
     * are read.
     */
    private static List<String> app(String sql) throws Exception {
        try (Connection connection = Host.appDatabase()) {
            return rows(connection, sql);
        }
    }

    /** Back to the dashboard, 'Synchronizacja', and the rows of the query on the server after it. */
    private List<String> synchronized_(String sql) throws Exception {
        // The app's rows must be read before this call, because it moves the app off the visit
        // screen; after it only the server can be queried.
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // A new server connection per call, closed once the rows are read.
        try (Connection server = server()) {
            return rows(server, sql);
        }
    }

    @Test
    public void g2aSetsAVisitGoalAndRefusesToSaveWithoutOne() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Kiosk Pod Kasztanem 2039-05-04");
        _host.command("click Cele wizyty");
        assertTrue(_host.until("Cele planowane *", 10));
        // A goal is mandatory for visits of this definition: Zapisz without one is refused and the window stays.
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 10));
        // '<Brak>' shows that the goal list is still empty after the refused save.
        assertTrue(_host.until("<Brak>", 30));
        _host.command("click Dodaj cel");
        assertTrue(_host.until("Wybór celu", 10));
        // Both goals are picked in the one 'Wybór celu' list before 'Wybierz' adds them.
        _host.command("click Ekspozycja kawy");
        _host.command("click Nowy produkt");
        _host.command("click Wybierz");
        _host.command("click Zapisz");
        assertTrue(_host.until("Cele wizyty", 10) && _host.until("Realizuj wizytę", 30));

        // Each row reads visit|goal|planned; ordering by goal id keeps the comparison independent
        // of insert order.
        String goals = "select CommunicationId || '|' || CommunicationGoalId || '|' || IsPlanned from dbo_CommunicationActualGoal where CommunicationId = 163000 order by CommunicationGoalId";
        // Both picked goals, 163000 and 163001, are stored as planned (IsPlanned 1) for visit
        // 163000.
        List<String> expected = List.of("163000|163000|1", "163000|163001|1");
        assertEquals(expected, app(goals));
        // The same rows must reach the server; the app is checked first because synchronized_
        // leaves the visit.
        assertEquals(expected, synchronized_(goals));
    }

    @Test
    public void g2bFinishingAsksForALackReasonForTheUnmarkedGoalsAndForTheCustomersSignature() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Kiosk Pod Kasztanem 2039-05-04");
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("1. Cele i ustalenia", 10));
        // Its goals (set by the test before) are mandatory and not yet marked: without a reason 'Zakończ wizytę' keeps the visit open.
        _host.command("click Zakończ wizytę");
        // The first step's title showing again means the wizard stayed open after the refused
        // finish.
        assertTrue(_host.until("1. Cele i ustalenia", 30));
        String visit = "select CommunicationStatusId from dbo_Communication where CommunicationId = 163000";
        // 160002 is the in-progress status, which the visit keeps until the signature is saved.
        assertEquals(List.of("160002"), app(visit));
        // The first combo box takes the lack reason for the unmarked goal; 'Brak czasu' is chosen
        // before the second try to finish.
        _host.command("tap ComboBox 0");
        _host.command("click Brak czasu");
        _host.command("click Zakończ wizytę");
        // Then the customer's signature: without it Zapisz is refused and the visit stays in progress.
        assertTrue(_host.until("Podpis klienta wizyty *", 10));
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        assertEquals(List.of("160002"), app(visit));
        _host.command("tap SignatureEdit 0");
        // Draws a line through five points on the signature pad; 'Gotowe' accepts the drawing
        // before Zapisz.
        _host.command("draw 40,100 120,50 200,140 300,80 400,120");
        _host.command("click Gotowe");
        _host.command("click Zapisz");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // Joins each lack of visit 163000 to the visit's status and, through EntityElementId, to
        // the visit task it was recorded for.
        String lacks = "select c.CommunicationStatusId || '|' || l.CommunicationLackReasonId || '|' || l.CommunicationLackTypeId || '|' || t.CommunicationContentTypeId from dbo_CommunicationLack l join dbo_Communication c on c.CommunicationId = l.CommunicationId join dbo_CommunicationTask t on t.CommunicationTaskId = l.EntityElementId where l.CommunicationId = 163000";
        // Exactly one lack row is expected, and it carries the status 160003 that the visit has
        // once the signature is saved.
        List<String> expected = List.of("160003|163001|2|5");
        assertEquals(expected, app(lacks));
        // Finds the visit's signature through its collection (entity 142, element 163000) and the
        // binary attribute value that holds the drawing, which is expected to be stored as .png.
        String signatures = "select s.SignatureDefinitionId || '|' || s.SignedByPartyRoleId || '|' || b.FileType from dbo_Signature s join dbo_SignatureCollection c on c.SignatureCollectionId = s.SignatureCollectionId"
                + " join dbo_AttributeValue a on a.EntityId = 464 and a.EntityElementId = s.SignatureId join dbo_AttributeValueBinary b on b.AttributeValueId = a.AttributeValueId where c.EntityId = 142 and c.EntityElementId = 163000";
        assertEquals(List.of("163000|160001|.png"), app(signatures));
        // Only one sync runs here, so the server's signature rows are read afterwards through a
        // separate connection.
        assertEquals(expected, synchronized_(lacks));
        try (Connection server = server()) {
            assertEquals(List.of("163000|160001|.png"), rows(server, signatures));
        }
    }
    @Test
    public void g2cFinishingAVisitWithTargetsShowsItsSummaryBeforeClosing() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Market Orzeł 2039-05-05");
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("1. Cele i ustalenia", 10));
        _host.command("click Zakończ wizytę");
        // Its target has a value for this visit: the wizard does not close but shows the summary with the visit's targets.
        assertTrue(_host.until("Podsumowanie wizyty", 10));
        // Both the target's name and its value 500 must appear on the summary.
        assertTrue(_host.until("Sprzedaż w miesiącu", 30) && _host.until("500", 30));
        // 'Zamknij' on the summary finishes the visit, which the status 160003 below confirms.
        _host.command("click Zamknij");
        assertTrue(_host.until("Realizuj wizytę", 10));

        String visit = "select CommunicationStatusId from dbo_Communication where CommunicationId = 162000";
        assertEquals(List.of("160003"), app(visit));
        assertEquals(List.of("160003"), synchronized_(visit));
    }

    @Test
    public void g2dTheVisitsTargetsAreTypedWhileCarryingItOutAndSavedWithIt() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Market Orzeł 2039-05-06");
        _host.command("click Realizuj wizytę");
        // The wizard lists the visit's target (field 1, after the list's search box); below zero is refused.
        assertTrue(_host.until("Sprzedaż w miesiącu", 10));
        // Field index 1 is the target's value; -5 is typed first to check that it is refused.
        _host.command("type 1 -5");
        // Waits only one second for '-5' and expects it not to appear, because the field does not
        // take a negative value.
        assertTrue(!_host.until("-5", 1));
        _host.command("type 1 750");
        assertTrue(_host.until("750", 30));
        // Leaving without blocking keeps the visit in progress (160002), yet the typed value is
        // saved.
        _host.command("click Zakończ bez blokowania");
        assertTrue(_host.until("Realizuj wizytę", 10));

        String target = "select TargetId || '|' || TargetValue from dbo_Target where EntityId = 142 and EntityElementId = 162200";
        // The value reads back as 750.0, the text form of the stored decimal.
        assertEquals(List.of("162200|750.0"), app(target));
        assertEquals(List.of("160002"), app("select CommunicationStatusId from dbo_Communication where CommunicationId = 162200"));
        assertEquals(List.of("162200|750.0"), synchronized_(target));
    }

    @Test
    public void g2eTheSummaryListsAllTargetsOfTheVisitAndOfItsOwner() throws Exception {
        _host.command("click Wizyty");
        // This is the same visit as in g2d, which runs first in name order and leaves it in
        // progress with its target saved.
        chooseVisit("Market Orzeł 2039-05-06");
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("Sprzedaż w miesiącu", 10));
        // A value typed just before 'Zakończ wizytę' over the stored one (300) is saved with the finished visit.
        _host.command("type 1 820");
        _host.command("click Zakończ wizytę");
        // The summary lists the visit's target and its owner's targets, each with what it is for.
        assertTrue(_host.until("Podsumowanie wizyty", 10));
        // '10,000' is the owner's daily-visits target shown with a thousands separator, next to
        // the visit's own 820.
        assertTrue(_host.until("Wizyta", 30) && _host.until("820", 30) && _host.until("Przedstawiciel", 30) && _host.until("Wizyty dziennie", 30) && _host.until("10,000", 30));
        _host.command("click Zamknij");
        assertTrue(_host.until("Realizuj wizytę", 10));
        assertEquals(List.of("160003"), app("select CommunicationStatusId from dbo_Communication where CommunicationId = 162200"));
        String target = "select TargetValue from dbo_Target where EntityId = 142 and EntityElementId = 162200";
        // 820 replaced the earlier value in the same target row.
        assertEquals(List.of("820.0"), app(target));
        assertEquals(List.of("820.0"), synchronized_(target));
    }

    @Test
    public void g2fAddsADocumentOfADefinitionThatTheVisitLinksWhileCarryingItOut() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Drogeria Pod Wierzbą 2039-07-14");
        _host.command("click Realizuj wizytę");
        // Under the step's elements the wizard lists the document definitions that the visit's definition links.
        assertTrue(_host.until("1. Dokumenty wizyty", 10) && _host.until("Wpłata dodatkowa", 30));
        _host.command("click Wpłata dodatkowa");
        assertTrue(_host.until("Kwota brutto *", 10));
        // Types the gross amount 30 into the first field; 'Dalej' moves on and Zapisz saves the
        // document.
        _host.command("type 0 30");
        _host.command("click Dalej");
        _host.command("click Zapisz");
        assertTrue(_host.until("1. Dokumenty wizyty", 10));
        _host.command("click Zakończ wizytę");
        assertTrue(_host.until("Podsumowanie wizyty", 10));
        _host.command("click Zamknij");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // The document belongs to the visit and, through the element that the step got for it, to the visit's step.
        String document = "select d.CommunicationId || '|' || d.DocumentDefinitionId || '|' || d.GrossValue || '|' || s.CommunicationStepDefinitionId || '|' || c.CommunicationStatusId from dbo_Document d join dbo_Communication c on c.CommunicationId = d.CommunicationId"
                + " join dbo_CommunicationTaskExecution x on x.EntityId = 114 and x.EntityElementId = d.DocumentId join dbo_CommunicationTask t on t.CommunicationTaskId = x.CommunicationTaskId join dbo_CommunicationStepElement e on e.CommunicationStepElementId = t.CommunicationStepElementId"
                + " join dbo_CommunicationStep s on s.CommunicationStepId = e.CommunicationStepId where d.CommunicationId = 162600";
        // Expected: visit 162600, definition 162600, gross value 30.0, step definition 162600, and
        // the finished status 160003 set by the summary's 'Zamknij'.
        List<String> expected = List.of("162600|162600|30.0|162600|160003");
        assertEquals(expected, app(document));
        assertEquals(expected, synchronized_(document));
    }
}
