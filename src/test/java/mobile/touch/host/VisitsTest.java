package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Visits, tasks, calendar, planner and car events, from the dashboard's 'Wizyty' button.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitsTest extends AreaTest {
    private static final String Home = "select c.Latitude || '|' || c.Longitude from dbo_Coordinates c join dbo_PartyAddress pa on pa.AddressId = c.CoordinatesId and pa.EntityId = 48 where pa.PartyId = 1";
    private static final String Overlap = "Wprowadzenie aktywności w wybranych godzinach nie jest możliwe, gdyż spowoduje sytuacje, w której pewne aktywności będą na siebie nachodzić.";

    /** Rows of a query on the app's database, each row's columns joined by '|'. */
    private static List<String> app(String sql) throws Exception {
        try (Connection connection = Host.appDatabase()) {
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

    // Finishing recalculates the user's targets, so the execution shows its summary before it closes.
    private void closeTheSummary() throws Exception {
        assertTrue(_host.until("Podsumowanie wizyty", 10));
        _host.command("click Zamknij");
        assertTrue(_host.until("Realizuj wizytę", 10));
    }

    /** On the area's window: the visit chosen in the 'Wizyta' list, then 'Realizuj wizytę'. */
    private void startVisit(String visit) throws Exception {
        chooseVisit(visit);
        _host.command("click Realizuj wizytę");
    }

    /** From the area's window: 'Mój dom', 'Zapisz lokalizację domu', Tak, then the GPS reports the fix (if any). */
    private void saveHome(String fix) throws Exception {
        _host.command("click Mój dom");
        assertTrue(_host.until("Zapisz lokalizację domu", 10));
        _host.command("click Zapisz lokalizację domu");
        _host.command("click Tak");
        if (fix != null) {
            _host.command("location " + fix);
        }
    }

    @Test
    public void g1PlansVisitsAndRefusesAnOverlappingOne() throws Exception {
        _host.command("click Wizyty");
        planVisit("Hurtownia Zefir", 2031);
        planVisit("Kiosk Pod Kasztanem", 2031);
        assertTrue(_host.until(Overlap, 10));
        _host.command("click OK");
        _host.command("click Data i czas");
        setYear(2032);
        _host.command("click Zapisz");
        assertTrue(_host.until("Nowa wizyta", 10));

        String visits = "select CustomerPartyRoleId || '|' || substr(DatePlannedStart, 1, 4) from dbo_Communication where substr(DatePlannedStart, 1, 4) in ('2031', '2032') and CustomerPartyRoleId between 160000 and 169999 order by DatePlannedStart";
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
        // With no visit chosen 'Realizuj wizytę' does nothing.
        _host.command("click Realizuj wizytę");
        assertEquals(160000, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("click Nowa wizyta");
        assertTrue(_host.until("Apteka Centralna", 10));
        _host.command("click Apteka Centralna");
        _host.command("click Data i czas");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        startVisit("Apteka Centralna " + LocalDate.now());
        assertTrue(_host.until("1. Rozmowa z klientem", 10));
        _host.command("click Następny krok");
        assertTrue(_host.until("2. Przegląd półki", 10));
        _host.command("click Poprzedni krok");
        assertTrue(_host.until("1. Rozmowa z klientem", 10));
        _host.command("click Następny krok");
        _host.command("click Zakończ wizytę");
        closeTheSummary();
        planVisit("Apteka Centralna", 2030);
        startVisit("Apteka Centralna " + LocalDate.now().withYear(2030));
        // 'Odrzuć wizytę' asks for the visit's reason: without one its Zapisz keeps the visit in progress and says why; with one it rejects the visit and keeps the reason.
        _host.command("click Odrzuć wizytę");
        assertTrue(_host.until("Odrzucenie wizyty", 10));
        _host.command("click Zapisz");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 30));
        assertEquals(List.of("160002"), app("select CommunicationStatusId from dbo_Communication where CustomerPartyRoleId = 160003 and DatePlannedStart like '2030%'"));
        _host.command("pick Powód odrzucenia wizyty *");
        _host.command("click Brak czasu");
        _host.command("click Zapisz");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // The configured operations: SQL after Communication.persist (Content), JavaScript after finishAndBlock (Outcome).
        String visits = "select CommunicationStatusId || '|' || (select count(1) from dbo_CommunicationStep s where s.CommunicationId = c.CommunicationId) || '|' || Content || '|' || ifnull(Outcome, '') || '|' || ifnull((select l.CommunicationLackReasonId from dbo_CommunicationLack l where l.CommunicationId = c.CommunicationId), '') from dbo_Communication c where CustomerPartyRoleId = 160003 order by DatePlannedStart";
        List<String> expected = List.of("160003|2|Zaplanował: Jan Nowak|Zakończona, kroków: 2|", "160005|2|Zaplanował: Jan Nowak||163001");
        assertEquals(expected, app(visits));
        assertEquals(List.of("4"), app("select count(1) from dbo_UserActivityTimeLog where EntityId = 144 and CommunicationId = (select min(CommunicationId) from dbo_Communication where CustomerPartyRoleId = 160003)"));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, visits));
        }
        // Loading each execution set again the keys it was found by, and no error was logged.
        java.io.File errors = new java.io.File(_host.top().getFilesDir(), "crash_report.txt");
        assertTrue(!errors.exists() || !org.apache.commons.io.FileUtils.readFileToString(errors, "UTF-8").matches("(?s).*(setCommunication|Nie znaleziono encji komunikacji).*"));
    }

    @Test
    public void g6LogsCarEventsAndRefusesAnOdometerBelowThePreviousOne() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Zdarzenie samochodowe");
        _host.command("tap ComboBox 0");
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
        _host.command("tap ComboBox 0");
        _host.command("click Wymiana auta");
        _host.command("type 0 500");
        _host.command("click Zapisz");
        assertTrue(_host.until("Realizuj wizytę", 10));

        String events = "select CarEventTypeId || '|' || Odometer from dbo_CarEvent where CarEventId >= 165000 and CarEventTypeId in (160001, 160002) order by CarEventId";
        assertEquals(List.of("160001|12500", "160002|500"), app(events));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(List.of("160001|12500", "160002|500"), rows(server, events));
        }
    }

    @Test
    public void g3CopiesATaskWithItsDayInTheCalendar() throws Exception {
        LocalDate day = LocalDate.now().withDayOfMonth(10);
        _host.command("click Wizyty");
        _host.command("click Kalendarz");
        assertTrue(_host.until("Plan dnia", 10));
        _host.command("tap SegmentedButton 3");
        tapDay(day);
        _host.command("click Kopiuj");
        tapDay(day.plusDays(1));
        _host.command("click Wklej tutaj");
        _host.command("wait 2");
        String tasks = "select Title || '|' || DatePlannedStart || '|' || DatePlannedEnd || '|' || CustomerPartyRoleId || '|' || TaskStatusId from dbo_Task where TaskDefinitionId = 161010 order by DatePlannedStart";
        List<String> expected = List.of("Sprawdzić gazetki|" + day + " 14:00:00.000|" + day + " 15:00:00.000|160001|160011",
                "Sprawdzić gazetki|" + day.plusDays(1) + " 14:00:00.000|" + day.plusDays(1) + " 15:00:00.000|160001|160011");
        assertEquals(expected, app(tasks));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, tasks));
        }
    }

    @Test
    public void g3CreatesTasksRefusesOneWithoutPriorityAndRejectsOne() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Nowe zadanie");
        assertTrue(_host.until("Termin zadania", 30));
        _host.command("tap ComboBox 0");
        _host.command("click Hurtownia Zefir");
        _host.command("tap ComboBox 1");
        _host.command("click Ewa Zielińska");
        _host.command("tap ComboBox 2");
        _host.command("click Pilny");
        _host.command("type 0 Sprawdzić ekspozycję");
        _host.command("click Zapisz");
        _host.command("click Nowe zadanie");
        _host.command("tap ComboBox 0");
        _host.command("click Apteka Centralna");
        _host.command("type 0 Zamówić ulotki");
        _host.command("tap ComboBox 2");
        _host.command("click Nieokreślony");
        _host.command("click Zapisz");
        _host.command("click Formularz zawiera błędy (1)");
        assertTrue(_host.until("Priorytet zadania jest wymagany.", 10));
        _host.command("tap ComboBox 2");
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

    @Test
    public void g3GeneratesATaskFromASurveyAnswerAndSavesItWithTheSurvey() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Kiosk Pod Kasztanem 2038-06-07");
        _host.command("click Karta wizyty");
        _host.command("click Ankieta ekspozycji");
        assertTrue(_host.until("Brak towaru na półce *", 10));
        _host.command("tap TriStateButton 0");
        _host.command("tap ImageButton -1");
        _host.command("click Zapisz i zablokuj");
        // The answer meets trigger 161000: its task waits in the list window (1018) for acceptance.
        assertTrue(_host.until("Zadanie wymaga akceptacji", 10));
        _host.command("click Uzupełnić towar");
        assertTrue(_host.until("Priorytet", 10));
        _host.command("click Zapisz");
        assertTrue(_host.until("Zatwierdź zadania", 10));
        _host.command("click Zatwierdź zadania");
        assertTrue(_host.until("Rozpocznij wizytę", 10));

        String tasks = "select t.Title || '|' || t.CustomerPartyRoleId || '|' || t.OwnerPartyRoleId || '|' || t.TaskPriorityId || '|' || s.SurveyDefinitionId from dbo_Task t join dbo_Survey s on s.SurveyId = t.SourceEntityElementId where t.ActivityTriggerDefinitionId = 161000";
        List<String> expected = List.of("Uzupełnić towar|160001|1|2|161000");
        assertEquals(expected, app(tasks));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, tasks));
        }
    }

    @Test
    public void p1TakesAFixOnlyAsAccurateAsRequiredAndTimesOutWithoutOne() throws Exception {
        _host.command("click Wizyty");
        // Parameter 12: a fix must be accurate to 100 m; the one of 500 m is passed over, the next is taken.
        saveHome("50.0614 19.9372 500");
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        _host.command("location 50.0647 19.9450 20");
        assertEquals("Zapisano nową lokalizację domu", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("50.0647|19.945"), app(Home));
        _host.command("back");
        // Parameter 11: no fix within 10 s.
        saveHome(null);
        _host.command("wait 11");
        assertEquals("Brak możliwości odczytu aktualnej lokalizacji.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("50.0647|19.945"), app(Home));
    }

    @Test
    public void p2SavesTheHomeLocationAndChecksTheDayBeginAndEndAgainstIt() throws Exception {
        _host.command("click Wizyty");
        saveHome("52.4064 16.9252 12");
        assertTrue(_host.until("Zapisz lokalizację domu", 10));
        _host.command("back");
        int odometer = Integer.parseInt(app("select ifnull(max(Odometer), 0) from (select Odometer from dbo_CarEvent where Odometer is not null order by CreateDate desc limit 1)").get(0)) + 100;
        // The day begin is checked before its panel opens (mode 4, a warning on a mismatch): 86 m from home is correct.
        _host.command("click Początek dnia");
        _host.command("location 52.4070 16.9260");
        assertTrue(_host.until("Komentarz", 10));
        _host.command("type 0 " + odometer);
        _host.command("click Zapisz");
        assertTrue(_host.until("Koniec dnia", 10));
        // The day end is checked in the background (mode 3): its panel opens at once; Warsaw is 279 km from home.
        _host.command("click Koniec dnia");
        assertTrue(_host.until("Komentarz", 10));
        _host.command("location 52.2297 21.0122");
        _host.command("type 0 " + (odometer + 100));
        _host.command("click Zapisz");
        assertTrue(_host.until("Koniec dnia", 10));

        // Status 2 LocationCompatible, 1 LocationIncompatible; the distance in km.
        String checks = "select ce.CarEventTypeId || '|' || l.GeolocationStatusId || '|' || (l.Distance / 1000) from dbo_GeolocationLog l join dbo_CarEvent ce on ce.CarEventId = l.EntityElementId and l.EntityId = 326 where ce.CarEventTypeId in (160003, 160004) order by l.GeolocationLogId";
        List<String> expected = List.of("160003|2|0", "160004|1|279");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // Read after the sync: until then another reader of the database file does not see these rows yet.
        assertEquals(expected, app(checks));
        assertEquals(List.of("52.4064|16.9252"), app(Home));
        try (Connection server = server()) {
            assertEquals(expected, rows(server, checks));
            assertEquals(List.of("52.4064|16.9252"), rows(server, Home));
        }
    }

    /** The visit's card ('Karta wizyty' on the visit chosen), 'Rozpocznij wizytę', then the GPS reports the fix. */
    private void startFromCard(String visit, String fix) throws Exception {
        chooseVisit(visit);
        _host.command("click Karta wizyty");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        _host.command("click Rozpocznij wizytę");
        _host.command("location " + fix);
    }

    @Test
    public void p2ChecksTheFixAtVisitStartAgainstTheCustomersCoordinate() throws Exception {
        _host.command("click Wizyty");
        planVisit("Kiosk Pod Kasztanem", 2035);
        planVisit("Kiosk Pod Kasztanem", 2036);
        // Mode 4: about 26 m from the kiosk is correct, the execution wizard opens at once.
        startFromCard("Kiosk Pod Kasztanem " + LocalDate.now().withYear(2035), "52.4102 16.9302");
        assertTrue(_host.until("1. Rozmowa z klientem", 10));
        _host.command("click Odrzuć wizytę");
        assertTrue(_host.until("Odrzucenie wizyty", 10));
        _host.command("pick Powód odrzucenia wizyty *");
        _host.command("click Klient nieobecny");
        _host.command("click Zapisz");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        _host.command("back");
        // Warsaw, about 280 km away: the warning (a modal dialog with its own message loop) asks whether to go on; Tak.
        _host.command("answer Tak");
        startFromCard("Kiosk Pod Kasztanem " + LocalDate.now().withYear(2036), "52.2297 21.0122");
        assertTrue(_host.until("1. Rozmowa z klientem", 10));
        _host.command("click Odrzuć wizytę");
        assertTrue(_host.until("Odrzucenie wizyty", 10));
        _host.command("pick Powód odrzucenia wizyty *");
        _host.command("click Klient nieobecny");
        _host.command("click Zapisz");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // Status 2 LocationCompatible, 1 LocationIncompatible; the distance in km.
        String checks = "select substr(c.DatePlannedStart, 1, 4) || '|' || l.GeolocationStatusId || '|' || (l.Distance / 1000) from dbo_GeolocationLog l join dbo_Communication c on c.CommunicationId = l.EntityElementId and l.EntityId = 142 where c.CustomerPartyRoleId = 160001 order by c.DatePlannedStart";
        List<String> expected = List.of("2035|2|0", "2036|1|279");
        assertEquals(expected, app(checks));
        try (Connection server = server()) {
            assertEquals(expected, rows(server, checks));
        }
        // The card's start loads the execution by its visit (setCommunication) and logs no error.
        java.io.File errors = new java.io.File(_host.top().getFilesDir(), "crash_report.txt");
        assertTrue(!errors.exists() || !org.apache.commons.io.FileUtils.readFileToString(errors, "UTF-8").contains("setCommunication"));
    }

    @Test
    public void p2LockModeRefusesTheVisitStartFarFromTheCustomer() throws Exception {
        _host.command("click Wizyty");
        // Mode 5: Warsaw, about 280 km from the kiosk; the information dialog (a modal loop) says the start is refused; OK.
        _host.command("answer OK");
        startFromCard("Kiosk Pod Kasztanem 2037-05-04", "52.2297 21.0122");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        android.app.Dialog dialog = lastDialog();
        String message = refusal(dialog);
        assertEquals("Rozpoczynasz zadanie w lokalizacji innej niż lokalizacja klienta. Jesteś o 280km od prawidłowej lokalizacji.\n\nRealizacja zadania nie jest możliwa.", message);
        assertTrue(!dialog.isShowing() && !_host.until("1. Rozmowa z klientem", 3));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // The start refused: the visit stays planned and the refusal writes no GeolocationLog row.
        String visit = "select c.CommunicationStatusId || '|' || (select count(*) from dbo_GeolocationLog l where l.EntityId = 142 and l.EntityElementId = c.CommunicationId) from dbo_Communication c where c.CommunicationId = 160900";
        assertEquals(List.of("160001|0"), app(visit));
        try (Connection server = server()) {
            assertEquals(List.of("160001|0"), rows(server, visit));
        }
    }

    @Test
    public void p2ChecksTheFixWhenASurveyIsCreatedOnTheVisitCard() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Kiosk Pod Kasztanem 2038-06-07");
        _host.command("click Karta wizyty");
        assertTrue(_host.until("Ankieta wizyty", 10));
        // Mode 4 at execution point 2: Warsaw, about 280 km from the kiosk; the warning asks whether to go on; Tak.
        _host.command("answer Tak");
        _host.command("click Ankieta wizyty");
        _host.command("location 52.2297 21.0122");
        assertTrue(_host.until("Uwagi z wizyty", 10));
        _host.command("type 0 Witryna do odnowienia");
        _host.command("tap ImageButton -1");
        _host.command("click Zapisz i zablokuj");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // The log is written with the survey (entity 162): execution point 2, status 1 LocationIncompatible, 279 km.
        String checks = "select l.GeolocationExecutionPointId || '|' || l.GeolocationStatusId || '|' || (l.Distance / 1000) from dbo_GeolocationLog l join dbo_Survey s on s.SurveyId = l.EntityElementId and l.EntityId = 162 where s.CommunicationId = 160950";
        assertEquals(List.of("2|1|279"), app(checks));
        try (Connection server = server()) {
            assertEquals(List.of("2|1|279"), rows(server, checks));
        }
    }

    @Test
    public void p2ChecksTheFixWhenADocumentIsCreatedOnTheVisitCard() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Kiosk Pod Kasztanem 2038-06-07");
        _host.command("click Karta wizyty");
        assertTrue(_host.until("Dokument wizyty", 10));
        // Mode 4 at execution point 3: about 26 m from the kiosk is correct, the wizard opens at once.
        _host.command("click Dokument wizyty");
        _host.command("location 52.4102 16.9302");
        assertTrue(_host.until("Kwota brutto *", 10));
        _host.command("type 0 120");
        _host.command("click Dalej");
        _host.command("click Zapisz");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // The log is written with the document (entity 114): execution point 3, status 2 LocationCompatible, 0 km.
        String checks = "select d.GrossValue || '|' || l.GeolocationExecutionPointId || '|' || l.GeolocationStatusId || '|' || (l.Distance / 1000) from dbo_GeolocationLog l join dbo_Document d on d.DocumentId = l.EntityElementId and l.EntityId = 114 where d.CommunicationId = 160950";
        assertEquals(List.of("120.0|3|2|0"), app(checks));
        try (Connection server = server()) {
            assertEquals(List.of("120.0|3|2|0"), rows(server, checks));
        }
    }

    /** The views of that class in the window shown. */
    private List<android.view.View> shown(Class<?> type) {
        return shown(_host.top().getWindow().getDecorView(), type);
    }

    /** The views of that class under that view. */
    private static List<android.view.View> shown(android.view.View root, Class<?> type) {
        List<android.view.View> result = new ArrayList<>();
        List<android.view.View> open = new ArrayList<>(List.of(root));
        while (!open.isEmpty()) {
            android.view.View view = open.remove(0);
            if (type.isInstance(view)) {
                result.add(view);
            }
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    open.add(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }
        return result;
    }

    /** In the calendar's month view: a finger's tap on that day's cell. */
    private void tapDay(LocalDate day) throws Exception {
        android.view.View month = shown(Class.forName("zallatia.controls.calendar.views.displayviews.month.Month", false, getClass().getClassLoader())).get(0);
        zallatia.common.Date start = org.robolectric.util.ReflectionHelpers.getField(month, "_startDate");
        int weeks = org.robolectric.util.ReflectionHelpers.getField(month, "_weeksCount");
        int index = (int) java.time.temporal.ChronoUnit.DAYS.between(LocalDate.of(start.getYear(), start.getMonth(), start.getDate()), day);
        int[] place = new int[2];
        month.getLocationInWindow(place);
        _host.command("tap " + (int) (place[0] + (index % 7 + 0.5f) * month.getWidth() / 7) + " " + (int) (place[1] + (index / 7 + 0.5f) * month.getHeight() / weeks));
    }

    @Test
    public void g4CopiesAndMovesADayInTheMonthViewAndRefusesAnOverlappingCopy() throws Exception {
        LocalDate source = LocalDate.now().withDayOfMonth(LocalDate.now().getDayOfMonth() > 14 ? 5 : 20);
        _host.command("click Wizyty");
        _host.command("click Nowa wizyta");
        assertTrue(_host.until("Kiosk Pod Kasztanem", 10));
        _host.command("click Kiosk Pod Kasztanem");
        _host.command("click Data i czas");
        // From 10 to 11 in the morning of that day, whatever the hour now: a visit planned now ends past midnight from
        // 23:30 on (in the next month on a month's last day), and an end typed before its start would end at the start,
        // overlapping nothing. The tests' pickers show the month (from 0) and the half of the day (0 the morning) as numbers.
        _host.command("type 1 " + source.getDayOfMonth());
        _host.command("type 3 10");
        _host.command("type 5 0");
        _host.command("click do");
        _host.command("type 0 " + (source.getMonthValue() - 1));
        _host.command("type 1 " + source.getDayOfMonth());
        _host.command("type 2 " + source.getYear());
        _host.command("type 3 11");
        _host.command("type 5 0");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        _host.command("click Kalendarz");
        assertTrue(_host.until("Plan dnia", 10));
        _host.command("tap SegmentedButton 3");
        String days = "select substr(DatePlannedStart, 1, 10) from dbo_Communication where CustomerPartyRoleId = 160001 and substr(DatePlannedStart, 1, 10) between '" + source + "' and '" + source.plusDays(2) + "' order by DatePlannedStart";
        // Kopiuj on the visit's day, Wklej tutaj on the next: CalendarEventsManager.copyDay.
        tapDay(source);
        _host.command("click Kopiuj");
        tapDay(source.plusDays(1));
        _host.command("click Wklej tutaj");
        _host.command("wait 2");
        assertEquals(List.of(source.toString(), source.plusDays(1).toString()), app(days));
        // A second copy onto that day would overlap the copy: canCopyDay refuses, no paste is offered.
        tapDay(source);
        _host.command("click Kopiuj");
        tapDay(source.plusDays(1));
        _host.command("click Wklej tutaj");
        // Wytnij on the copy's day, Wklej tutaj a day later: CalendarEventsManager.moveDay.
        tapDay(source);
        tapDay(source.plusDays(1));
        _host.command("click Wytnij");
        tapDay(source.plusDays(2));
        _host.command("click Wklej tutaj");
        _host.command("wait 2");
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        List<String> expected = List.of(source.toString(), source.plusDays(2).toString());
        assertEquals(expected, app(days));
        try (Connection server = server()) {
            assertEquals(expected, rows(server, days));
        }
    }

    @Test
    public void g4ListsTheUsersVisitsForToday() throws Exception {
        // Today, hours away from the visits other tests plan now (the hour field of the 12-hour clock).
        String hour = java.time.LocalTime.now().getHour() % 12 < 6 ? "10" : "1";
        _host.command("click Wizyty");
        _host.command("click Nowa wizyta");
        assertTrue(_host.until("Hurtownia Zefir", 10));
        _host.command("click Hurtownia Zefir");
        _host.command("click Data i czas");
        _host.command("type 3 " + hour);
        _host.command("click do");
        _host.command("type 3 " + hour);
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        _host.command("click Dzisiaj");
        assertTrue(_host.until("Aktywności na dziś", 10));
        List<String> rows = new ArrayList<>();
        for (android.view.View list : shown(zallatia.controls.multirowlist.MultiRowList.class)) {
            for (zallatia.data.DataRow row : ((zallatia.controls.multirowlist.MultiRowList) list).getDataSource().getItems().getData().getRows()) {
                rows.add(row.getValueAsString("Title") + "|" + row.getValueAsString("SectionTitle"));
            }
        }
        assertTrue(rows.toString(), rows.contains("Hurtownia Zefir|Wizyta handlowa"));
        assertEquals(app("select pr.Name || '|' || cd.Name from dbo_Communication c join dbo_PartyRole pr on pr.PartyRoleId = c.CustomerPartyRoleId join dbo_CommunicationDefinition cd on cd.CommunicationDefinitionId = c.CommunicationDefinitionId where c.OwnerPartyRoleId = 1 and date(c.DatePlannedStart) = date('now', 'localtime') order by c.DatePlannedStart"), rows);
    }

    /** The calendar's rows shown: Header|TaskDate. */
    private List<String> calendarRows() {
        zallatia.controls.calendar.views.CalendarView calendar = (zallatia.controls.calendar.views.CalendarView) shown(zallatia.controls.calendar.views.CalendarView.class).get(0);
        List<String> rows = new ArrayList<>();
        for (zallatia.data.DataRow row : calendar.getDataSource().getItems().getData().getRows()) {
            rows.add(row.getValueAsString("Header") + "|" + row.getValueAsString("TaskDate"));
        }
        return rows;
    }

    @Test
    public void g4ListsTheUsersActivitiesAndOpensADocumentOrAVisitFromThem() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Moje aktywności");
        // The list's quick search finds the rows among the activities other areas give the user.
        _host.command("type 0 WZ/16/0001");
        assertTrue(_host.until("Dokument WZ/16/0001", 10));
        // A document row: the list's extension marks it (UIIsNotUserTypeId), which opens the document window.
        _host.command("click Dokument WZ/16/0001");
        assertTrue(_host.until("Dokument z moich aktywności", 10));
        assertTrue(!_host.until("Rozpocznij wizytę", 1));
        _host.command("back");
        _host.command("type 0 Kiosk Pod Kasztanem 2038");
        assertTrue(_host.until("Kiosk Pod Kasztanem 2038-06-07", 10));
        // A visit row loads that visit and opens its card.
        _host.command("click Kiosk Pod Kasztanem 2038-06-07");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        assertTrue(!_host.until("Dokument z moich aktywności", 1));
    }

    @Test
    public void g4ShowsAnotherEmployeesCalendarChosenFromTheEmployeeList() throws Exception {
        _host.command("click Wizyty");
        // The visit choice lists the user's own visits; Ewa Zielińska's shows in her calendar only.
        _host.command("click Wizyta");
        assertTrue(_host.until("Wizyta", 10));
        assertTrue(!_host.until("Hurtownia Zefir 2033-03-10", 0));
        _host.command("back");
        _host.command("click Kalendarz");
        assertTrue(_host.until("Plan dnia", 10));
        assertTrue(_host.until("Kalendarz", 10));
        _host.command("click Menu");
        _host.command("click Przełącz pracownika");
        assertTrue(_host.until("Pracownicy", 10));
        _host.command("click Ewa Zielińska");
        assertTrue(_host.until("Ewa Zielińska", 10));
        assertTrue(_host.until("Plan dnia", 10));
        assertEquals(List.of("Hurtownia Zefir|2033-03-10"), calendarRows());
    }

    @Test
    public void g4ShowsTheUsersVisitsInTheCalendarsList() throws Exception {
        _host.command("click Wizyty");
        planVisit("Kiosk Pod Kasztanem", 2034);
        _host.command("click Kalendarz");
        assertTrue(_host.until("Plan dnia", 10));
        List<String> rows = calendarRows();
        assertTrue(rows.toString(), rows.contains("Kiosk Pod Kasztanem|2034-" + LocalDate.now().toString().substring(5)));
        // The day view draws the day's visits with their icons.
        _host.command("tap SegmentedButton 1");
        assertEquals(1, shown(zallatia.controls.calendar.views.displayviews.day.DayView.class).size());
    }

    @Test
    public void p2LockModeRefusesASurveyFarFromTheCustomer() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Kiosk Pod Kasztanem 2038-06-07");
        _host.command("click Karta wizyty");
        assertTrue(_host.until("Ankieta kontrolna", 10));
        // Mode 5 at execution point 2: Warsaw, about 280 km from the kiosk; the information dialog says the survey is refused; OK.
        _host.command("answer OK");
        _host.command("click Ankieta kontrolna");
        _host.command("location 52.2297 21.0122");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
        android.app.Dialog dialog = lastDialog();
        String message = refusal(dialog);
        assertTrue(message, message.endsWith("Jesteś o 280km od prawidłowej lokalizacji.\n\nRealizacja zadania nie jest możliwa."));
        assertTrue(!dialog.isShowing() && !_host.until("Uwagi z wizyty", 3));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // No survey of that definition is saved and no log is written.
        String surveys = "select count(*) from dbo_Survey s where s.SurveyDefinitionId = 168000";
        assertEquals(List.of("0"), app(surveys));
        try (Connection server = server()) {
            assertEquals(List.of("0"), rows(server, surveys));
        }
    }

    @Test
    public void g3CopiesASingleTaskInTheDayView() throws Exception {
        LocalDate day = LocalDate.now().withDayOfMonth(LocalDate.now().getDayOfMonth() == 25 ? 26 : 25);
        _host.command("click Wizyty");
        _host.command("click Kalendarz");
        assertTrue(_host.until("Plan dnia", 10));
        _host.command("tap SegmentedButton 3");
        tapDay(day);
        _host.command("tap SegmentedButton 1");
        // A long press on the task at 09:00, Kopiuj; a long press just above the 12:00 line (11:59), Wklej aktywność:
        // Task.makeCopy puts the copy at the pressed minute.
        pressHour(9.25f);
        _host.command("click Kopiuj");
        pressHour(12);
        _host.command("click Wklej aktywność");
        _host.command("wait 1");
        // At 11:29 the copy would overlap the one at 11:59: no paste is offered; Anuluj.
        pressHour(11.5f);
        assertTrue(_host.until("Nowa aktywność", 30) && !_host.until("Wklej aktywność", 1));
        _host.command("click Anuluj");
        // The copy keeps the task's all-day flags (AllDay, ActivityAllDay, PlannedAllDay, ResolvedAllDay: 0).
        String tasks = "select Title || '|' || DatePlannedStart || '|' || DatePlannedEnd || '|' || CustomerPartyRoleId || '|' || TaskStatusId || '|' || ifnull(AllDay || ActivityAllDay || PlannedAllDay || ResolvedAllDay, 'null') from dbo_Task where TaskDefinitionId = 168100 order by DatePlannedStart";
        List<String> expected = List.of("Ustawić regał|" + day + " 09:00:00.000|" + day + " 10:00:00.000|160002|160011|0000",
                "Ustawić regał|" + day + " 11:59:00.000|" + day + " 12:59:00.000|160002|160011|0000");
        assertEquals(expected, app(tasks));
        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, tasks));
        }
    }

    private static android.app.Dialog lastDialog() {
        List<android.app.Dialog> dialogs = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    /** The Lock mode's refusal that the dialog showed ("… Realizacja zadania nie jest możliwa."). */
    private String refusal(android.app.Dialog dialog) {
        return String.valueOf(((android.widget.TextView) shown(dialog.getWindow().getDecorView(), android.widget.TextView.class).stream()
                .filter(view -> ((android.widget.TextView) view).getText().toString().contains("Realizacja")).findFirst().get()).getText());
    }

    /** In the calendar's day view: a finger held (the launcher's long press) at that hour, once the day is scrolled to show it. */
    private void pressHour(float hour) throws Exception {
        Class<?> type = Class.forName("zallatia.controls.calendar.views.displayviews.day.Day", false, getClass().getClassLoader());
        android.view.View day = shown(type).get(0);
        android.view.View frame = (android.view.View) day.getParent();
        float height = org.robolectric.util.ReflectionHelpers.getStaticField(type, "HourHeight");
        int[] place = new int[2];
        int[] shownFrom = new int[2];
        frame.getLocationInWindow(shownFrom);
        for (int i = 0; i < 5; i++) {
            day.getLocationInWindow(place);
            float y = place[1] + height / 2 + hour * height - height / 40;
            if (y >= shownFrom[1] + height / 2 && y <= shownFrom[1] + frame.getHeight() - height / 2) {
                _host.command("press " + (place[0] + day.getWidth() / 2) + " " + Math.round(y));
                return;
            }
            int from = shownFrom[1] + frame.getHeight() / 2;
            int to = Math.round(from - Math.signum(y - from) * height);
            // The finger rests at the end of the stroke, so that the day scrolls by the stroke and does not fling on.
            _host.command("swipe 640," + from + " 640," + (from + to) / 2 + (" 640," + to).repeat(8));
            _host.command("wait 1");
        }
        throw new AssertionError("the hour " + hour + " does not come into the day view");
    }

    @Test
    public void g2FillsTheSurveyAndTheDocumentThatStepElementsLink() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Hurtownia Zefir 2039-03-02");
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("1. Ankieta i wpłata", 10));
        _host.command("click Ankieta z wizyty");
        assertTrue(_host.until("Uwagi z hurtowni", 10));
        _host.command("type 0 Brak towaru na półce");
        _host.command("tap ImageButton -1");
        _host.command("click Zapisz i zablokuj");
        assertTrue(_host.until("1. Ankieta i wpłata", 10));
        // The document element: a deposit without its amount is refused, then saved (and realized) with 50.
        _host.command("click Wpłata z wizyty");
        assertTrue(_host.until("Kwota brutto *", 10));
        _host.command("click Dalej");
        assertTrue(_host.until("Formularz zawiera błędy (1)", 10));
        _host.command("type 0 50");
        _host.command("click Dalej");
        _host.command("click Zapisz");
        assertTrue(_host.until("1. Ankieta i wpłata", 10));
        _host.command("click Zakończ wizytę");
        closeTheSummary();

        // Each belongs to the visit; its task execution marks the step's element (survey 166000, document 160970) done.
        String done = "select c.CommunicationStatusId || '|' || s.ClientPartyRoleId || '|' || s.SurveyDefinitionId || '|' || t.EntityElementId from dbo_Survey s join dbo_Communication c on c.CommunicationId = s.CommunicationId join dbo_CommunicationTaskExecution x on x.EntityId = 162 and x.EntityElementId = s.SurveyId join dbo_CommunicationTask t on t.CommunicationTaskId = x.CommunicationTaskId where s.CommunicationId = 166000"
                + " union all select d.GrossValue || '|' || d.StatusId || '|' || d.DocumentDefinitionId || '|' || t.EntityElementId from dbo_Document d join dbo_CommunicationTaskExecution x on x.EntityId = 114 and x.EntityElementId = d.DocumentId join dbo_CommunicationTask t on t.CommunicationTaskId = x.CommunicationTaskId where d.CommunicationId = 166000";
        List<String> expected = List.of("160003|160002|166000|166000", "50.0|166000|160970|160970");
        assertEquals(expected, app(done));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, done));
        }
    }
}
