package mobile.touch.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import mobile.touch.host.Host;
import mobile.touch.host.Launcher;
import zallatia.common.dictionary.ContextType;
import zallatia.common.dictionary.Dictionary;
import zallatia.data.sqlclient.DataBaseManager;

/**
 * The login window against the stand-in server (stubs/server), driven as the launcher's host does: the seed user
 * jnowak / Start123 on an empty database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class LoginActivityTest {
    @Rule
    public final TestName _name = new TestName();
    private final Host _host = new Host();
    private File _store;
    private Process _server;

    /** A new process of the app has no database open; an earlier test's stays open in this JVM. */
    private static void closeDatabase() throws Exception {
        if (DataBaseManager.getInstance().hasDbManager()) {
            DataBaseManager.getInstance().getDbManager().destroyDbConnector();
        }
    }

    @Before
    public void startServerAndApp() throws Exception {
        _store = new File("target/test-server/" + _name.getMethodName() + ".db");
        _store.delete();
        _server = Launcher.startServer("--store", _store.getPath());
        closeDatabase();
        _host.launch();
    }

    @After
    public void stopServerAndApp() throws Exception {
        _server.destroy();
        _server.waitFor();
        closeDatabase();
    }

    /** Waits for the text on the top window, closing as a user would the error windows the app opens for what this host lacks (/system/bin/cat). */
    private boolean await(String text) throws Exception {
        for (int i = 0; i < 120; i++) {
            if (_host.until(text, 1)) {
                return true;
            }
            if (_host.top() instanceof ErrorActivity) {
                _host.command("back");
            }
        }
        return false;
    }

    private void login(String password) throws Exception {
        _host.command("type 0 jnowak");
        _host.command("type 1 " + password);
        _host.command("click Login");
    }

    private void replicate() throws Exception {
        assertTrue(await("Replicate"));
        _host.command("click Replicate");
        assertTrue(await("OK"));
        _host.command("click OK");
    }

    @Test
    public void firstLoginReplicatesTheDatabaseAndOpensTheDashboard() throws Exception {
        login("Start123");
        replicate();

        assertTrue(await("Pulpit"));
        assertEquals(34, _host.top().getIntent().getIntExtra("containerId", 0));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheAppsMessage() throws Exception {
        login("Start124");

        assertTrue(await(Dictionary.getInstance().translate("f3e75c5c-7826-46a3-88e1-e5b863d9d31d",
                "Nazwa użytkownika lub hasło nie jest poprawne. Spróbuj ponownie.", ContextType.UserMessage)));
        assertTrue(_host.top() instanceof LoginActivity);
    }

    @Test
    public void theNextSynchronizationUploadsTheSessionTheAppLogged() throws Exception {
        login("Start123");
        replicate();
        assertTrue(await("Synchronizacja"));
        _host.command("click Synchronizacja");
        replicate();

        try (Connection store = DriverManager.getConnection("jdbc:sqlite:" + _store.getPath());
             ResultSet rows = store.createStatement().executeQuery("select count(*) from dbo_SessionLog where Login = 'jnowak' and PartyRoleId = 1")) {
            assertTrue(rows.next());
            assertEquals(1, rows.getInt(1));
        }
    }
}
