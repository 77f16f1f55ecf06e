package mobile.touch.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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

import java.io.File;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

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
    private static final File Store = new File("target/test-server/AppJobsTest.db");
    private static final File Device = new File("target/test-data/AppJobsTest");
    private static final File AdminDevice = new File("target/test-data/AppJobsTest-admin14");
    /** The replication window's button, translated through frm_DictionaryEntry. */
    private static final String ReplicateText = "5fb0d8da-acaa-447a-91e2-44fedc9996b9";
    private static Process _server;
    private final Host _host = new Host();

    @Before
    public void startServer() throws Exception {
        if (_server == null) {
            Store.delete();
            FileUtils.deleteDirectory(Device);
            FileUtils.deleteDirectory(AdminDevice);
            _server = Launcher.startServer("--store", Store.getPath());
            // A dashboard button whose command opens a window the configuration lacks.
            sql("insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId) values (149990, 34, 34, 3, 3, 149990)",
                    "insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position) values (149990, 1, 99)",
                    "insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value) values (149990, 13, -108, 149990, 'Zepsuty')",
                    "insert into frm_Command (CommandId, CommandTypeId, CommandResultTypeId, ContainerBaseId, ContainerBaseViewId, ContainerOpenTypeId, IsOPenedContainerReadOnly) values (149990, 1, 0, 149999, 149999, 2, 0)",
                    "insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal) values (149990, 149990, 6, 149990, 34, 0)");
        }
        Host.closeDatabase();
    }

    @After
    public void closeDatabase() throws Exception {
        Host.closeDatabase();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        _server.destroy();
        _server.waitFor();
        _server = null;
    }

    @Test
    public void a_expiredPasswordIsChangedUnderThePolicyAndThenWorks() throws Exception {
        login(null, "akowal", "Stare123");
        assertTrue(_host.until("Your password has expired and must be changed", 30));
        _host.command("click Change password");
        _host.command("type 0 Stare123");
        _host.command("type 1 krotkie1");
        _host.command("type 2 krotkie1");
        _host.command("click Change");
        assertEquals(sha1("Stare123"), value("select Password from dbo_AppUser where Login = 'akowal'"));

        _host.command("type 1 Nowe#2024");
        _host.command("type 2 Nowe#2024");
        _host.command("click Change");
        _host.replicate();

        assertTrue(_host.until("Pulpit", 30));
        assertEquals(sha1("Nowe#2024"), value("select Password from dbo_AppUser where Login = 'akowal'"));
        assertTrue(value("select PasswordExpirationDate from srv_Account where Login = 'akowal'").compareTo("2020") > 0);
        _host.save(Device);
    }

    @Test
    public void b_afterThreeFailedLoginsTheLoginWorksOnlyOnline() throws Exception {
        _host.launch(Device);
        _host.command("network off");
        for (int i = 0; i < 3; i++) {
            _host.command("type 0 akowal");
            _host.command("type 1 Zle" + i);
            _host.command("click Login");
            assertEquals("Login or password is incorrect.", ShadowToast.getTextOfLatestToast());
        }
        _host.command("type 1 Nowe#2024");
        _host.command("click Login");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No active Internet connection"));

        _host.command("network wifi");
        _host.command("type 1 Nowe#2024");
        _host.command("click Login");
        assertTrue(_host.until("Pulpit", 30));
    }

    @Test
    public void c_blockedAccountIsRefusedAndNeedsTheNetwork() throws Exception {
        login(null, "bzablo", "Blok123");
        assertTrue(_host.until("Account locked.", 30));

        _host.command("network off");
        _host.command("type 1 Blok123");
        _host.command("click Login");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No active Internet connection"));
    }

    @Test
    public void d_superUserReplicatesForTheUserHeChooses() throws Exception {
        login(null, "admin14", "Admin123");
        assertTrue(_host.until("Select user", 30));
        _host.command("click Nowak Jan");
        assertTrue(_host.until("Select language", 30));
        _host.command("click English");
        _host.command("click Ready");
        _host.replicate();

        assertTrue(_host.until("Pulpit", 30));
        try (Connection database = device(); Statement statement = database.createStatement();
             ResultSet rows = statement.executeQuery("select u.PartyRoleId, u.Login, u.IsSuperUser, s.ServiceLogin from dbo_AppUser u, ServiceLoginInfo s")) {
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
            assertEquals("admin14", rows.getString(2));
            assertEquals(1, rows.getInt(3));
            assertEquals("jnowak", rows.getString(4));
        }
        assertEquals("Replicate", Dictionary.getInstance().translate(ReplicateText, "Replikuj", ContextType.UserMessage));
        _host.save(AdminDevice);
    }

    @Test
    public void dd_newSuperUserOnAnotherUsersDeviceIsConfirmedByTheServer() throws Exception {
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
        assertTrue(_host.until("Zepsuty", 30));
        _host.command("click Zepsuty");
        assertTrue(_host.top() instanceof ErrorActivity);
        _host.command("click Powrót");
        assertTrue(_host.until("Pulpit", 30));

        _host.command("crash Test crash");
        assertTrue(_host.top() instanceof FatalErrorActivity);
        assertEquals(Integer.valueOf(10), Host.exited());
        assertTrue(FileUtils.readFileToString(new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_report.txt"), "UTF-8").contains("Test crash"));
        _host.command("click OK");

        long end = System.currentTimeMillis() + 30_000;
        while (!value("select count(*) from srv_ErrorLog where Login = 'akowal'").equals("2") && System.currentTimeMillis() < end) {
            _host.command("wait 1");
        }
        assertEquals("1", value("select count(*) from srv_ErrorLog where Body like '%149999%' and Body not like '%Test+crash%'"));
        assertEquals("1", value("select count(*) from srv_ErrorLog where Body like '%Test+crash%'"));
    }

    @Test
    public void f_clockOffByMoreThanTheMarginLocksUntilTheRightCode() throws Exception {
        sql("insert into srv_Clock (OffsetSeconds) values (7200)");
        try {
            _host.launch(Device);
            _host.command("clock manual");
            _host.command("type 0 akowal");
            _host.command("type 1 Nowe#2024");
            _host.command("click Login");
            assertTrue(_host.until("Zatwierdź", 30));
            assertTrue(_host.top() instanceof SystemClockGuardActivity);

            typeCode("00000000");
            _host.command("click Zatwierdź");
            assertTrue(_host.until("Podany kod jest niepoprawny.", 5));
            _host.command("click OK");
            assertTrue(_host.top() instanceof SystemClockGuardActivity);

            String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String hash = sha1(day + "140001");
            typeCode("" + hash.charAt(4) + hash.charAt(6) + hash.charAt(10) + hash.charAt(12) + hash.charAt(16) + hash.charAt(18) + hash.charAt(22) + hash.charAt(28));
            _host.command("click Zatwierdź");
            assertTrue(_host.until("Pulpit", 30));
            try (Connection database = device(); Statement statement = database.createStatement();
                 ResultSet rows = statement.executeQuery("select count(*) from dbo_SessionLog where IsClockChanged = 1 and PartyRoleId = 140001")) {
                assertEquals(1, rows.getInt(1));
            }
        } finally {
            sql("delete from srv_Clock");
        }
    }

    @Test
    public void g_firstRunOffersTwoDatabasesAndSyncAsksOrRefusesWhileAVisitIsStarted() throws Exception {
        login(null, "dwybor", "Wybor123");
        assertTrue(_host.until("Touch Szkolenie", 30));
        _host.command("click Touch Szkolenie");
        _host.replicate();
        assertTrue(_host.until("Pulpit", 30));
        assertEquals("Touch Szkolenie", UserPreferences.getInstance().getSynchronizationServerName());
        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "binaryFiles/dbo_AttributeValueBinary/140001.png");
        assertFalse(picture.exists());

        _host.command("click Synchronizacja");
        _host.command("click Replicate");
        assertTrue(_host.until("Część wizyt z dni poprzednich została otwarta i nie dokończona.\nWykonanie replikacji spowoduje automatyczną blokadę tych wizyt i usunięcie niezablokowanych zadań.\n\nCzy chcesz kontynuować replikację?", 10));
        _host.command("click Nie");
        assertEquals("1", value("select count(*) from srv_Synchronization where Login = 'dwybor'"));

        sql("update dbo_AttributeValue set AttributeEntryId = -3418, SrvChangeDate = datetime('now', 'localtime', '+1 minute') where AttributeValueId = 140272");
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
        Communication visit = Communication.find(140001);
        visit.initializeUserCommunicationTimeLog();
        visit.updateUserCommunicationTimeLog();
        visit.persist();

        _host.command("click Synchronizacja");
        _host.replicate();

        assertEquals("1", value("select count(*) from frm_Benchmark b join frm_BenchmarkStep s on s.BenchmarkId = b.BenchmarkId where b.BenchmarkDefinitionId = 140001 and b.AppUserId = 140001 and s.StepDefinitionEntityElementId = 2"));
        assertEquals("1", value("select count(*) from dbo_DeviceInformationLog where EntityId is null and BatteryLevel = 80 and MemoryRAM > 0 and DeviceNumber = (select DeviceNumber from srv_Synchronization where Login = 'akowal' order by SynchronizationId desc limit 1)"));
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
        assertTrue(_host.until("Polski", 30));
        _host.command("click Polski");
        _host.command("click Ready");
        assertTrue(_host.until("OK", 60));
        assertEquals(-245, _host.top().getIntent().getIntExtra("containerId", 0));
        try (Connection database = device(); Statement statement = database.createStatement();
             ResultSet rows = statement.executeQuery("select (select DictionaryId from dbo_AppUser), (select count(*) from frm_DictionaryEntry where DictionaryId = 1)")) {
            assertEquals(1, rows.getInt(1));
            assertTrue(rows.getInt(2) > 0);
        }
        _host.command("click OK");
        assertEquals(Integer.valueOf(0), Host.exited());
        _host.save(AdminDevice);
    }

    @Test
    public void j_afterTheRestartTheTextsComeFromThePolishDictionary() throws Exception {
        login(AdminDevice, "admin14", "Admin123");
        assertTrue(_host.until("Pulpit", 30));
        assertEquals("Replikuj", Dictionary.getInstance().translate(ReplicateText, "Replikuj", ContextType.UserMessage));
    }

    private void typeCode(String code) throws Exception {
        for (int i = 0; i < code.length(); i++) {
            _host.command("type " + i + " " + code.charAt(i));
        }
    }

    private void login(File device, String login, String password) throws Exception {
        _host.launch(device);
        _host.command("type 0 " + login);
        _host.command("type 1 " + password);
        _host.command("click Login");
    }

    private static Connection device() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + RuntimeEnvironment.getApplication().getDatabasePath("database.db"));
    }

    private static void sql(String... statements) throws Exception {
        try (Connection store = DriverManager.getConnection("jdbc:sqlite:" + Store.getPath()); Statement statement = store.createStatement()) {
            for (String sql : statements) {
                statement.executeUpdate(sql);
            }
        }
    }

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
        for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
            result.append(String.format("%02x", b));
        }
        return result.toString();
    }
}
