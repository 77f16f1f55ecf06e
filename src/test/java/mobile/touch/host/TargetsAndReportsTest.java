/*
 * UI tests for the targets, incentives, alerts, reports and messages windows. Each test drives the
 * running app through _host commands (click, tap, type, back) and waits for on-screen text with
 * _host.until. It then checks rows in the app's local database through app(). After synchronize()
 * it checks the server's store through store(). Rows that one test saves or syncs stay in the
 * shared database for the tests after it, so the later tests build on the earlier ones' results.
 */
package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.sql.Connection;
import java.sql.ResultSet;

import zallatia.data.sqlclient.DataBaseManager;

/**
 * Targets, incentives, alerts, reports and messages, from the dashboard's "Cele i raporty" button, on
 * the rows of stubs/server/seed/21-targets.sql. The jobs run in the order of their names (they share one database).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TargetsAndReportsTest extends AreaTest {
    /** A number the app's database holds. */
    private static int app(String sql) throws Exception {
        // The scalar is cast to Number, so any numeric column type works, and intValue drops a
        // fraction: a stored 1.5 would read as 1.
        return ((Number) DataBaseManager.getInstance().getDbManager().getDbConnector().executeScalar(sql)).intValue();
    }

    /** A number the server's store holds. */
    private int store(String sql) throws Exception {
        // Both the connection and the result set close when the block ends, even when an assertion
        // or SQL error is thrown.
        try (Connection store = server(); ResultSet row = store.createStatement().executeQuery(sql)) {
            row.next();
            // Reads the first column of the first row only; by JDBC's rule getInt gives 0 for an
            // SQL NULL.
            return row.getInt(1);
        }
    }

    /**
     * Each button must appear within the wait before it is clicked, and the assertion's message
     * names the button that never showed.
     */
    private void open(String... buttons) throws Exception {
        _host.command("click Cele i raporty");
        for (String button : buttons) {
            assertTrue(button, _host.until(button, 20));
            _host.command("click " + button);
        }
    }

    private void synchronize() throws Exception {
        // Presses back until the top activity's intent carries containerId 34; an intent without
        // the extra reads as 0 and so keeps the loop going.
        while (_host.top().getIntent().getIntExtra("containerId", 0) != 34) {
            _host.command("back");
        }
        _host.command("click Synchronizacja");
        // Replication runs only after the Synchronizacja click from that window, so local changes
        // go up and server rows come down together.
        _host.replicate();
    }

    /** The keys of the app's numeric keyboard, in the order the views list them (+1, -1, +/-, ., 1 ... 9, 0). */
    private void key(String digits) throws Exception {
        for (char digit : digits.toCharArray()) {
            // Maps '1'..'9' to key indexes 4..12 and '0' to 13; for example '2' gives 3 + 50 - 48
            // = 5, the sixth key in the listed order.
            _host.command("tap TextKey " + (digit == '0' ? 13 : 3 + digit - '0'));
        }
    }

    /** In the targets window: a new visit to Market Orzeł now, with the visit's share of the sales target, saved. */
    private void planVisit(String salesTarget) throws Exception {
        _host.command("click Nowa wizyta");
        assertTrue(_host.until("Market Orzeł", 20));
        _host.command("click Market Orzeł");
        assertTrue(_host.until("Sprzedaż w miesiącu", 20));
        // Types the sales share into the form's first field.
        _host.command("type 0 " + salesTarget);
        _host.command("click Data i czas");
        _host.command("click Ustaw");
        _host.command("click Zapisz");
    }

    @Test
    public void a_aSavedVisitRecalculatesTargetsAndTheUserSplitsTheSalesTargetOverPlannedVisits() throws Exception {
        open("Cele");
        assertTrue(_host.until("Wizyty dziennie: 0 z 4", 20));
        planVisit("1500");
        assertTrue(_host.until("Wizyty dziennie: 1.5 z 4", 20));
        // Seeded visits use ids 210000 to 219999, so excluding that range finds the visit
        // planVisit just saved.
        int visit = app("select CommunicationId from dbo_Communication where CommunicationDefinitionId = 210001 and CustomerPartyRoleId = 210001 and CommunicationId not between 210000 and 219999");
        // The typed 1500 is stored as the visit's own target under template 210002.
        assertEquals(1500, app("select TargetValue from dbo_Target where EntityId = 142 and TargetTemplateId = 210002 and EntityElementId = " + visit));
        _host.command("click Na dziś");
        assertTrue(_host.until("Wizyty dziennie: 1 z 4", 20));

        _host.command("click Moje cele");
        _host.command("click Sprzedaż w miesiącu: 0.00 z 10,000.00");
        _host.command("click Rozdziel na wizyty");
        // 8500 is the 10,000 monthly target minus the 1500 already placed on the new visit.
        assertTrue(_host.until("8500", 20));
        // The second row (Delikatesy Sokół, 05.01.2027, under the new visit of today): a tap on its 'Cel wizyty' cell.
        _host.command("tap 1100 549");
        // 1500 + 9999 = 11499 planned, which is over 10,000, so the remaining value is shown as 0
        // rather than negative.
        key("9999");
        assertTrue("the left value stops at zero", _host.until("11499", 30) && _host.until("0", 30));
        // Tapping the cell again re-enters its value, so 2500 replaces 9999: 1500 + 2500 = 4000
        // planned and 10,000 - 4000 = 6000 left.
        _host.command("tap 1100 549");
        key("2500");
        assertTrue(_host.until("4000", 30) && _host.until("6000", 30));
        _host.command("back");
        // Leaving the window saves the split, and the row keeps the parent entity and element it
        // was split from.
        assertEquals(2500, app("select TargetValue from dbo_Target where EntityId = 142 and TargetTemplateId = 210002 and EntityElementId = 210004 and ParentEntityId = 2 and ParentEntityElementId = 1"));

        _host.command("click Ranking");
        assertTrue(_host.until("Jan Nowak", 20));
        assertTrue(_host.until("Ewa Lis", 30));
        synchronize();
        // After the upload the store holds both the split share and the visit's own target, and
        // the visit itself.
        assertEquals(2500, store("select TargetValue from dbo_Target where EntityId = 142 and EntityElementId = 210004"));
        assertEquals(1500, store("select TargetValue from dbo_Target where EntityId = 142 and EntityElementId = " + visit));
        assertEquals(1, store("select count(*) from dbo_Communication where CommunicationId = " + visit));
    }

    @Test
    public void b_aRecalculatedTargetRecalculatesIncentivesInDependencyOrderAndFlagsTheConfiguredCycle() throws Exception {
        try (Connection store = server()) {
            // The change date is set one hour after the store's current time; the rows then come
            // down with the next synchronize.
            store.createStatement().executeUpdate("insert into dbo_Communication (CommunicationId, CommunicationDefinitionId, CommunicationStatusId, CustomerPartyRoleId, OwnerPartyRoleId, DatePlannedStart, SrvChangeDate)"
                    + " values (210005, 210001, 210002, 210002, 1, '2026-12-03 09:00:00.000', strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour'))");
            // The activity row repeats the communication's id, definition and status for entity
            // 142, so the device lists it beside the visit.
            store.createStatement().executeUpdate("insert into dbo_ActivityVV (EntityElementId, EntityId, DefinitionId, DefinitionEntityId, CustomerPartyRoleId, StatusId, SrvChangeDate)"
                    + " values (210005, 142, 210001, 140, 210002, 210002, strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour'))");
        }
        // The new visit must be on the device before planning, since the daily visit count below
        // includes it.
        synchronize();
        open("Cele");
        planVisit("900");
        assertTrue(_host.until("Wizyty dziennie: 1.33 z 4", 20));
        _host.command("back");
        _host.command("click Premie");
        assertTrue(_host.until("Premia za wizyty: 133.00 PLN", 20));
        // Incentives are recalculated after the target, and the configured cycle is reported as an
        // error instead of a value.
        assertTrue(_host.until("Błąd wyliczenia", 30));
        assertTrue(_host.until("Błąd podczas wyliczania. Wykryto zapętlenia w definicji składników złożonych.", 30));

        _host.command("click Premia za wizyty: 133.00 PLN");
        assertTrue(_host.until("Wizyty dziennie: 1.33", 20));
        assertTrue(_host.until("Premia za wizyty: 133.00", 30));
        _host.command("click Ranking premii");
        assertTrue(_host.until("Pełny ranking", 20));
        assertTrue(_host.until("Marta Wójcik", 30));
        synchronize();
        // Value plus today's accomplished value, with a missing part counted as 0, times 100 and
        // rounded: 133.00 becomes 13300.
        assertEquals(13300, store("select round(100 * (ifnull(Value, 0) + ifnull(DailyAccomplishedValue, 0))) from dbo_Incentive where IncentiveId = 210001"));
        // The incentive caught in the cycle is uploaded with status 210011.
        assertEquals(210011, store("select StatusId from dbo_Incentive where IncentiveId = 210002"));
    }

    @Test
    public void c_aNewUrgentMessageRaisesAlertsAfterSyncAndTheUsersSettingsSwitchOneOff() throws Exception {
        try (Connection store = server()) {
            // An urgent message definition with a subject and text, and an hour-later change date
            // like the rows above.
            store.createStatement().executeUpdate("insert into dbo_Message (MessageId, CreateDate, CreatorPartyRoleId, MessageDefinitionId, MessageText, Subject, SrvChangeDate)"
                    + " values (210010, '2026-12-04 07:00:00.000', 1, 210001, 'Jutro kontrola stanów magazynowych.', 'Kontrola magazynu', strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour'))");
        }
        synchronize();
        assertTrue(_host.until("Nieprzeczytane pilne komunikaty", 20));
        // After the sync two alert definitions each hold a result for the new message, and the
        // third holds none.
        assertEquals(1, app("select count(*) from dbo_AlertResult where AlertDefinitionId = 210000 and EntityId = 418 and EntityElementId = 210010"));
        assertEquals(1, app("select count(*) from dbo_AlertResult where AlertDefinitionId = 210001 and EntityId = 418 and EntityElementId = 210010"));
        assertEquals(0, app("select count(*) from dbo_AlertResult where AlertDefinitionId = 210002"));

        _host.command("click Nieprzeczytane pilne komunikaty");
        assertTrue(_host.until("Kontrola magazynu", 20));
        // A one-unit wait is enough to confirm text that should not be on screen.
        assertFalse(_host.until("Nowy cennik", 1));
        _host.command("click Kontrola magazynu");
        assertTrue(_host.until("Jutro kontrola stanów magazynowych.", 20));
        _host.command("back");
        _host.command("back");
        assertTrue(_host.until("Pilne komunikaty", 20));
        // Reading the message clears the unread alert and its results, while the general
        // urgent-messages alert stays.
        assertFalse(_host.until("Nieprzeczytane pilne komunikaty", 1));
        assertEquals(0, app("select count(*) from dbo_AlertResult where AlertDefinitionId = 210001"));

        _host.command("back");
        // Clicking the setting switches that alert off for this user.
        open("Ustawienia alertów", "Pilne komunikaty");
        // With the alert switched off, no alert results remain on the device.
        assertEquals(0, app("select count(*) from dbo_AlertResult"));
        synchronize();
        assertFalse(_host.until("Alerty", 5));
        // The uploaded user setting keeps the first definition inactive and the second active.
        assertEquals(0, store("select IsActive from dbo_AspectDefinitionUserConfiguration where EntityId = 636 and EntityElementId = 210000 and AppUserId = 1"));
        assertEquals(1, store("select IsActive from dbo_AspectDefinitionUserConfiguration where EntityId = 636 and EntityElementId = 210001 and AppUserId = 1"));
    }

    @Test
    public void d_reportsOfferTheirMonthsOpenADrillDownRefuseOneNotOnTheDeviceChartTheMonthsAndListKPIs() throws Exception {
        // Two orders of today and one of yesterday come down with the next sync, for the close of the day.
        try (Connection store = server()) {
            // Two orders dated today and one dated yesterday, all in local time, so the day's
            // close can tell them apart.
            store.createStatement().executeUpdate("insert into dbo_Document (DocumentId, DocumentNumber, CreateDate, NetValue, SrvChangeDate) values"
                    + " (306700, 'ZAM/D/1', datetime('now', 'localtime'), 182, strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour')), (306701, 'ZAM/D/2', datetime('now', 'localtime'), 131, strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour')),"
                    + " (306702, 'ZAM/D/3', datetime('now', 'localtime', '-1 day'), 9, strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour'))");
            // Product 180001 has 4 units for 182 and 2 units for 91 across the two orders; the
            // third order's line is yesterday's.
            store.createStatement().executeUpdate("insert into dbo_BasicDocumentLine (BasicDocumentLineId, DocumentId, ProductCatalogEntryId, Quantity, NetValue, SrvChangeDate) values"
                    + " (306700, 306700, 180001, 4, 182, strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour')), (306701, 306701, 180001, 2, 91, strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour')),"
                    + " (306702, 306701, 180002, 5, 40, strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour')), (306703, 306702, 180003, 3, 9, strftime('%Y-%m-%d %H:%M:%f', 'now', '+1 hour'))");
        }
        synchronize();
        open("Raporty");
        assertTrue(_host.until("Raport centralny", 20));
        _host.command("click Raport centralny");
        // This report is not stored on the device, so opening it shows a notice instead of data.
        assertTrue(_host.until("Obiekt jest niedostępny na urządzeniu.", 10));
        _host.command("click Anuluj");
        String[] month = new String[3];
        for (int back = 0; back < 3; back++) {
            // Labels in MM.yyyy form for this month, the month before and the month two back, as
            // the report's month picker shows them.
            month[back] = java.time.YearMonth.now().minusMonths(back).format(java.time.format.DateTimeFormatter.ofPattern("MM.yyyy"));
        }
        _host.command("click Sprzedaż klientów");
        assertTrue(_host.until("4,250.50", 20));
        _host.command("click " + month[0]);
        assertTrue(_host.until("5,100.00", 20));
        _host.command("click Market Orzeł");
        assertTrue(_host.until("Sprzedaż produktów klienta", 20));
        assertTrue(_host.until("3,600.00", 20));
        assertTrue(_host.until("1,500.00", 30));
        assertFalse("another customer's row", _host.until("1,500.25", 1));
        _host.command("back");
        _host.command("click " + month[1]);
        // The picker steps back one month at a time.
        assertTrue(_host.until(month[2], 20));
        _host.command("click " + month[2]);
        // Going past the oldest month wraps to the current one.
        assertTrue("two months back, no further", _host.until(month[0], 20));
        assertTrue(_host.until("4,250.50", 20));
        _host.command("back");
        _host.command("click Wykres");
        assertTrue(_host.until("Sprzedaż w miesiącach", 20));
        // The same tap opens the chart's view menu before each switch between list, pie and bars.
        _host.command("tap 1248 769");
        _host.command("click Lista");
        assertTrue("the chart's rows as a list", _host.until("6,600.25", 20));
        _host.command("tap 1248 769");
        _host.command("click Kołowy");
        assertTrue("the pie of the months' sales", _host.until("Udział miesięcy w sprzedaży", 20));
        _host.command("tap 1248 769");
        _host.command("click Słupki i linia");
        assertTrue(_host.until("Słupki i linia", 20));
        // A tap on the bar of the month before this one opens that month's details.
        _host.command("tap 817 500");
        assertTrue(_host.until("Szczegóły miesiąca", 20));
        assertTrue(_host.until(month[1], 30) && _host.until("6,600.25", 30));
        _host.command("back");
        _host.command("click KPI");
        assertTrue(_host.until("5,230.50", 20));
        assertTrue(_host.until("Wskaźniki miesiąca", 30));
        assertFalse("the empty KPI list hides its panel", _host.until("Wskaźniki centrali", 1));
        // The close of the day: today's products with their quantity, net value and documents; yesterday's sugar is not among them.
        _host.command("click Dzień");
        assertTrue(_host.until("Kawa ziarnista 1 kg", 20));
        // 182 + 91 = 273.00 for the coffee; the tea line is 40.00.
        assertTrue(_host.until("273.00", 30) && _host.until("Herbata czarna 100 szt.", 30) && _host.until("40.00", 30));
        assertFalse(_host.until("Cukier biały 1 kg", 1));
    }

    @Test
    public void e_openingMessagesMarksThemReadLogsTheReadingAndUploadsBoth() throws Exception {
        open("Wiadomości", "Wizyty w segmencie A");
        assertTrue(_host.until("Prosimy o wizyty u klientów z segmentu A do piątku.", 20));
        _host.command("back");
        // Back on the list, the opened message now shows as read.
        assertTrue(_host.until("Przeczytana", 20));
        _host.command("click Nowy cennik");
        _host.command("click Menu");
        _host.command("click Oznacz jako nieprzeczytaną");
        _host.command("click Menu");
        // After the second mark the list ends with message 210000 unread, as the check below
        // expects.
        _host.command("click Oznacz jako nieprzeczytaną");
        _host.command("back");
        _host.command("back");

        assertEquals(1, app("select IsRead from dbo_UserMessageStatus where EntityId = 418 and EntityElementId = 210001 and UserPartyRoleId = 1"));
        assertEquals(0, app("select IsRead from dbo_UserMessageStatus where EntityId = 418 and EntityElementId = 210000 and UserPartyRoleId = 1"));
        // Each message's closed log row has an ActivityTime equal to that message's
        // TotalTimeSpent.
        assertEquals(2, app("select count(*) from dbo_UserActivityTimeLog where EntityId = 418 and EntityElementId in (210000, 210001) and EndDate is not null and ActivityTime = (select TotalTimeSpent from dbo_UserMessageStatus s where s.EntityElementId = dbo_UserActivityTimeLog.EntityElementId)"));
        // Both read statuses and both time logs go up with this synchronize.
        synchronize();
        assertEquals(2, store("select count(*) from dbo_UserMessageStatus where UserPartyRoleId = 1 and EntityElementId in (210000, 210001)"));
        assertEquals(2, store("select count(*) from dbo_UserActivityTimeLog where EntityId = 418 and EntityElementId in (210000, 210001) and EndDate is not null"));
    }
}
