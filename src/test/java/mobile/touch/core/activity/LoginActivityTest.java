/*
 * Runs the app's login window end to end against a separate server process. Each test starts the
 * server with its own SQLite store file, named after the test method and deleted first, so the
 * store starts empty. `Host` drives the app: it launches it, types into fields, clicks, waits for
 * text and replicates. The tests check the results both in the app's windows and by reading the
 * server's store directly over JDBC. The app database is closed before and after each test so that
 * no run inherits another's connection.
 */
package mobile.touch.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import mobile.touch.host.Host;
import mobile.touch.host.Launcher;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;

/**
 * The login window against the stand-in server (stubs/server), driven as the launcher's host does: the seed user
 * jnowak / Start123 on an empty database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoginActivityTest {
    /**
     * Supplies the running method's name, which gives each test a store file of its own.
     */
    @Rule
    public final TestName _name = new TestName();
    private final Host _host = new Host();
    private File _store;
    private Process _server;

    @Before
    public void startServerAndApp() throws Exception {
        _store = new File("target/test-server/" + _name.getMethodName() + ".db");
        // Any store left by an earlier run is removed so the server starts empty; if there is no
        // file, the returned false is ignored.
        _store.delete();
        _server = Launcher.startServer("--store", _store.getPath());
        Host.closeDatabase();
    }

    @After
    public void stopServerAndApp() throws Exception {
        _server.destroy();
        // Waiting for the process to end means the server has stopped before the next test deletes
        // or reuses a store.
        _server.waitFor();
        Host.closeDatabase();
    }

    @Test
    public void firstLoginReplicatesTheDatabaseAndOpensTheDashboard() throws Exception {
        _host.launchLoggedIn(null);

        assertTrue(_host.until("Pulpit", 10));
        // The default of 0 makes the assertion fail if the top window carries no `containerId`
        // extra; 34 is the dashboard's container.
        assertEquals(34, _host.top().getIntent().getIntExtra("containerId", 0));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheAppsMessage() throws Exception {
        _host.launch(null);
        _host.command("type 0 jnowak");
        // The password differs from the seed user's Start123 only in its last digit, so only the
        // password check can refuse it.
        _host.command("type 1 Start124");
        _host.command("click Login");

        // The message is looked up through `Dictionary` with the same key and fallback text the
        // app uses, so the assertion matches whichever translation is shown.
        assertTrue(_host.until(Dictionary.getInstance().translate("f3e75c5c-7826-46a3-88e1-e5b863d9d31d",
                "Nazwa użytkownika lub hasło nie jest poprawne. Spróbuj ponownie.", ContextType.UserMessage), 120));
        assertTrue(_host.top() instanceof LoginActivity);
    }

    @Test
    public void theNextSynchronizationUploadsTheSessionTheAppLogged() throws Exception {
        _host.launchLoggedIn(null);
        _host.command("click Synchronizacja");
        _host.replicate();

        // The server's store is read directly to confirm that exactly one session row for the user
        // arrived with the replication.
        try (Connection store = DriverManager.getConnection("jdbc:sqlite:" + _store.getPath());
             ResultSet rows = store.createStatement().executeQuery("select count(*) from dbo_SessionLog where Login = 'jnowak' and PartyRoleId = 1")) {
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
        }
        // The absence of a crash report shows that no crash was recorded during login and
        // synchronization.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash_report.txt").exists());
    }

    /** The dashboard is built from the server's frm_* rows: a button added there opens its window, here the About window. */
    @Test
    public void theDashboardComesFromTableRowsAndOpensTheAboutWindow() throws Exception {
        try (Connection store = DriverManager.getConnection("jdbc:sqlite:" + _store.getPath()); Statement statement = store.createStatement()) {
            // The rows are written before launch so the first replication carries them. They share
            // ComponentId 90 and sit in container 34, the dashboard.
            statement.executeUpdate("insert into frm_Component (ComponentId, ContainerId, ContainerBaseId, ComponentDefinitionId, ComponentPresentationTypeId, OriginalId, SrvChangeDate) values (90, 34, 34, 3, 3, 90, '2000-01-01')");
            statement.executeUpdate("insert into frm_ComponentLayout (ComponentId, ParentComponentId, Position, SrvChangeDate) values (90, 1, 90, '2000-01-01')");
            // This value becomes the button's caption, which is the text clicked below.
            statement.executeUpdate("insert into frm_AttributeValue (AttributeValueId, AttributeId, EntityId, EntityElementId, Value, SrvChangeDate) values (90, 13, -108, 90, 'Informacje', '2000-01-01')");
            statement.executeUpdate("insert into frm_ComponentActionCommand (ComponentActionCommandId, CommandId, ComponentActionTypeId, ComponentId, ContainerId, Ordinal, SrvChangeDate) values (90, 2, 6, 90, 34, 0, '2000-01-01')");
        }
        _host.launchLoggedIn(null);

        _host.command("click Informacje");

        // The button's command opens the About window's container, -140.
        assertEquals(-140, _host.top().getIntent().getIntExtra("containerId", 0));
        assertTrue(_host.until("Jan Nowak", 10));
    }
}
