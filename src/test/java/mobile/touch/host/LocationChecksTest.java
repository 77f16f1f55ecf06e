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
 * Location checks at the points VisitsTest leaves: the Lock mode at document creation and a check without a fix.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LocationChecksTest extends AreaTest {
    private static List<String> rows(Connection connection, String sql) throws Exception {
        List<String> result = new ArrayList<>();
        try (ResultSet reader = connection.createStatement().executeQuery(sql)) {
            while (reader.next()) {
                result.add(reader.getString(1));
            }
        }
        return result;
    }

    /** The rows of the app's database and, after a sync, of the server's store agree with the expected ones. */
    private void synced(String sql, List<String> expected) throws Exception {
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection app = Host.appDatabase(); Connection server = server()) {
            assertEquals(expected, rows(app, sql));
            assertEquals(expected, rows(server, sql));
        }
    }

    /** The text of the last dialog shown that holds that text. */
    private static String dialogText(String part) {
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        List<android.view.View> open = new ArrayList<>(List.of(dialogs.get(dialogs.size() - 1).getWindow().getDecorView()));
        while (!open.isEmpty()) {
            android.view.View view = open.remove(0);
            if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().contains(part)) {
                return ((android.widget.TextView) view).getText().toString();
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    open.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        return null;
    }

    private void openCard() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Kiosk Pod Kasztanem 2038-06-07");
        _host.command("click Karta wizyty");
        assertTrue(_host.until("Dokument kontrolny", 10));
    }

    @Test
    public void lockModeRefusesADocumentFarFromTheCustomerAndSavesOneNearIt() throws Exception {
        openCard();
        // Mode 5 at execution point 3: Warsaw, about 280 km from the kiosk; the information dialog says the document is refused; OK.
        _host.command("answer OK");
        _host.command("click Dokument kontrolny");
        _host.command("location 52.2297 21.0122");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        assertEquals("Rozpoczynasz zadanie w lokalizacji innej niż lokalizacja klienta. Jesteś o 280km od prawidłowej lokalizacji.\n\nRealizacja zadania nie jest możliwa.", dialogText("Realizacja"));
        assertTrue(!_host.until("Kwota brutto *", 3));
        // About 26 m from the kiosk: the wizard opens and the document is saved.
        _host.command("click Dokument kontrolny");
        _host.command("location 52.4102 16.9302");
        assertTrue(_host.until("Kwota brutto *", 10));
        _host.command("type 0 75");
        _host.command("click Dalej");
        _host.command("click Zapisz");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        _host.command("back");
        _host.command("back");
        // One document of that definition, with its log: execution point 3, status 2 LocationCompatible, 0 km.
        synced("select d.GrossValue || '|' || l.GeolocationExecutionPointId || '|' || l.GeolocationStatusId || '|' || (l.Distance / 1000) from dbo_Document d left join dbo_GeolocationLog l on l.EntityElementId = d.DocumentId and l.EntityId = 114 where d.DocumentDefinitionId = 164000",
                List.of("75.0|3|2|0"));
    }
    @Test
    public void withoutAFixWarningModeAsksAndLogsItAndLockModeRefuses() throws Exception {
        openCard();
        // Mode 4 at execution point 3: the GPS gives no fix within 10 s (parameter 11); the warning names the reason and asks; Tak.
        _host.command("answer Tak");
        _host.command("click Dokument wizyty");
        _host.command("wait 12");
        assertTrue(_host.until("Kwota brutto *", 10));
        assertEquals("Weryfikacja lokalizacji nie powiodła się. Przyczyna braku lokalizacji: Brak dokładnego odczytu.\n\nCzy kontynuować mimo to?", dialogText("Weryfikacja"));
        _host.command("type 0 40");
        _host.command("click Dalej");
        _host.command("click Zapisz");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        // Mode 5: no fix either; the information dialog refuses the document; OK.
        _host.command("answer OK");
        _host.command("click Dokument kontrolny");
        _host.command("wait 12");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        assertEquals("Weryfikacja lokalizacji nie powiodła się. Przyczyna braku lokalizacji: Brak dokładnego odczytu\n\nRealizacja zadania nie jest możliwa.", dialogText("Realizacja"));
        assertTrue(!_host.until("Kwota brutto *", 3));
        _host.command("back");
        _host.command("back");
        // The document of 40 with its log: status 10 FewAccurateReadingLocation, no position.
        synced("select d.GrossValue || '|' || l.GeolocationStatusId || '|' || ifnull(l.Latitude, '-') from dbo_Document d join dbo_GeolocationLog l on l.EntityElementId = d.DocumentId and l.EntityId = 114 where d.DocumentDefinitionId = 160970",
                List.of("40.0|10|-"));
    }
    @Test
    public void calendarDrawsTheDaysVisitsAndTasksWithTheirIconsAndLogsNoError() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Kalendarz");
        assertTrue(_host.until("Plan dnia", 10));
        // The day view draws today's seeded visits, the month view the month's tasks, each with its big icon.
        _host.command("tap SegmentedButton 1");
        _host.command("tap SegmentedButton 3");
        _host.command("back");
        _host.command("back");
        // An error is kept in the app's frm_ErrorLog until a sync sends it (ErrorLogRepository, CrashReportSender).
        try (Connection app = Host.appDatabase()) {
            assertEquals(List.of("0"), rows(app, "select count(*) from frm_ErrorLog where Message like '%ikonki%'"));
        }
    }
}
