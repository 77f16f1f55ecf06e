package mobile.touch.host;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * The tests of one area share one stand-in server (its store is target/test-server/CLASS.db) and one replicated
 * database: the first test logs the seed user in on a new device and replicates, its files are kept at its end, and
 * every later test starts the app on them and logs in. Each test begins on the dashboard. All tests of the JVM run in
 * one Robolectric sandbox (no test sets its own graphics, looper or SQLite mode): the native SQLite library loads once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public abstract class AreaTest {
    private static Process _server;
    private static String _serverOf;
    protected final Host _host = new Host();

    protected File store() {
        return new File("target/test-server/" + getClass().getSimpleName() + ".db");
    }

    private File saved() {
        return new File("target/test-data/" + getClass().getSimpleName());
    }

    /** The server's store, to read what the app uploaded or to change what the next sync brings down. */
    protected Connection server() throws Exception {
        return DriverManager.getConnection("jdbc:sqlite:" + store().getPath());
    }

    /**
     * In the visit window: opens the 'Wizyta' list and picks the visit row '<customer> <date>', found through the list's
     * quick-search box (shown from 20 visits on) or, in a shorter list, scrolled to its end when it is not in sight.
     */
    protected void chooseVisit(String row) throws Exception {
        _host.command("click Wizyta");
        _host.command("search " + row);
        if (!_host.until(row, 0)) {
            _host.command("swipe 640,600 640,500 640,400 640,300 640,200");
        }
        _host.command("click " + row);
    }

    /** Clicks 'Dalej' until the top window shows that text: a busy machine can still be in the wizard's one-second guard after the 'Dalej' before (Wizard._nextListener), which drops the click. */
    protected boolean next(String text) throws Exception {
        for (int i = 0; i < 5; i++) {
            _host.command("click Dalej");
            if (_host.until(text, 10)) {
                return true;
            }
        }
        return false;
    }

    @Before
    public void startOnTheDashboard() throws Exception {
        if (!getClass().getName().equals(_serverOf)) {
            stopServer();
            store().delete();
            FileUtils.deleteDirectory(saved());
            _server = Launcher.startServer("--store", store().getPath());
            _serverOf = getClass().getName();
        }
        Host.closeDatabase();
        _host.launchLoggedIn(saved());
    }

    @After
    public void keepTheDatabase() throws Exception {
        if (!saved().isDirectory()) {
            _host.save(saved());
        }
        Host.closeDatabase();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (_server != null) {
            _server.destroy();
            _server.waitFor();
            _server = null;
            _serverOf = null;
        }
    }
}
