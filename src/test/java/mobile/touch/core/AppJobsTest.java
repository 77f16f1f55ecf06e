/*
 * Drives the app end to end through a Host that launches it under Robolectric, types into and
 * clicks on its windows by their text, and saves a device's files so that a later launch can reuse
 * them. A server process, started once for the class, keeps its data in a SQLite file. The tests
 * read that file directly to check what reached the server, and they change its rows to set up
 * what the next replication brings down. The tests depend on each other: names fix their order,
 * and the device directories saved by earlier tests are relaunched by later ones. The app database
 * is closed before and after every test, so each test opens it again through its own launch.
 */
package mobile.touch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mobile.touch.core.activity.ErrorActivity;
import mobile.touch.core.activity.FatalErrorActivity;
import mobile.touch.core.activity.SystemClockGuardActivity;
import mobile.touch.domain.entity.communication.Communication;
import mobile.touch.host.Host;
import mobile.touch.host.Launcher;
import neon.core.service.UserPreferences;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

/**
 * The app-level jobs of login, errors and the clock guard, from the start, against one stand-in server: the first
 * test logs akowal in on a new device (its files are kept in target/test-data/AppJobsTest), later tests start a new
 * process on those files or on a new device. Tests run in name order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppJobsTest {
    /**
     * SQLite file the server runs on. sql() and value() open it directly over JDBC, so an
     * assertion sees what the server stored without going through the app. It is deleted before
     * the server starts, so the server does not start on the previous run's file.
     */
    private static final File Store = new File("target/test-server/AppJobsTest.db");
    /**
     * Device files of the first user. The first test saves them, and most later tests relaunch
     * them with login(Device, ...). They are wiped with the other directories when the server is
     * started.
     */
    private static final File Device = new File("target/test-data/AppJobsTest");
    /**
     * Device files of the super user. They are saved after replicating for a chosen user and again
     * after the language change, so the restart test finds the new dictionary.
     */
    private static final File AdminDevice = new File("target/test-data/AppJobsTest-admin14");
    /**
     * Device files of the user who picks a server database. The release tests save and reload them
     * so a log written at one start is still there at the next.
     */
    private static final File DwyborDevice = new File("target/test-data/AppJobsTest-dwybor");
    /** The replication window's button, translated through frm_DictionaryEntry. */
    private static final String ReplicateText = "5fb0d8da-acaa-447a-91e2-44fedc9996b9";
    /**
     * Static because JUnit builds a new instance for every test, and the process must outlive
     * them. Null means not started, which is what triggers the one-time cleanup in startServer.
     */
    private static Process _server;
    /**
     * A new Host for each test, so no window state carries over. Only saved device directories and
     * the server's file carry state between tests.
     */
    private final Host _host = new Host();

    @Before
    public void startServer() throws Exception {
        // True only for the first test of a class run, because stopServer resets the field to
        // null. Old store and device files are removed before the server starts, so no test sees
        // data from an earlier run.
        if (_server == null) {
            Store.delete();
            FileUtils.deleteDirectory(Device);
            FileUtils.deleteDirectory(AdminDevice);
            FileUtils.deleteDirectory(DwyborDevice);
            // The server gets the store path as an argument, which is the same file the JDBC
            // helpers open.
            _server = Launcher.startServer("--store", Store.getPath());
            // A dashboard button whose command opens a window the configuration lacks.
            sql("insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (149990, 34, 34, 3, 3, 149990)",
                    "insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position) values (149990, 1, 99)",
                    "insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (149990, 13, -108, 149990, 'Zepsuty')",
                    "insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (149990, 1, 0, 149999, 149999, 2, 0)",
                    "insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (149990, 149990, 6, 149990, 34, 0)");
        }
        // Closes any app database handle left open by an earlier test, before this test launches
        // the app and opens its own.
        Host.closeDatabase();
    }

    @After
    public void closeDatabase() throws Exception {
        // Closing again after the test means a failed assertion never leaves the device database
        // open for the next test.
        Host.closeDatabase();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // waitFor blocks until the process has exited, so the store file is no longer held by it.
        // Resetting the field to null makes a later run in this JVM do the cleanup again.
        _server.destroy();
        _server.waitFor();
        _server = null;
    }

    @Test
    public void a_expiredPasswordIsChangedUnderThePolicyAndThenWorks() throws Exception {
        // A null device launches the app on empty files, so the server asks for a password change
        // on this first login.
        login(null, "akowal", "Stare123");
        assertTrue(_host.until("Your password has expired and must be changed", 30));
        _host.command("click Change password");
        _host.command("type 0 Stare123");
        // The new password is typed twice, once into field 1 and once into field 2. This first
        // pair is expected to be refused by the server's password policy.
        _host.command("type 1 krotkie1");
        _host.command("type 2 krotkie1");
        _host.command("click Change");
        // Opens the error list so that the refusal message becomes visible text that until() can
        // find.
        showErrors();
        // The message is read from NetworkTask's static field by reflection, so the wait matches
        // whichever translation was loaded in this JVM.
        assertTrue(_host.until(ReflectionHelpers.getStaticField(neon.core.synchronize.NetworkTask.class, "InvalidPasswordTranslation"), 10));
        // The server still stores the SHA-1 of the old password, which shows the refused change
        // never reached it.
        assertEquals(sha1("Stare123"), value("select Password from dbo_AppUser where Login = 'akowal'"));

        // Only the two new-password fields are retyped. The old password stays in field 0 from the
        // first attempt.
        _host.command("type 1 Nowe#2024");
        _host.command("type 2 Nowe#2024");
        _host.command("click Change");
        _host.replicate();

        assertTrue(_host.until("Pulpit", 30));
        assertEquals(sha1("Nowe#2024"), value("select Password from dbo_AppUser where Login = 'akowal'"));
        // A plain text comparison against the prefix, so any stored expiration text that starts
        // with a later year sorts after it and passes.
        assertTrue(value("select PasswordExpirationDate from srv_Account where Login = 'akowal'").compareTo("2020") > 0);
        // Saved for the tests that start a new process on this user's device.
        _host.save(Device);
    }

    @Test
    public void b_afterThreeFailedLoginsTheLoginWorksOnlyOnline() throws Exception {
        _host.launch(Device);
        _host.command("network off");
        // Three failures in a row with offline passwords: the first is the prefix plus 0 and the
        // last is the prefix plus 2. Each must give the same toast.
        for (int i = 0; i < 3; i++) {
            _host.command("type 0 akowal");
            _host.command("type 1 Zle" + i);
            _host.command("click Login");
            assertEquals("Login or password is incorrect.", ShadowToast.getTextOfLatestToast());
        }
        // The login field keeps the name from the loop, so only the password is typed. The right
        // password offline is still refused, because after three failures the login needs the
        // network.
        _host.command("type 1 Nowe#2024");
        _host.command("click Login");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No active Internet connection"));

        _host.command("network wifi");
        _host.command("type 1 Nowe#2024");
        // With wifi on, the same password now logs in, and the dashboard appears.
        _host.command("click Login");
        assertTrue(_host.until("Pulpit", 30));
    }

    @Test
    public void c_blockedAccountIsRefusedAndNeedsTheNetwork() throws Exception {
        // A new device is used, so the locked account is checked by the server rather than by any
        // data stored on the device.
        login(null, "bzablo", "Blok123");
        assertTrue(_host.until("Account locked.", 30));

        _host.command("network off");
        // The refusal offline is again the no-connection toast. A locked account is therefore
        // never let in without asking the server.
        _host.command("type 1 Blok123");
        _host.command("click Login");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No active Internet connection"));
    }

    @Test
    public void d_superUserReplicatesForTheUserHeChooses() throws Exception {
        login(null, "admin14", "Admin123");
        assertTrue(_host.until("Select user", 30));
        // The super user is asked whose data to replicate. The choice becomes the service login
        // checked below.
        _host.command("click Nowak Jan");
        assertTrue(_host.until("Select language", 30));
        _host.command("click English");
        _host.command("click Ready");
        _host.replicate();

        assertTrue(_host.until("Pulpit", 30));
        // The two tables are joined with no condition. Each holds the device's user, so the single
        // row read pairs the super user's own login with the service login of the user he chose.
        try (Connection database = device(); Statement statement = database.createStatement();
             ResultSet rows = statement.executeQuery("select u.PartyRoleId, u.Login, u.IsSuperUser, s.ServiceLogin from dbo_AppUser u, ServiceLoginInfo s")) {
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
            assertEquals("admin14", rows.getString(2));
            assertEquals(1, rows.getInt(3));
            assertEquals("jnowak", rows.getString(4));
        }
        // After English was chosen, the key translates to the English text and not the Polish
        // fallback.
        assertEquals("Replicate", Dictionary.getInstance().translate(ReplicateText, "Replikuj", ContextType.UserMessage));
        _host.save(AdminDevice);
    }

    @Test
    public void dd_newSuperUserOnAnotherUsersDeviceIsConfirmedByTheServer() throws Exception {
        // Logs the super user in on the first user's saved device. The server confirms the new
        // super user, so no user list is shown and the service login stays with the device's
        // owner.
        login(Device, "admin14", "Admin123");
        assertTrue(_host.until("Select language", 30));
        _host.command("click Skip");
        assertTrue(_host.until("Pulpit", 30));
        try (Connection database = device(); Statement statement = database.createStatement();
             ResultSet rows = statement.executeQuery("select u.Login, u.IsSuperUser, s.ServiceLogin from dbo_AppUser u, ServiceLoginInfo s")) {
            assertEquals("admin14", rows.getString(1));
            assertEquals(1, rows.getInt(2));
            assertEquals("akowal", rows.getString(3));
        }
    }

    @Test
    public void e_handledAndUncaughtErrorsShowTheirWindowsAndReachTheServer() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        // The button added in startServer appears on the dashboard.
        assertTrue(_host.until("Zepsuty", 30));
        // Its command opens window 149999, which the configuration lacks. This is the handled
        // error, and it shows ErrorActivity.
        _host.command("click Zepsuty");
        assertTrue(_host.top() instanceof ErrorActivity);
        _host.command("click Powrót");
        assertTrue(_host.until("Pulpit", 30));

        // An uncaught exception with this message. The host reports the exit code the app asked
        // for, and the crash report file on the device must hold the message.
        _host.command("crash Test crash");
        assertTrue(_host.top() instanceof FatalErrorActivity);
        assertEquals(Integer.valueOf(10), Host.exited());
        assertTrue(FileUtils.readFileToString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_report.txt"), "UTF-8").contains("Test crash"));
        _host.command("click OK");

        // Error logs reach the server in the background, so the test polls it with one-second
        // waits for at most 30 seconds. If the count never reaches two, the assertions below fail.
        long end = System.currentTimeMillis() + 30_000;
        while (!value("select count(*) from srv_ErrorLog where Login = 'akowal'").equals("2") && System.currentTimeMillis() < end) {
            _host.command("wait 1");
        }
        // The handled error's body names the missing window and not the crash. The crash body
        // holds its message with the space written as '+', and exactly one row of each kind must
        // exist.
        assertEquals("1", value("select count(*) from srv_ErrorLog where Body like '%149999%' and Body not like '%Test+crash%'"));
        assertEquals("1", value("select count(*) from srv_ErrorLog where Body like '%Test+crash%'"));
    }

    @Test
    public void f_clockOffByMoreThanTheMarginLocksUntilTheRightCode() throws Exception {
        // The server's clock runs 7200 seconds, that is two hours, off the device's, which is more
        // than the allowed margin.
        sql("insert into srv_Clock (OffsetSeconds) values (7200)");
        try {
            _host.launch(Device);
            // With the device clock set by hand, the app checks it against the server at login and
            // opens the clock guard window instead of the dashboard.
            _host.command("clock manual");
            _host.command("type 0 akowal");
            _host.command("type 1 Nowe#2024");
            _host.command("click Login");
            assertTrue(_host.until("Zatwierdź", 30));
            assertTrue(_host.top() instanceof SystemClockGuardActivity);

            // Eight zeros, one per code field, are refused. The guard window stays on top after
            // the message is closed.
            typeCode("00000000");
            _host.command("click Zatwierdź");
            assertTrue(_host.until("Podany kod jest niepoprawny.", 30));
            _host.command("click OK");
            assertTrue(_host.top() instanceof SystemClockGuardActivity);

            // The right code is built from the SHA-1 of today's date, in the form yyyyMMdd, joined
            // with the user's party role id. It takes the hex digits at positions 4, 6, 10, 12,
            // 16, 18, 22 and 28, so it has one character for each of the eight fields.
            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String hash = sha1(day + "140001");
            typeCode("" + hash.charAt(4) + hash.charAt(6) + hash.charAt(10) + hash.charAt(12) + hash.charAt(16) + hash.charAt(18) + hash.charAt(22) + hash.charAt(28));
            _host.command("click Zatwierdź");
            assertTrue(_host.until("Pulpit", 30));
            // The unlock is recorded on the device as a session with the clock-change flag set for
            // this user.
            try (Connection database = device(); Statement statement = database.createStatement();
                 ResultSet rows = statement.executeQuery("select count(*) from dbo_SessionLog where IsClockChanged = 1 and PartyRoleId = 140001")) {
                assertEquals(1, rows.getInt(1));
            }
        } finally {
            // The finally block removes the offset even when an assertion fails, so later tests
            // log in without the guard.
            sql("delete from srv_Clock");
        }
    }

    @Test
    public void g_firstRunOffersTwoDatabasesAndSyncAsksOrRefusesWhileAVisitIsStarted() throws Exception {
        // This user is offered a choice of two server databases on the first run. The chosen name
        // is stored in the user preferences.
        login(null, "dwybor", "Wybor123");
        assertTrue(_host.until("Touch Szkolenie", 30));
        _host.command("click Touch Szkolenie");
        _host.replicate();
        assertTrue(_host.until("Pulpit", 30));
        assertEquals("Touch Szkolenie", UserPreferences.getInstance().getSynchronizationServerName());
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "binaryFiles/dbo_AttributeValueBinary/140001.png");
        // The picture file for attribute value 140001 is not fetched by the first replication.
        assertFalse(picture.exists());

        _host.command("click Synchronizacja");
        _host.command("click Replicate");
        // A visit from earlier days is open, so replicating asks first. Answering no cancels it,
        // and the server still counts one synchronization.
        assertTrue(_host.until("Część wizyt z dni poprzednich została otwarta i nie dokończona.\nWykonanie replikacji spowoduje automatyczną blokadę tych wizyt i usunięcie niezablokowanych zadań.\n\nCzy chcesz kontynuować replikację?", 10));
        _host.command("click Nie");
        assertEquals("1", value("select count(*) from srv_Synchronization where Login = 'dwybor'"));

        // Changes attribute value 140272 on the server and dates it a minute ahead, so the next
        // replication carries the change. That change turns the question into a refusal, as the
        // third attempt shows.
        sql("update dbo_AttributeValue set AttributeEntryId = -3418, SrvChangeDate = datetime('now', 'localtime', '+1 minute') where AttributeValueId = 140272");
        // Turns multimedia replication on, so this run also downloads the picture, whose length is
        // then checked.
        _host.command("click Replicate multimedia");
        _host.command("click Replicate");
        _host.command("click Tak");
        assertTrue(_host.until("OK", 60));
        _host.command("click OK");
        assertEquals("2", value("select count(*) from srv_Synchronization where Login = 'dwybor'"));
        assertEquals(69, picture.length());

        assertTrue(_host.until("Synchronizacja", 30));
        _host.command("click Synchronizacja");
        _host.command("click Replicate");
        // With the changed attribute, the same open visit now only allows OK, and no
        // synchronization is added: the server's count stays at two.
        assertTrue(_host.until("Część wizyt z dni poprzednich została otwarta i nie dokończona.\nProszę dokończyć realizację rozpoczętych wizyt.", 10));
        _host.command("click OK");
        assertEquals("2", value("select count(*) from srv_Synchronization where Login = 'dwybor'"));
    }

    @Test
    public void h_usageIsRecordedAndReachesTheServer() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click O programie");
        _host.command("back");
        _host.command("home");
        _host.command("resume");
        // The visit's time log is opened, updated and saved through the domain entity directly, so
        // the replication has a closed activity log to send.
        Communication visit = Communication.find(140001);
        visit.initializeUserCommunicationTimeLog();
        visit.updateUserCommunicationTimeLog();
        visit.persist();

        _host.command("click Synchronizacja");
        _host.replicate();

        // Each check counts one kind of usage record on the server: a benchmark step, then a
        // device information log tied to this user's latest synchronization through its
        // DeviceNumber, then closed sessions and the visit's closed time log.
        assertEquals("1", value("select count(*) from frm_Benchmark b join frm_BenchmarkStep s on s.BenchmarkId = b.BenchmarkId where b.BenchmarkDefinitionId = 140001 and b.AppUserId = 140001 and s.StepDefinitionEntityElementId = 2"));
        // The subquery orders by SynchronizationId descending and takes one row, so only the
        // device that made the last replication matches.
        assertEquals("1", value("select count(*) from dbo_DeviceInformationLog where EntityId is null and BatteryLevel = 80 and MemoryRAM > 0 and MemoryFreeROM > 0 and MemoryCard > 0 and Jailbreak = 0 and DeviceNumber = (select DeviceNumber from srv_Synchronization where Login = 'akowal' order by SynchronizationId desc limit 1)"));
        assertTrue(Integer.parseInt(value("select count(*) from dbo_SessionLog where PartyRoleId = 140001 and EndDate is not null")) >= 1);
        assertEquals("1", value("select count(*) from dbo_UserActivityTimeLog where EntityElementId = 140001 and PartyRoleId = 140001 and EndDate is not null"));
    }

    @Test
    public void i_languageChangeFromTheReplicationMenuRestartsTheApp() throws Exception {
        login(AdminDevice, "admin14", "Admin123");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Synchronizacja");
        _host.command("click Menu");
        _host.command("click Change language");
        // The language list comes from the server, so the test waits for it. Choosing Polish
        // downloads its dictionary and ends in a window that asks for a restart.
        assertTrue(_host.until("Polski", 30));
        _host.command("click Polski");
        _host.command("click Ready");
        assertTrue(_host.until("OK", 60));
        // The window on top was opened for container -245.
        assertEquals(-245, _host.top().getIntent().getIntExtra("containerId", 0));
        try (Connection database = device(); Statement statement = database.createStatement();
             ResultSet rows = statement.executeQuery("select (select DictionaryId from dbo_AppUser), (select count(*) from frm_DictionaryEntry where DictionaryId = 1)")) {
            assertEquals(1, rows.getInt(1));
            assertTrue(rows.getInt(2) > 0);
        }
        _host.command("click OK");
        // Closing the window exits the app with code 0. The device is saved with the new
        // dictionary for the next test.
        assertEquals(Integer.valueOf(0), Host.exited());
        _host.save(AdminDevice);
    }

    @Test
    public void j_afterTheRestartTheTextsComeFromThePolishDictionary() throws Exception {
        login(AdminDevice, "admin14", "Admin123");
        assertTrue(_host.until("Pulpit", 30));
        // After the new process starts on the saved files, the key must give the Polish text.
        assertEquals("Replikuj", Dictionary.getInstance().translate(ReplicateText, "Replikuj", ContextType.UserMessage));
    }

    @Test
    public void k_savedPlannedVisitRemindsUntilRemindersAreTurnedOff() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Wizyty");
        _host.command("click Nowa wizyta");
        assertTrue(_host.until("Kiosk Pod Kasztanem", 10));
        _host.command("click Kiosk Pod Kasztanem");
        _host.command("click Data i czas");
        // The start and end year are set one year ahead, so the reminder falls in the future and
        // its alarm is kept.
        _host.command("type 2 " + (LocalDate.now().getYear() + 1));
        _host.command("click do");
        _host.command("type 2 " + (LocalDate.now().getYear() + 1));
        _host.command("click Ustaw");
        _host.command("pick Przypomnienie");
        _host.command("click 15 min przed");
        _host.command("click Zapisz");
        // Saving the visit with a reminder schedules exactly one alarm.
        assertEquals(1, alarms().size());
        int visit;
        long start;
        try (Connection database = device(); Statement statement = database.createStatement();
             ResultSet rows = statement.executeQuery("select CommunicationId, DatePlannedStart from dbo_Communication where OwnerPartyRoleId = 140001 and SystemReminderTimeId = 140002")) {
            visit = rows.getInt(1);
            start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(rows.getString(2)).getTime();
        }
        _host.command("back");

        _host.command("click Aplikacja");
        _host.command("click Ustawienia");
        _host.command("click Powiadomienia");
        _host.command("click Przypomnienia o wizytach i zadaniach");
        // Turning reminders off cancels the alarm, and turning them on again schedules it anew.
        assertEquals(0, alarms().size());
        _host.command("click Przypomnienia o wizytach i zadaniach");
        assertEquals(1, alarms().size());
        // The trigger time is the planned start minus 15 minutes. For example, a start at
        // 3,600,000 ms gives 2,700,000 ms.
        assertEquals(start - 15 * 60_000L, alarms().get(0).getTriggerAtMs());

        _host.command("alarm");
        // The notification id is the visit id times ten, so visit 7 would be looked up as 70.
        android.app.Notification notification = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(visit * 10);
        assertEquals("Wizyta handlowa", notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString().trim());
        assertTrue(notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().startsWith("Kiosk Pod Kasztanem, "));
        assertEquals(2, notification.actions.length);
        // The two actions open a map search and then navigation, each through a new intent. After
        // the alarm has fired no alarm remains.
        _host.command("notification " + notification.actions[0].title);
        assertTrue(_host.lastIntent().getDataString().startsWith("geo:0,0?q="));
        _host.command("notification " + notification.actions[1].title);
        assertTrue(_host.lastIntent().getDataString().startsWith("google.navigation:q="));
        assertEquals(0, alarms().size());
    }

    @Test
    public void ka_customerPhotoNotOnTheDeviceIsDownloadedWhenAsked() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Klienci");
        _host.command("click Anna Kowalska");
        _host.command("click Menu");
        _host.command("click Edytuj");
        // The edit window lists the photo's name, but the picture file for 140400 is not on the
        // device yet.
        assertTrue(_host.until("witryna.png", 10));
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "binaryFiles/dbo_AttributeValueBinary/140400.png");
        assertFalse(picture.exists());
        _host.command("tap ImageView -1");
        assertTrue(_host.until("Zdjęcie nie zostało pobrane z serwera", 10));

        _host.command("network off");
        // Offline, the download button sends the user to the system settings.
        _host.command("click Pobierz");
        assertEquals(android.provider.Settings.ACTION_SETTINGS, _host.lastIntent().getAction());
        _host.command("network wifi");
        // Saves the photo's bytes as hex, then empties them on the server, so the next download
        // fails and writes no file.
        String content = value("select hex(Value) from dbo_AttributeValueBinary where AttributeValueBinaryId = 140400");
        sql("update dbo_AttributeValueBinary set Value = null where AttributeValueBinaryId = 140400");
        _host.command("click Pobierz");
        assertTrue(_host.until("Pobieranie nie powiodło się", 30));
        assertFalse(picture.exists());

        // Writes the saved hex back as a blob literal. The retry then downloads it and opens the
        // image window.
        sql("update dbo_AttributeValueBinary set Value = X'" + content + "' where AttributeValueBinaryId = 140400");
        _host.command("click Spróbuj ponownie");
        assertTrue(_host.until("witryna", 30));
        assertFalse(_host.until("Pobierz", 1));
        // Two hex digits make one byte. For example, 138 hex characters give a 69-byte file.
        assertEquals(content.length() / 2, picture.length());
        assertEquals("ImageActivity", _host.top().getClass().getSimpleName());
    }

    @Test
    public void l_settingsShowWhatTheAppParameterAndPermissionsAllow() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Aplikacja");
        _host.command("click Ustawienia");
        // Before the change the settings show printer settings and hide the configuration export.
        assertTrue(_host.until("Ustawienia drukarki", 10));
        assertFalse(_host.until("Eksport konfiguracji", 1));
        _host.command("click Podgląd uprawnień");
        // The permissions preview opens container -140. Three back presses return to the
        // dashboard.
        assertEquals(-140, _host.top().getIntent().getIntExtra("containerId", 0));
        _host.command("back");
        _host.command("back");
        _host.command("back");

        // Both rows are dated a minute ahead so the replication carries them. The first hides
        // printer settings, and the second grants the permission that the next test expects to
        // show the export.
        sql("update dbo_AttributeValue set Value = '0', SrvChangeDate = datetime('now', 'localtime', '+1 minute') where AttributeValueId = 140094",
                "update dbo_PermissionScope set Permission = 1, SrvChangeDate = datetime('now', 'localtime', '+1 minute') where PermissionScopeId = 140001");
        _host.command("click Synchronizacja");
        _host.replicate();
        // The replication leaves one successful permission log for scope 140002 on the server.
        assertEquals("1", value("select count(*) from dbo_PermissionLog where PermissionScopeId = 140002 and Success = 1"));
        assertTrue(_host.until("Aplikacja", 30));
        _host.command("click Aplikacja");
        _host.command("click Ustawienia");
        assertTrue(_host.until("Powiadomienia", 10));
        // Right after the sync the printer settings are gone, but the export is still hidden. The
        // granted permission takes effect only at the next login.
        assertFalse(_host.until("Ustawienia drukarki", 1));
        assertFalse(_host.until("Eksport konfiguracji", 1));
        _host.save(Device);
    }

    @Test
    public void m_atTheNextLoginTheGrantedPermissionShowsTheCommand() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Aplikacja");
        _host.command("click Ustawienia");
        assertTrue(_host.until("Eksport konfiguracji", 10));
    }

    @Test
    public void n_newerReleaseIsDownloadedAndHandedToTheInstaller() throws Exception {
        // Changed before the first login, so this new device's first replication already carries
        // it.
        sql("update dbo_AttributeValue set AttributeEntryId = -3417 where AttributeValueId = 140272");
        login(null, "dwybor", "Wybor123");
        assertTrue(_host.until("Touch Szkolenie", 30));
        _host.command("click Touch");
        _host.replicate();
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Synchronizacja");
        assertTrue(_host.until("Touch 1.1.0", 10));
        _host.command("click Download");
        // Without permission to install, the download stops with a message, and OK opens the
        // application settings.
        assertTrue(_host.until("No permission to update", 10));
        _host.command("click OK");
        assertEquals(android.provider.Settings.ACTION_APPLICATION_SETTINGS, _host.lastIntent().getAction());

        _host.command("unknownsources on");
        _host.command("click Download");
        _host.command("click Tak");
        // The download runs in the background. The loop waits up to a minute for an intent that
        // carries a MIME type.
        long end = System.currentTimeMillis() + 60_000;
        while (_host.lastIntent().getType() == null && System.currentTimeMillis() < end) {
            _host.command("wait 1");
        }
        assertEquals("application/vnd.android.package-archive", _host.lastIntent().getType());
        // The file handed to the installer is the downloaded package, 146 bytes long.
        assertEquals(146, new File(_host.lastIntent().getData().getPath()).length());
        _host.save(DwyborDevice);
    }

    @Test
    public void o_theReleaseTheDeviceRunsIsLoggedAtTheNextStart() throws Exception {
        // Sets release 140001 to the version the app itself runs, dated a minute ahead, so the
        // replication in this test brings it down.
        sql("update dbo_Release set ReleaseVersion = '" + neon.core.Configuration.getCodeVersionName() + "', SrvChangeDate = datetime('now', 'localtime', '+1 minute') where ReleaseId = 140001");
        login(DwyborDevice, "dwybor", "Wybor123");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Synchronizacja");
        _host.command("click Replicate");
        _host.command("click Tak");
        assertTrue(_host.until("OK", 60));
        _host.command("click OK");
        _host.save(DwyborDevice);
    }

    @Test
    public void p_afterTheRestartTheReleaseLogReachesTheServer() throws Exception {
        login(DwyborDevice, "dwybor", "Wybor123");
        assertTrue(_host.until("Pulpit", 30));
        try (Connection database = device(); Statement statement = database.createStatement();
             ResultSet rows = statement.executeQuery("select (select count(*) from dbo_Release), (select count(*) from dbo_ReleaseLog where ReleaseId = 140001 and UserId = 140004)")) {
            // At the next start the device's release table is empty and the release is logged once
            // for user 140004.
            assertEquals(0, rows.getInt(1));
            assertEquals(1, rows.getInt(2));
        }
        _host.command("click Synchronizacja");
        _host.command("click Replicate");
        _host.command("click Tak");
        assertTrue(_host.until("OK", 60));
        // The replication uploads that log to the server.
        assertEquals("1", value("select count(*) from dbo_ReleaseLog where ReleaseId = 140001 and UserId = 140004"));
    }

    @Test
    public void q_notesOfTheConfiguredRuntimeEntityAreMadeInTheirWindowAndUpload() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Aplikacja");
        _host.command("click Notatki terenowe");
        _host.command("click Nowa notatka");
        // Opening a new note puts the entity's jar in the app's dex directory.
        assertTrue(new File(RuntimeEnvironment.getApplication().getDir("dex", Context.MODE_PRIVATE), "cosmic-entities.jar").exists());
        _host.command("type 0 7");
        _host.command("click Zapisz");
        showErrors();
        // A note with only the number is refused with the required-field message, read through the
        // dictionary under its key.
        assertTrue(_host.until(Dictionary.getInstance().translate("e48c3d74-94ae-4c40-9122-35c8131468d7", "Pole jest wymagane.", ContextType.UserMessage), 10));
        _host.command("type 1 Brak ekspozycji");
        ArrayList<View> typed = new ArrayList<>();
        _host.top().getWindow().getDecorView().findViewsWithText(typed, "Brak ekspozycji", View.FIND_VIEWS_WITH_TEXT);
        // Asserts the exact ARGB colour of the typed text.
        assertEquals(0xFF111111, ((TextView) typed.get(0)).getCurrentTextColor());
        // An emptied number is refused as an empty text is, not saved as 0: nothing is saved.
        _host.command("type 0");
        _host.command("click Zapisz");
        try (Connection database = device(); Statement statement = database.createStatement();
             ResultSet rows = statement.executeQuery("select count(*) from dbo_AttributeValue where EntityId = 140001")) {
            assertEquals(0, rows.getInt(1));
        }
        _host.command("type 0 7");
        _host.command("click Zapisz");
        assertTrue(_host.until("Brak ekspozycji", 10));

        _host.command("back");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // Joins the row count and the number of matching rows with a bar. For example, one row
        // that matches gives "1|1".
        assertEquals("1|1", value("select count(*) || '|' || sum(EntityElementId = 7 and Value = 'Brak ekspozycji') from dbo_AttributeValue where EntityId = 140001 and AttributeId = 140101"));
    }

    @Test
    public void r_syncReminderRowFirstRemindsThenLocks() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Aplikacja");
        _host.command("click Na dziś");
        // Before any visit the to-do list only suggests a replication.
        assertTrue(_host.until("Replikacja jest sugerowana", 10));
        _host.command("back");
        _host.command("back");
        // Two visits of 'Wizyty' (definition 160001) planned, started at the customer and finished.
        _host.command("click Wizyty");
        // The visits are planned in different years, so the helper's per-year query finds each
        // one.
        for (int year : new int[] { LocalDate.now().getYear() + 2, LocalDate.now().getYear() + 3 }) {
            planVisitAndOpenItsCard("Kiosk Pod Kasztanem", year);
            _host.command("click Rozpocznij wizytę");
            _host.command("location 52.4102 16.9302");
            assertTrue(_host.until("Zakończ wizytę", 10));
            _host.command("click Zakończ wizytę");
            assertTrue(_host.until("Rozpocznij wizytę", 10));
            _host.command("back");
        }
        _host.save(Device);
    }

    @Test
    public void s_afterTwoStartedVisitsTheReminderRowLocksUntilTheSync() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Aplikacja");
        _host.command("click Na dziś");
        // After two started visits the row now requires the replication, and the suggestion is
        // gone.
        assertTrue(_host.until("Replikacja jest wymagana", 10));
        assertFalse(_host.until("Replikacja jest sugerowana", 1));
        _host.command("back");
        _host.command("back");
        // Until the sync a visit planned now starts neither from its card (the button is disabled) nor by 'Realizuj wizytę'.
        _host.command("click Wizyty");
        planVisitAndOpenItsCard("Delikatesy Malwa", LocalDate.now().getYear() + 4);
        _host.command("click Rozpocznij wizytę");
        _host.command("location 52.4120 17.0780");
        _host.command("back");
        _host.command("click Realizuj wizytę");
        _host.command("back");
        _host.command("click Synchronizacja");
        _host.replicate();
        // Only the two earlier visits count as started on the server. The visit planned in this
        // test never started.
        assertEquals("2", value("select count(*) from dbo_Communication where CommunicationDefinitionId = 160001 and OwnerPartyRoleId = 140001 and CommunicationContentDefinitionId = 160001 and DateInitiated is not null"));
        _host.save(Device);
    }

    /** The reminder mechanisms are loaded at the login (ApplicationUserInitializer), the sync clears them. */
    @Test
    public void t_afterTheSyncTheNextLoginIsNotLocked() throws Exception {
        login(Device, "akowal", "Nowe#2024");
        assertTrue(_host.until("Pulpit", 30));
        _host.command("click Aplikacja");
        _host.command("click Na dziś");
        assertTrue(_host.until("Replikacja jest sugerowana", 10));
        assertFalse(_host.until("Replikacja jest wymagana", 1));
    }

    /** In 'Wizyty': a visit at the customer planned in that year, then its card opened from 'Wizyta' by the day it was planned on (which the clock's may have passed at midnight since). */
    private void planVisitAndOpenItsCard(String customer, int year) throws Exception {
        _host.command("click Nowa wizyta");
        assertTrue(_host.until(customer, 10));
        _host.command("click " + customer);
        _host.command("click Data i czas");
        _host.command("type 2 " + year);
        _host.command("click do");
        _host.command("type 2 " + year);
        _host.command("click Ustaw");
        _host.command("click Zapisz");
        String visit;
        try (Connection app = Host.appDatabase(); PreparedStatement query = app.prepareStatement("select date(max(c.DatePlannedStart)) from dbo_Communication c join dbo_PartyRole r on r.PartyRoleId = c.CustomerPartyRoleId where r.Name = ? and c.DatePlannedStart like ?")) {
            query.setString(1, customer);
            // Matches the start text on its year prefix, for example the year followed by "-%".
            query.setString(2, year + "-%");
            try (ResultSet planned = query.executeQuery()) {
                // Builds the list text from the customer and the planned day, which is then
                // searched for and clicked.
                visit = customer + " " + planned.getString(1);
            }
        }
        _host.command("click Wizyta");
        _host.command("search " + visit);
        _host.command("click " + visit);
        _host.command("click Karta wizyty");
        assertTrue(_host.until("Rozpocznij wizytę", 10));
    }

    /** Opens the list of the form's one error from its bar, whose title is translated once, when the bar's class loads in this JVM. */
    private void showErrors() throws Exception {
        // The "(1)" suffix means the bar must show exactly one error, or the click finds no such
        // text.
        _host.command("click " + ReflectionHelpers.getStaticField(zallatia.controls.wizard.ErrorBottomBar.class, "ERROR_TITLE") + " (1)");
    }

    private static List<org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm> alarms() {
        // Alarms the app scheduled, as recorded by Robolectric's shadow of AlarmManager.
        return shadowOf((android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Types each character into the field of the same index. For example, "00000000" puts '0' into
     * fields 0 through 7.
     */
    private void typeCode(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            _host.command("type " + i + " " + code.charAt(i));
        }
    }

    /**
     * A null device starts the app on empty files. Field 0 is the login and field 1 the password.
     */
    private void login(File device, String login, String password) throws Exception {
        _host.launch(device);
        _host.command("type 0 " + login);
        _host.command("type 1 " + password);
        _host.command("click Login");
    }

    private static Connection device() throws Exception {
        return Host.appDatabase();
    }

    private static void sql(String... statements) throws Exception {
        // Opens a new connection to the server's store for each call. JDBC commits each statement
        // as it runs, because auto-commit is on by default.
        try (Connection store = DriverManager.getConnection("jdbc:sqlite:" + Store.getPath()); Statement statement = store.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }

    /**
     * Returns the first column of the first row as text. The test fails if there is no row or the
     * value is null, which is why counts are compared as strings such as "1".
     */
    private static String value(String query) throws Exception {
        try (Connection store = DriverManager.getConnection("jdbc:sqlite:" + Store.getPath()); Statement statement = store.createStatement();
             ResultSet rows = statement.executeQuery(query)) {
            assertTrue(rows.next());
            assertNotNull(rows.getString(1));
            return rows.getString(1);
        }
    }

    private static String sha1(String text) throws Exception {
        StringBuilder result = new StringBuilder();
        // Formats each byte as two lowercase hex digits. A negative byte such as -1 becomes "ff",
        // so the result always has 40 characters.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }
}
