package mobile.touch.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * CRM tasks during a visit, the visit's system reminder and its unrealized mandatory task: the visit 'Hurtownia
 * Zefir 2039-05-07' of 16-tasks.sql, carried out from the area's 'Wizyty' window. The first two tests end it without
 * blocking, so that the next test carries on the same visit; the last (by name) gives the lack reason and finishes it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VisitTasksTest extends AreaTest {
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

    /** Opens the execution wizard of the visit 'Hurtownia Zefir 2039-05-07'. */
    private void startTheVisit() throws Exception {
        _host.command("click Wizyty");
        chooseVisit("Hurtownia Zefir 2039-05-07");
        _host.command("click Realizuj wizytę");
        assertTrue(_host.until("1. Zadania wizyty", 10));
    }

    @Test
    public void g2AddsACrmTaskToTheVisitStep() throws Exception {
        startTheVisit();
        // The element's row 'Nowy' hands the click to the add-CRM-task component, which opens a new task of the element's definition.
        _host.command("click Nowy");
        assertTrue(_host.until("Klient zadania", 10));
        _host.command("type 0 Sprawdzić zapasy");
        _host.command("click Zapisz");
        assertTrue(_host.until("Sprawdzić zapasy", 10));
        _host.command("click Zakończ bez blokowania");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // The task belongs to the visit (CommunicationId), its customer and the element's definition.
        String task = "select Title || '|' || CommunicationId || '|' || CustomerPartyRoleId || '|' || TaskDefinitionId from dbo_Task where CommunicationId = 169000";
        List<String> expected = List.of("Sprawdzić zapasy|169000|160002|169000");
        assertEquals(expected, app(task));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, task));
        }
    }

    @Test
    public void g2RemindsOfThePlannedVisitWhenItIsSaved() throws Exception {
        startTheVisit();
        _host.command("click Zakończ bez blokowania");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // Saving the visit hands its CommunicationEvent to EventBusService: the definition allows reminders, 30 minutes before the planned start.
        assertEquals(List.of("2039-05-07 08:30:00.000|Zadania w hurtowni@messageHurtownia Zefir, godz. 9:00"), app("select Date || '|' || Text from SystemReminder where NotificationId = 'Communicationalarms://169000'"));
        _host.command("alarm");
        List<String> posted = new ArrayList<>();
        for (Notification notification : shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            posted.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        assertTrue(posted.toString(), posted.contains("Zadania w hurtowni|Hurtownia Zefir, godz. 9:00"));
    }

    @Test
    public void g2RemindsAWeekAheadOfTheVisitsDate() throws Exception {
        _host.command("click Wizyty");
        _host.command("click Nowa wizyta");
        assertTrue(_host.until("Hurtownia Zefir", 10));
        _host.command("click Hurtownia Zefir");
        // 14 May 2039 from 9 to 10 in the morning (the pickers show the month from 0 and the half of the day as numbers).
        _host.command("click Data i czas");
        for (int hour : new int[] {9, 10}) {
            if (hour == 10) {
                _host.command("click do");
            }
            _host.command("type 0 4");
            _host.command("type 1 14");
            _host.command("type 2 2039");
            // The minute before the hour: the picker's minute wheel carries a change from 59 to 0 into the hour (opened at 9:59, the start became 10:00).
            _host.command("type 4 0");
            _host.command("type 3 " + hour);
            _host.command("type 5 0");
        }
        _host.command("click Ustaw");
        _host.command("pick Przypomnienie");
        _host.command("click 10080 min przed");
        _host.command("click Zapisz");
        assertTrue(_host.until("Nowa wizyta", 10));

        // The reminder falls on another day (the same weekday) of the same month, so the text shows the visit's date.
        assertEquals(List.of("2039-05-07 09:00:00.000|Hurtownia Zefir, 14 May, 9:00"), app("select r.Date || '|' || substr(r.Text, instr(r.Text, '@message') + 8) from SystemReminder r join dbo_Communication c on r.NotificationId = 'Communicationalarms://' || c.CommunicationId where c.DatePlannedStart like '2039-05-14%'"));
    }

    @Test
    public void g3GivesAReasonForTheUnrealizedMandatoryTask() throws Exception {
        startTheVisit();
        // The visit's only step is its last: 'Zakończ wizytę' goes on only once every unrealized mandatory task has a reason.
        _host.command("click Zakończ wizytę");
        assertTrue(_host.until("1. Zadania wizyty", 30));
        // The list of unrealized mandatory tasks shows the mandatory element; a tap opens the choice of lack reasons.
        _host.command("click Niewykonane zadanie");
        assertTrue(_host.until("Wybierz powód", 10));
        _host.command("click Klient nieobecny");
        _host.command("click Wybierz");
        assertTrue(_host.until("Klient nieobecny", 10));
        _host.command("click Zakończ wizytę");
        // The finish recalculated the user's targets: the summary shows before the wizard closes.
        assertTrue(_host.until("Podsumowanie wizyty", 10));
        _host.command("click Zamknij");
        assertTrue(_host.until("Realizuj wizytę", 10));

        // The reason is the lack (type 2) of the element's task (CommunicationTask 146), saved with the finished visit (status 160003).
        String lack = "select l.CommunicationLackReasonId || '|' || l.CommunicationLackTypeId || '|' || t.EntityElementId || '|' || c.CommunicationStatusId from dbo_CommunicationLack l join dbo_CommunicationTask t on l.EntityId = 146 and t.CommunicationTaskId = l.EntityElementId join dbo_Communication c on c.CommunicationId = l.CommunicationId where l.CommunicationId = 169000";
        List<String> expected = List.of("163000|2|169001|160003");
        assertEquals(expected, app(lack));
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        try (Connection server = server()) {
            assertEquals(expected, rows(server, lack));
        }
    }
}
