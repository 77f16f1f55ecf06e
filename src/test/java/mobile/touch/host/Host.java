package mobile.touch.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zallatia.data.sqlclient.DataBaseManager;

/**
 * The host's part of an Android start, under Robolectric: creates the application (Robolectric does it from the
 * manifest), gives it the sticky battery state, network time setting, Bluetooth address, memory card, storage (this machine's disk), PATH (no su: not rooted) and uptime (two days) of a device, starts the
 * launcher activity, follows every activity and service the app starts, and reads commands on standard input: views,
 * click TEXT, tap CLASS [N], tap X Y, press X Y (a long press), draw X,Y X,Y..., swipe X,Y X,Y..., camera TEXT, choose FILE, pick LABEL, type N TEXT, search TEXT, back,
 * location LAT LON [ACCURACY], network off|wifi|mobile,
 * clock auto|manual, unknownsources on|off, bluetooth off|NAME ADDRESS, printer on|off, scanner on NAME|off|data TEXT, home, resume, alarm, notification ACTION,
 * js BRIDGE METHOD ARG... (the page's script calling the app's JS bridge), geocode LAT LON ADDRESS, answer TEXT,
 * crash TEXT,
 * png FILE, wait SECONDS, until TEXT (waits up to 120 s), quit. It prints activity changes, dialogs, toasts and
 * errors; the app's log goes to target/logcat.txt (or -Dhost.log), with its debug messages and the stack traces of
 * handled errors when -Dhost.debug=true. With -Dhost.data=DIR the app's files (database,
 * preferences) outlive the run, as on a device: they are put back at the next start and saved at quit. A device has
 * /system/bin/cat, which the app runs to read /proc/meminfo: where this machine lacks it, it is linked to /bin/cat.
 * Tests drive it through launch, launchLoggedIn, command and until.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class Host {
    private final PrintStream _out = System.out;
    private final List<ActivityController<? extends Activity>> _activities = new ArrayList<>();
    private final java.util.Map<Class<?>, org.robolectric.android.controller.ServiceController<? extends android.app.Service>> _services = new java.util.HashMap<>();
    private final Set<android.app.Notification> _notified = new HashSet<>();
    /** Activities covered by a newer one: paused, and stopped (window hidden) when that one fills the screen. */
    private final Set<ActivityController<? extends Activity>> _paused = new HashSet<>();
    private final Set<ActivityController<? extends Activity>> _stopped = new HashSet<>();
    private Dialog _lastDialog;
    private Toast _lastToast;
    /** The main looper's clock follows this machine's: delayed messages run when their time has come. */
    private long _clock;
    private Intent _lastIntent;
    private final java.util.Map<ActivityController<? extends Activity>, Intent> _forResult = new java.util.HashMap<>();
    private Bitmap _frame;

    @Test
    public void run() throws Exception {
        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    commands.add(line);
                }
            } catch (Exception ignored) {
            }
            commands.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        launch();
        _out.println("ready");
        while (true) {
            String command = commands.poll(100, TimeUnit.MILLISECONDS);
            if (command == null) {
                settle(0);
                continue;
            }
            command = command.trim();
            if (command.isEmpty()) {
                continue;
            }
            if (command.equals("quit")) {
                break;
            }
            command(command);
        }
        String saved = System.getProperty("host.data");
        if (saved != null) {
            save(new File(saved));
        }
    }

    /** The status of the last exit the app asked for (System.exit, Runtime.exit), or null. */
    public static Integer exited() {
        return ExitGuard._status;
    }

    /**
     * The end of the app's process: an exit asked for by the app's code (not the host's or the test runner's) is
     * printed and refused, so that this JVM, which plays the device, goes on.
     */
    private static class ExitGuard extends SecurityManager {
        private static volatile Integer _status;

        @Override
        public void checkPermission(java.security.Permission permission) {
        }

        @Override
        public void checkPermission(java.security.Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            Class<?>[] stack = getClassContext();
            for (int i = 1; i < stack.length; i++) {
                String name = stack[i].getName();
                if (name.startsWith("mobile.touch.host.")) {
                    return;
                }
                if (name.startsWith("mobile.touch.") || name.startsWith("neon.") || name.startsWith("zallatia.") || name.startsWith("org.acra.")) {
                    _status = status;
                    System.out.println("process: exit " + status);
                    endTransaction();
                    throw new ProcessExit(status);
                }
            }
        }

        /**
         * The database transaction the process left open ends with it uncommitted, as SQLite drops it when a device's
         * process dies: what runs on in this JVM finds the rows of the last commit.
         */
        private static void endTransaction() {
            try {
                if (DataBaseManager.getInstance().hasDbManager() && DataBaseManager.getInstance().getDbManager().isDefaultConnectorOpen()) {
                    DataBaseManager.getInstance().getDbManager().getDbConnector().rollbackTransaction();
                }
                zallatia.sqlite3.SQLite3 database = zallatia.sqlite3.SQLite3.getInstance();
                if (ReflectionHelpers.<Boolean>getField(database, "_inTransaction")) {
                    database.rollbackTransaction();
                }
            } catch (Exception error) {
                System.out.println("error: ending the transaction: " + error);
            }
        }
    }

    /** Unwinds the thread that ended the app's process; the app's own handlers (catch Exception) let it pass. */
    private static class ProcessExit extends Error {
        ProcessExit(int status) {
            super("the app's process ends with " + status);
        }
    }

    /**
     * A new process of the app has no database open; an earlier test's stays open in this JVM, and so do the entity
     * repositories the app keeps, each holding that database's connector, and the record of the wizards, the documents
     * open in them and the visit in progress.
     */
    public static void closeDatabase() throws Exception {
        if (DataBaseManager.getInstance().hasDbManager()) {
            DataBaseManager.getInstance().getDbManager().destroyDbConnector();
        }
        mobile.touch.repository.RepositoryFactory.getInstance().clearCache();
        ReflectionHelpers.setStaticField(zallatia.common.WizardInProgressInfoProvider.class, "_instance", null);
        ReflectionHelpers.setStaticField(mobile.touch.component.basicdocument.BasicDocumentInWizardManager.class, "_instance", null);
        ReflectionHelpers.setStaticField(mobile.touch.repository.communication.CommunicationStateInfoProvider.class, "_instance", null);
        ReflectionHelpers.setStaticField(mobile.touch.controls.rao.RAOManager.class, "_instance", null);
    }

    /** Keeps the app's files (database, preferences) in the folder, as a device keeps them between runs. */
    public void save(File folder) throws Exception {
        closeDatabase();
        FileUtils.deleteDirectory(folder);
        FileUtils.copyDirectory(RuntimeEnvironment.getApplication().getDataDir(), folder);
    }

    /**
     * The seed user logs in and reaches the dashboard: on a new device through the first replication, or, with the
     * folder of an earlier run (save), on the database kept there.
     */
    public void launchLoggedIn(File saved) throws Exception {
        boolean isReplicated = saved != null && saved.isDirectory();
        launch(isReplicated ? saved : null);
        command("type 0 jnowak");
        command("type 1 Start123");
        command("click Login");
        if (!isReplicated) {
            replicate();
        }
        long end = System.currentTimeMillis() + 120_000;
        while (_activities.isEmpty() || top().getIntent().getIntExtra("containerId", 0) != 34) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the dashboard did not open");
            }
            settle(0);
        }
    }

    /** In the replication window: Replicate, then OK once it has ended. */
    public void replicate() throws Exception {
        if (!until("Replicate", 120)) {
            throw new AssertionError("no replication window");
        }
        command("click Replicate");
        if (!until("OK", 120)) {
            throw new AssertionError("the replication did not end");
        }
        command("click OK");
    }

    /** Starts the app as Android does: the launcher activity of its manifest, on a device with a battery and network time. */
    public void launch() throws Exception {
        String saved = System.getProperty("host.data");
        launch(saved == null ? null : new File(saved));
    }

    /** Starts the app with the files of an earlier run (see save), or as newly installed when the folder is null or absent. */
    public void launch(File saved) throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            _out.println("error: uncaught in " + thread.getName() + ": " + error);
            error.printStackTrace(_out);
        });
        // A new process: no event bus subscribers, alarm manager or window definitions of an earlier one in this JVM.
        ReflectionHelpers.setStaticField(org.greenrobot.eventbus.EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(mobile.touch.core.TouchAlarmManager.class, "_instance", null);
        neon.core.ContainerDataManager.getInstance().clearCache();
        endTimersOfTheLastProcess();
        if (!(System.getSecurityManager() instanceof ExitGuard)) {
            System.setSecurityManager(new ExitGuard());
        }
        ShadowView.setUseRealViewAnimations(true);
        ShadowLog.stream = new PrintStream(new FileOutputStream(System.getProperty("host.log", "target/logcat.txt")), true);
        Application application = RuntimeEnvironment.getApplication();
        _out.println("application: " + application.getClass().getName());
        zallatia.common.Debug.initialize(Boolean.getBoolean("host.debug"));
        keepBinaryValuesIn(application.getFilesDir());
        if (saved != null && saved.isDirectory()) {
            FileUtils.copyDirectory(saved, application.getDataDir());
            ReflectionHelpers.callInstanceMethod(application.getBaseContext(), "reloadSharedPreferences");
        }
        application.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Settings.Global.putInt(application.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Secure.putString(application.getContentResolver(), "bluetooth_address", "02:00:5E:10:00:01");
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofDays(2));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File disk = application.getDataDir();
        for (File storage : new File[] { android.os.Environment.getDataDirectory(), android.os.Environment.getExternalStorageDirectory() }) {
            org.robolectric.shadows.ShadowStatFs.registerStats(storage, (int) (disk.getTotalSpace() / 4096), (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        }
        ReflectionHelpers.<java.util.Map<String, String>>getField(System.getenv(), "m").put("PATH", "/product/bin:/system/bin:/system/xbin:/vendor/bin");
        Path cat = Paths.get("/system/bin/cat");
        if (!Files.exists(cat)) {
            Files.createDirectories(cat.getParent());
            Files.createSymbolicLink(cat, Paths.get("/bin/cat"));
        }
        start(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
        settle(2000);
    }

    /**
     * The timers an earlier process of the app left running in this JVM (a list's reminder check every five minutes, the
     * device info's save) end with that process, as its threads do on a device, and do not run into this one.
     */
    private static void endTimersOfTheLastProcess() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getName().equals("java.util.TimerThread")) {
                Object queue = ReflectionHelpers.getField(thread, "queue");
                synchronized (queue) {
                    ReflectionHelpers.setField(thread, "newTasksMayBeScheduled", false);
                    ReflectionHelpers.callInstanceMethod(queue, "clear");
                    queue.notify();
                }
            }
        }
    }

    /**
     * The repository of binary attribute values takes its folder (files/binaryFiles/TABLE, as ExternalFileManager
     * names it) once, into a final static, when its class loads: in this JVM that is an earlier test's files folder,
     * where this process's archives and pictures are not. A new process's class takes its own.
     */
    private static void keepBinaryValuesIn(File files) throws Exception {
        java.lang.reflect.Field field = mobile.touch.repository.attribute.AttributeBinaryValueRepository.class.getDeclaredField("Directory");
        java.lang.reflect.Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        File directory = new File(files, "binaryFiles/" + mobile.touch.repository.attribute.AttributeBinaryValueRepository.TableName);
        directory.mkdirs();
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), directory);
    }

    /** Runs one command line (see the class comment), then lets the app settle for a second. */
    public void command(String command) throws Exception {
        try {
            execute(command);
        } catch (ProcessExit exit) {
        } catch (Throwable error) {
            _out.println("error: " + error);
        }
        settle(1000);
        _out.println("ok");
    }

    /** Waits up to the given time until the top window shows a view with this text. */
    public boolean until(String text, double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (find(topView(), text) == null) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            settle(0);
        }
        return true;
    }

    /** The commands of a finger on the screen. */
    private static final Set<String> FINGER = Set.of("click", "tap", "press", "draw", "swipe", "cell", "pick");

    private void execute(String command) throws Exception {
        String[] parts = command.split(" ", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        View window = topView();
        if (FINGER.contains(parts[0]) && window != null && window.getViewRootImpl() != null && window.getHandler().getLooper() == Looper.myLooper()) {
            // A finger's touch puts the window back in touch mode, as a device's input does after the app left it
            // (a list's requestFocusFromTouch): out of it, the focused view draws the platform's focus highlight.
            // Only on the window's own thread, where a device delivers the touch (a dialog a timer opened has its own).
            ReflectionHelpers.callInstanceMethod(window.getViewRootImpl(), "ensureTouchMode", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        }
        switch (parts[0]) {
            case "views":
                listViews(topView(), 0);
                break;
            case "click":
                View view = find(topView(), argument, true, true);
                view = view != null ? view : findInPopupMenus(argument, true);
                view = view != null ? view : find(topView(), argument, true, false);
                view = view != null ? view : findInPopupMenus(argument, false);
                if (view == null) {
                    _out.println("error: no view with text '" + argument + "'");
                } else if (!reachable(view)) {
                    _out.println("error: the view with text '" + argument + "' is off screen");
                } else if (!view.isEnabled()) {
                    _out.println("error: the view with text '" + argument + "' is disabled");
                } else {
                    while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                        view = (View) view.getParent();
                    }
                    if (!view.isClickable() && view.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) view.getParent();
                        int position = list.getPositionForView(view);
                        list.performItemClick(view, position, list.getItemIdAtPosition(position));
                    } else {
                        view.performClick();
                    }
                }
                break;
            case "type":
                String[] typed = argument.split(" ", 2);
                List<EditText> fields = new ArrayList<>();
                collectFields(topView(), fields);
                int index = Integer.parseInt(typed[0]);
                if (index < 0 || index >= fields.size()) {
                    _out.println("error: there are " + fields.size() + " fields");
                } else if (!fields.get(index).isEnabled()) {
                    _out.println("error: the field " + index + " is disabled");
                } else {
                    fields.get(index).requestFocus();
                    fields.get(index).setText(typed.length > 1 ? typed[1] : "");
                    if (!(fields.get(index) instanceof AutoCompleteTextView)) {
                        fields.get(index).clearFocus();
                    }
                }
                break;
            case "pick":
                pick(argument);
                break;
            case "search":
                search(topView(), argument);
                break;
            case "cell":
                cell(argument);
                break;
            case "back":
                Dialog dialog = shownDialog();
                for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (dialog != null) {
                        dialog.dispatchKeyEvent(key);
                    } else if (!_activities.isEmpty()) {
                        top().dispatchKeyEvent(key);
                    }
                }
                break;
            case "tap":
                tap(argument);
                break;
            case "press":
                String[] point = argument.split(" ");
                tapAt(Float.parseFloat(point[0]), Float.parseFloat(point[1]), android.view.ViewConfiguration.getLongPressTimeout() + 500);
                break;
            case "draw":
                draw(argument);
                break;
            case "swipe":
                stroke(topView(), argument);
                break;
            case "camera":
                camera(argument);
                break;
            case "choose":
                choose(argument);
                break;
            case "scan":
                scan(argument);
                break;
            case "png":
                savePng(argument.isEmpty() ? "screen.png" : argument);
                break;
            case "location":
                location(argument);
                break;
            case "geocode":
                geocode(argument);
                break;
            case "answer":
                answer(argument);
                break;
            case "wait":
                settle((long) (Double.parseDouble(argument) * 1000));
                break;
            case "crash":
                Thread crash = new Thread(() -> {
                    throw new IllegalStateException(argument.isEmpty() ? "crash" : argument);
                }, "crash");
                crash.start();
                crash.join();
                break;
            case "network":
                network(argument);
                break;
            case "alarm":
                alarm();
                break;
            case "notification":
                notificationAction(argument);
                break;
            case "home":
                _activities.get(_activities.size() - 1).pause().stop();
                break;
            case "resume":
                _activities.get(_activities.size() - 1).restart().resume();
                break;
            case "unknownsources":
                Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, argument.equals("on") ? 1 : 0);
                _out.println("unknown sources: " + argument);
                break;
            case "bluetooth":
                bluetooth(argument);
                break;
            case "scanner":
                scanner(argument);
                break;
            case "printer":
                printer(argument);
                break;
            case "clock":
                Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, argument.equals("auto") ? 1 : 0);
                _out.println("clock: " + argument);
                break;
            case "js":
                js(argument);
                break;
            case "until":
                if (!until(argument, 120)) {
                    _out.println("error: no view with text '" + argument + "' after 120 seconds");
                }
                break;
            default:
                _out.println("commands: views | click TEXT | tap CLASS [N] | tap X Y | press X Y | draw X,Y X,Y... | swipe X,Y X,Y... | camera TEXT | choose FILE | pick LABEL | type N TEXT | search TEXT | cell ROW COL TEXT | back | location LAT LON [ACCURACY] | png FILE | wait SECONDS | until TEXT | network off|wifi|mobile | clock auto|manual | home | resume | crash TEXT | js BRIDGE METHOD ARG... | quit");
        }
    }

    /** The web view of the top window, or null. */
    public android.webkit.WebView webView() {
        return webView(topView());
    }

    private static android.webkit.WebView webView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Calls a method of a JS bridge the page's web view holds, as the page's script would (numbers for int parameters, "a quoted text" for one argument with spaces), then prints the page and the script the app sent back. */
    private void js(String argument) throws Exception {
        List<String> words = new ArrayList<>();
        java.util.regex.Matcher word = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(argument);
        while (word.find()) {
            words.add(word.group(1) != null ? word.group(1) : word.group(2));
        }
        String[] call = words.toArray(new String[0]);
        android.webkit.WebView web = webView();
        Object bridge = web == null || call.length < 2 ? null : shadowOf(web).getJavascriptInterface(call[0]);
        if (bridge == null) {
            _out.println("error: no page with the bridge '" + call[0] + "'");
            return;
        }
        for (java.lang.reflect.Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(call[1]) && method.getParameterCount() == call.length - 2 && method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                Object[] values = new Object[call.length - 2];
                for (int i = 0; i < values.length; i++) {
                    values[i] = method.getParameterTypes()[i] == int.class ? Integer.parseInt(call[i + 2]) : call[i + 2].equals("null") ? null : call[i + 2];
                }
                String before = shadowOf(web).getLastEvaluatedJavascript();
                Object result = method.invoke(bridge, values);
                settle(0);
                _out.println("page: " + shadowOf(web).getLastLoadedUrl());
                String script = shadowOf(web).getLastEvaluatedJavascript();
                _out.println("js: " + (result != null ? result : script != null && !script.equals(before) ? script : "done"));
                return;
            }
        }
        _out.println("error: the bridge '" + call[0] + "' has no method " + call[1] + " with " + (call.length - 2) + " arguments");
    }

    /** Types the text into the quick-search box of the list shown, if it shows one (from 20 rows on); a list without one is left as it is. */
    private boolean search(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        List<EditText> fields = new ArrayList<>();
        if (view instanceof zallatia.controls.multirowlist.filter.QuickSearchView) {
            collectFields(view, fields);
        }
        if (!fields.isEmpty()) {
            fields.get(0).setText(text);
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (search(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    /** Clicks the control a label names (the view after the label in its parent), e.g. a combo box showing no text yet; a disabled one is refused, as click refuses it. */
    private void pick(String label) {
        View view = find(topView(), label);
        ViewGroup parent = view == null ? null : (ViewGroup) view.getParent();
        int index = parent == null ? -1 : parent.indexOfChild(view) + 1;
        if (index <= 0 || index >= parent.getChildCount()) {
            _out.println("error: no control labelled '" + label + "'");
        } else if (!reachable(parent.getChildAt(index))) {
            _out.println("error: the control labelled '" + label + "' is off screen");
        } else if (!parent.getChildAt(index).isEnabled()) {
            _out.println("error: the control labelled '" + label + "' is disabled");
        } else {
            parent.getChildAt(index).performClick();
        }
    }

    /** The device's network: off, wifi or mobile (Robolectric's ConnectivityManager). */
    private void network(String state) {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(state.equals("off") ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                state.equals("wifi") ? android.net.ConnectivityManager.TYPE_WIFI : android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        _out.println("network: " + state);
    }

    /** The device's Bluetooth: "off", or on with one more paired device (NAME ADDRESS), as the system settings pair it. */
    private void bluetooth(String argument) {
        android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT, android.Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter).setEnabled(!argument.equals("off"));
        if (!argument.equals("off")) {
            int space = argument.lastIndexOf(' ');
            android.bluetooth.BluetoothDevice device = org.robolectric.shadows.ShadowBluetoothDevice.newInstance(argument.substring(space + 1));
            shadowOf(device).setName(argument.substring(0, space));
            Set<android.bluetooth.BluetoothDevice> paired = new HashSet<>(adapter.getBondedDevices());
            paired.add(device);
            shadowOf(adapter).setBondedDevices(paired);
        }
        _out.println("bluetooth: " + argument);
    }

    /** The external Bluetooth scanner (ScanAPI stand-in): "on NAME" connects it, "data TEXT" reads a code, "off" disconnects it. */
    private void scanner(String argument) {
        String[] parts = argument.split(" ", 2);
        String value = parts.length > 1 ? parts[1] : "";
        boolean posted = parts[0].equals("on") ? com.SocketMobile.ScanAPI.SktClassFactory.arrive(value)
                : parts[0].equals("data") ? com.SocketMobile.ScanAPI.SktClassFactory.decode(value) : com.SocketMobile.ScanAPI.SktClassFactory.remove();
        _out.println(posted ? "scanner: " + argument : "error: no scanner (ScanAPI not open or no scanner on)");
    }

    private static java.net.ServerSocket _printer;
    private static Thread _printerThread;
    private static final java.util.Set<java.net.Socket> _printerLinks = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private static final java.io.ByteArrayOutputStream _printed = new java.io.ByteArrayOutputStream();

    /**
     * The paired printer: "on" listens on 127.0.0.1:9100, where the Zebra stand-in's Bluetooth links go
     * (zebra.bluetooth.target), answers the status queries and keeps the other bytes each link sends; "off" stops
     * answering and breaks the open link.
     */
    private void printer(String argument) throws Exception {
        System.setProperty("zebra.bluetooth.target", "tcp:127.0.0.1:9100");
        for (java.net.Socket link : _printerLinks) {
            link.close();
        }
        android.bluetooth.BluetoothSocket handed = org.robolectric.util.ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket");
        if (handed != null) {
            handed.close();
        }
        if (_printer != null) {
            _printer.close();
            // the port is free once the listener's thread has left accept
            _printerThread.join();
            _printer = null;
        }
        android.bluetooth.BluetoothSocket socket = printerSocket();
        if (argument.equals("on")) {
            java.net.ServerSocket listener = new java.net.ServerSocket(9100, 5, java.net.InetAddress.getLoopbackAddress());
            _printer = listener;
            Thread thread = new Thread(() -> {
                while (!listener.isClosed()) {
                    try (java.net.Socket link = listener.accept()) {
                        _printerLinks.add(link);
                        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
                        try {
                            byte[] buffer = new byte[8192];
                            for (int length; (length = link.getInputStream().read(buffer)) >= 0;) {
                                // a status query (the stand-ins' DLE EOT 1, ~HQES) is answered, not printed
                                byte[] read = java.util.Arrays.copyOf(buffer, length);
                                if (java.util.Arrays.equals(read, new byte[] { 0x10, 0x04, 0x01 })) {
                                    link.getOutputStream().write(0x12);
                                } else if (new String(read, java.nio.charset.StandardCharsets.US_ASCII).equals("~HQES\r\n")) {
                                    link.getOutputStream().write("\u0002PRINTER STATUS\r\n ERRORS: 0 00000000 00000000\r\n WARNINGS: 0 00000000 00000000\u0003\r\n".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
                                } else {
                                    bytes.write(read);
                                }
                            }
                        } finally {
                            // also when "printer off" breaks the link
                            synchronized (_printed) {
                                _printed.write(bytes.toByteArray());
                            }
                            _out.println("printer: " + bytes.size() + " bytes");
                        }
                    } catch (java.io.IOException closed) {
                    }
                    _printerLinks.removeIf(java.net.Socket::isClosed);
                }
            });
            thread.setDaemon(true);
            thread.start();
            _printerThread = thread;
        } else {
            socket.close();
        }
        _out.println("printer: " + argument);
    }

    /**
     * The Bluetooth socket that the paired devices hand out (Robolectric's one socket) goes to the printer listener:
     * one link from the first byte written until the app closes the socket; once it is connected, the next socket
     * handed out is a new one (a printer that is off hands out a closed one).
     */
    private static android.bluetooth.BluetoothSocket printerSocket() {
        android.bluetooth.BluetoothSocket socket = org.robolectric.shadow.api.Shadow.newInstanceOf(android.bluetooth.BluetoothSocket.class);
        org.robolectric.util.ReflectionHelpers.setStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket", socket);
        java.util.concurrent.atomic.AtomicReference<java.net.Socket> link = new java.util.concurrent.atomic.AtomicReference<>();
        shadowOf(socket).setOutputStream(new java.io.PipedOutputStream() {
            @Override
            public synchronized void write(byte[] bytes, int offset, int length) throws java.io.IOException {
                if (link.get() == null) {
                    link.set(new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), 9100));
                }
                link.get().getOutputStream().write(bytes, offset, length);
            }

            @Override
            public void write(int b) throws java.io.IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void flush() {
            }
        });
        // what the printer answers on that link (nothing before the first byte written)
        org.robolectric.util.ReflectionHelpers.setField(shadowOf(socket), "inputStream", new java.io.InputStream() {
            @Override
            public int read(byte[] bytes, int offset, int length) throws java.io.IOException {
                return link.get() == null ? -1 : link.get().getInputStream().read(bytes, offset, length);
            }

            @Override
            public int read() throws java.io.IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
            }
        });
        Thread thread = new Thread(() -> {
            try {
                while (!socket.isConnected() && org.robolectric.util.ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket") == socket) {
                    Thread.sleep(50);
                }
                if (socket.isConnected() && org.robolectric.util.ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket") == socket) {
                    printerSocket();
                }
                while (socket.isConnected()) {
                    Thread.sleep(50);
                }
                if (link.get() != null) {
                    link.get().close();
                }
            } catch (Exception stopped) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    /** What the printer received so far. */
    public static byte[] printed() {
        synchronized (_printed) {
            return _printed.toByteArray();
        }
    }

    /** A modal dialog runs its own message loop: until a view with that text shows (up to 60 s: a dialog that a timeout opens, as the location check does after 10 s, may show late on a busy machine), a click on it is posted into the main queue. */
    private void answer(String text) {
        android.os.Handler main = new android.os.Handler(Looper.getMainLooper());
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        Thread answer = new Thread(() -> {
            for (int i = 0; i < 120 && !done.get(); i++) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
                main.post(() -> {
                    // A dialog that has just opened is laid out once its loop runs: it is answered when its button can be touched.
                    View button = done.get() ? null : find(topView(), text);
                    if (button != null && reachable(button)) {
                        done.set(true);
                        try {
                            execute("click " + text);
                        } catch (Exception e) {
                            _out.println("error: " + e);
                        }
                    }
                });
            }
        }, "answer");
        answer.setDaemon(true);
        answer.start();
        _out.println("answer: " + text);
    }

    /** The device's GPS gets a fix (latitude, longitude, accuracy in metres, 10 by default), as a location provider reports it. */
    private void location(String argument) {
        String[] parts = argument.split(" ");
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(parts[0]));
        fix.setLongitude(Double.parseDouble(parts[1]));
        fix.setAccuracy(parts.length > 2 ? Float.parseFloat(parts[2]) : 10f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        android.location.LocationManager manager = (android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(fix);
        _out.println("location: " + fix.getLatitude() + " " + fix.getLongitude() + " ±" + fix.getAccuracy() + " m");
    }

    /** geocode LAT LON ADDRESS: the device's geocoding service finds the address there. */
    private void geocode(String argument) {
        String[] parts = argument.split(" ", 3);
        ShadowPlacesGeocoder.place(parts[2], Double.parseDouble(parts[0]), Double.parseDouble(parts[1]));
        _out.println("geocode: " + parts[2] + " at " + parts[0] + " " + parts[1]);
    }

    private void start(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            _lastIntent = intent;
            StringBuilder extras = new StringBuilder();
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    extras.append(' ').append(key).append('=').append(java.util.Arrays.deepToString(new Object[] { intent.getExtras().get(key) }));
                }
            }
            _out.println("intent: " + intent.getAction() + " " + intent.getDataString() + " " + intent.getType() + extras);
            return;
        }
        try {
            Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
            _out.println("activity: start " + type.getSimpleName() + describe(intent));
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            ActivityController<? extends Activity> covered = _activities.isEmpty() ? null : _activities.get(_activities.size() - 1);
            if (covered != null && !covered.get().isFinishing() && _paused.add(covered)) {
                covered.pause();
            }
            _activities.add(controller);
            controller.setup();
            if (covered != null) {
                covered.windowFocusChanged(false);
            }
            controller.windowFocusChanged(true);
            if (covered != null && _paused.contains(covered) && !controller.get().getWindow().isFloating() && _stopped.add(covered)) {
                covered.stop();
                covered.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
            }
        } catch (Throwable error) {
            _out.println("error: starting " + component.getClassName() + ": " + error);
            error.printStackTrace(_out);
        }
    }

    /** The next alarm the app set goes off, as when its time comes. */
    private void alarm() throws Exception {
        android.app.AlarmManager manager = (android.app.AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = shadowOf(manager).peekNextScheduledAlarm();
        if (next == null) {
            _out.println("alarm: none set");
        } else {
            _out.println("alarm: " + new java.util.Date(next.getTriggerAtMs()));
            shadowOf(manager).fireAlarm(next);
        }
    }

    /** The user taps the action of the latest notification that shows this title. */
    private void notificationAction(String title) throws Exception {
        List<android.app.Notification> notifications = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (int n = notifications.size() - 1; n >= 0; n--) {
            android.app.Notification.Action[] actions = notifications.get(n).actions;
            for (int i = 0; actions != null && i < actions.length; i++) {
                if (title.equalsIgnoreCase(String.valueOf(actions[i].title))) {
                    actions[i].actionIntent.send();
                    return;
                }
            }
        }
        _out.println("error: no notification action '" + title + "'");
    }

    /** Android creates a started service once and hands it each start command. */
    private void startService(Intent intent) {
        try {
            Class<? extends android.app.Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class);
            org.robolectric.android.controller.ServiceController<? extends android.app.Service> controller = _services.get(type);
            if (controller == null) {
                _out.println("service: start " + type.getSimpleName());
                controller = Robolectric.buildService(type, intent).create();
                _services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, _services.size());
        } catch (Throwable error) {
            _out.println("error: starting service " + intent + ": " + error);
        }
    }

    /** The activity under a closed one comes back as on a device: restarted and shown again if it was stopped, then resumed. */
    private void uncover(ActivityController<? extends Activity> controller) {
        if (_stopped.remove(controller)) {
            controller.restart();
            controller.get().getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
        }
        _paused.remove(controller);
        controller.resume();
        controller.windowFocusChanged(true);
    }

    private static String describe(Intent intent) {
        return intent.hasExtra("containerId") ? " (container " + intent.getIntExtra("containerId", 0) + ")" : intent.hasExtra("ErrorMessage") ? ": " + intent.getStringExtra("ErrorMessage") : "";
    }

    /** The app's database, read only: a writable connection of this second SQLite library, closed as its last one, would checkpoint and delete the app's open WAL. */
    public static java.sql.Connection appDatabase() throws Exception {
        org.sqlite.SQLiteConfig readOnly = new org.sqlite.SQLiteConfig();
        readOnly.setReadOnly(true);
        return readOnly.createConnection("jdbc:sqlite:" + RuntimeEnvironment.getApplication().getDatabasePath("database.db").getPath());
    }

    /** The last intent the app sent to another app (a call, an e-mail, a map), or null. */
    public Intent lastIntent() {
        return _lastIntent;
    }

    public Activity top() {
        return _activities.get(_activities.size() - 1).get();
    }

    /** Draws the top window as a device's screen does each frame, which is what runs the views' animations. */
    private void drawFrame() {
        View decor = _activities.isEmpty() ? null : top().getWindow().getDecorView();
        if (decor == null || decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        if (_frame == null || _frame.getWidth() != decor.getWidth() || _frame.getHeight() != decor.getHeight()) {
            _frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        Object attachInfo = ReflectionHelpers.getField(decor, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        decor.draw(new Canvas(_frame));
    }

    /** Runs the main looper until the app is quiet, following started and finished activities. */
    private void settle(long atLeastMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + atLeastMillis;
        do {
            long now = System.currentTimeMillis();
            try {
                // The messages due run one by one, each on this machine's time as on a device, so that one which posts itself again (a fling) sees time pass and ends.
                org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
                while (true) {
                    org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(_clock == 0 ? 0 : Math.max(0, now - _clock)));
                    _clock = now;
                    long next = looper.getNextScheduledTaskTime().toMillis();
                    if (next == 0 || next > SystemClock.uptimeMillis()) {
                        break;
                    }
                    looper.runOneTask();
                    now = System.currentTimeMillis();
                }
            } catch (ProcessExit exit) {
            }
            _clock = now;
            drawFrame();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            for (int i = 0; next == null && i < _activities.size(); i++) {
                next = shadowOf(_activities.get(i).get()).getNextStartedActivity();
            }
            if (next != null) {
                org.robolectric.shadows.ShadowActivity.IntentForResult forResult = _activities.isEmpty() ? null : shadowOf(top()).peekNextStartedActivityForResult();
                start(next);
                // A window outside the app's container windows (the camera scanner) started for a result hands it back when it closes.
                if (forResult != null && forResult.intent == next) {
                    shadowOf(top()).getNextStartedActivityForResult();
                    _forResult.put(_activities.get(_activities.size() - 1), next);
                }
                continue;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            for (int i = _activities.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> controller = _activities.get(i);
                if (controller.get().isFinishing()) {
                    _activities.remove(i);
                    _out.println("activity: finish " + controller.get().getClass().getSimpleName());
                    if (i > 0) {
                        returnResult(controller.get(), _activities.get(i - 1).get());
                    }
                    try {
                        if (!_paused.remove(controller)) {
                            controller.pause();
                        }
                        if (!_stopped.remove(controller)) {
                            controller.stop();
                        }
                        controller.destroy();
                    } catch (ProcessExit exit) {
                    } catch (Throwable error) {
                        _out.println("error: closing: " + error);
                    }
                    Intent request = _forResult.remove(controller);
                    if (request != null && i > 0 && !(controller.get() instanceof mobile.touch.core.activity.TouchActivity)) {
                        shadowOf(_activities.get(i - 1).get()).receiveResult(request, shadowOf(controller.get()).getResultCode(), shadowOf(controller.get()).getResultIntent());
                    }
                    if (i == _activities.size() && i > 0) {
                        uncover(_activities.get(i - 1));
                    }
                }
            }
            report();
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }

    /** An activity started for a result hands the result it set back to the one below it, as the system does when it finishes. */
    private void returnResult(Activity finished, Activity caller) {
        if (shadowOf(finished).getResultIntent() == null) {
            return;
        }
        try {
            shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } catch (RuntimeException notForResult) {
        }
    }

    private void report() {
        List<android.app.Notification> notifications = shadowOf((android.app.NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        for (android.app.Notification notification : notifications) {
            if (_notified.add(notification)) {
                StringBuilder actions = new StringBuilder();
                for (int i = 0; notification.actions != null && i < notification.actions.length; i++) {
                    actions.append(i == 0 ? " | actions: " : ", ").append(notification.actions[i].title);
                }
                _out.println("notification: " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | " + notification.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + actions);
            }
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != _lastToast) {
            _lastToast = toast;
            String text = ShadowToast.getTextOfLatestToast();
            _out.println("toast: " + (text == null || text.isEmpty() ? shownText(toast.getView()) : text));
        }
        Dialog dialog = shownDialog();
        if (dialog != null && dialog != _lastDialog) {
            _lastDialog = dialog;
            Activity owner = ownerOf(dialog);
            _out.println("dialog: " + dialog.getClass().getSimpleName() + (owner == null ? "" : " of " + owner.getClass().getSimpleName() + "@" + Integer.toHexString(owner.hashCode())));
            listTexts(dialog.getWindow().getDecorView());
        }
    }

    private static Activity ownerOf(Dialog dialog) {
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The latest dialog on screen that belongs to the top activity (another activity's dialogs are covered by it). */
    private Dialog shownDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            Activity owner = ownerOf(dialog);
            if (dialog.isShowing() && (owner == null || !_activities.isEmpty() && owner == top())) {
                return dialog;
            }
        }
        return null;
    }

    private View topView() {
        View popup = shownPopup();
        if (popup != null) {
            return popup;
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            return dialog.getWindow().getDecorView();
        }
        return _activities.isEmpty() ? null : top().getWindow().getDecorView();
    }

    /** The latest popup window on screen (an overflow menu), which covers the activity and its dialogs; a control's error tip (neither focusable nor closed by an outside touch) covers nothing. */
    private static View shownPopup() {
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            int flags = ((android.view.WindowManager.LayoutParams) root.getLayoutParams()).flags;
            boolean covers = (flags & android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0
                    || (flags & android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0;
            if (root.getClass().getName().startsWith("android.widget.PopupWindow") && root.isShown() && covers) {
                return root;
            }
        }
        return null;
    }

    /** A view showing this text in a popup menu on screen that covers nothing (a calendar's context menu beside its day). */
    private View findInPopupMenus(String text, boolean onScreen) {
        List<View> roots = ReflectionHelpers.getField(ReflectionHelpers.callStaticMethod(
                ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance"), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            View found = roots.get(i).getClass().getName().startsWith("android.widget.PopupWindow") && roots.get(i).isShown() ? find(roots.get(i), text, true, onScreen) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void listViews(View view, int depth) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder("  ".repeat(depth)).append(view.getClass().getSimpleName());
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            line.append(" '").append(text.getText()).append("'");
            if (text.getHint() != null) {
                line.append(" hint='").append(text.getHint()).append("'");
            }
        }
        if (view.getContentDescription() != null) {
            line.append(" desc='").append(view.getContentDescription()).append("'");
        }
        if (!view.isEnabled()) {
            line.append(" disabled");
        }
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        line.append(" @").append(at[0]).append(',').append(at[1]).append(' ').append(view.getWidth()).append('x').append(view.getHeight());
        if (view instanceof Checkable && ((Checkable) view).isChecked()) {
            line.append(" checked");
        }
        _out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                listViews(group.getChildAt(i), depth + 1);
            }
        }
    }

    /** The texts a view shows (a toast made of its own view, as a custom label), joined by spaces. */
    private static String shownText(View view) {
        String text = view instanceof TextView && ((TextView) view).getText() != null ? ((TextView) view).getText().toString() : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = shownText(((ViewGroup) view).getChildAt(i));
            text = text.isEmpty() || child.isEmpty() ? text + child : text + " " + child;
        }
        return text;
    }

    private void listTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText() != null && ((TextView) view).getText().length() > 0) {
            _out.println("  '" + ((TextView) view).getText() + "'");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                listTexts(group.getChildAt(i));
            }
        }
    }

    View find(View view, String text) {
        return find(view, text, false, false);
    }

    /** The first view showing the text; with clickable, the first that the user can tap (it or a parent takes clicks), with onScreen one a finger reaches. */
    private View find(View view, String text, boolean clickable, boolean onScreen) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).trim())
                || text.equalsIgnoreCase(String.valueOf(((TextView) view).getText()).split("\n")[0].trim()))
                || view.getContentDescription() != null && text.equalsIgnoreCase(view.getContentDescription().toString())
                || view instanceof TextView && ((TextView) view).getHint() != null && text.equalsIgnoreCase(((TextView) view).getHint().toString())) {
            View tapped = view;
            while (clickable && !tapped.isClickable() && tapped.getParent() instanceof View) {
                tapped = (View) tapped.getParent();
            }
            if ((!clickable || tapped.isClickable()) && (!onScreen || reachable(view))) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, clickable, onScreen);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** tap CLASS [N]: clicks the N-th (from 0; -1 the last) shown view of that class, for controls without text (check boxes, image buttons). */
    private void tap(String argument) throws InterruptedException {
        String[] parts = argument.split(" ");
        if (parts.length == 2 && parts[0].matches("\\d+") && parts[1].matches("\\d+")) {
            tapAt(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]), 0);
            return;
        }
        List<View> views = new ArrayList<>();
        collectViews(topView(), parts[0], views);
        int index = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
        index = index < 0 ? views.size() + index : index;
        if (index < 0 || index >= views.size()) {
            _out.println("error: there are " + views.size() + " views " + parts[0]);
        } else {
            View view = views.get(index);
            if (!reachable(view)) {
                _out.println("error: the view " + parts[0] + " " + index + " is off screen");
                return;
            }
            while (!view.isClickable() && view.getParent() instanceof View) {
                view = (View) view.getParent();
            }
            view.performClick();
        }
    }

    /**
     * Whether a finger could touch the view: shown, of some size, and inside its window's bounds (at most 1280×800) once
     * the scrolling containers that hold it have brought it in, as a user scrolls to it.
     */
    private static boolean reachable(View view) {
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return false;
        }
        view.requestRectangleOnScreen(new android.graphics.Rect(0, 0, view.getWidth(), view.getHeight()), true);
        android.graphics.Rect shown = new android.graphics.Rect();
        View root = view.getRootView();
        return view.getGlobalVisibleRect(shown) && shown.intersect(0, 0, Math.min(root.getWidth(), 1280), Math.min(root.getHeight(), 800));
    }

    /** cell ROW COL TEXT: taps the text cell of a table at ROW and COL (0-based, as laid out on screen) and types TEXT into the table's edit box, as its keyboard does. */
    private void cell(String argument) throws Exception {
        String[] parts = argument.split(" ", 3);
        List<View> cells = new ArrayList<>();
        collectViews(topView(), "TextCell", cells);
        java.util.TreeSet<Integer> tops = new java.util.TreeSet<>();
        java.util.TreeSet<Integer> lefts = new java.util.TreeSet<>();
        for (View cell : cells) {
            int[] at = new int[2];
            cell.getLocationInWindow(at);
            lefts.add(at[0]);
            tops.add(at[1]);
        }
        List<Integer> rows = new ArrayList<>(tops);
        List<Integer> columns = new ArrayList<>(lefts);
        int row = Integer.parseInt(parts[0]);
        int column = Integer.parseInt(parts[1]);
        for (View cell : cells) {
            int[] at = new int[2];
            cell.getLocationInWindow(at);
            if (row < rows.size() && column < columns.size() && at[1] == rows.get(row) && at[0] == columns.get(column)) {
                if (!reachable(cell)) {
                    _out.println("error: the cell " + row + " " + column + " is off screen");
                    return;
                }
                View table = cell;
                while (!(table instanceof zallatia.controls.table.TableView)) {
                    table = (View) table.getParent();
                }
                cell.performClick();
                settle(0);
                ((TextView) ((zallatia.controls.table.TableView) table).getEditView()).setText(parts.length > 2 ? parts[2] : "");
                settle(0);
                return;
            }
        }
        _out.println("error: there are " + rows.size() + " rows and " + columns.size() + " columns of cells");
    }

    /** camera TEXT: the camera app answers the app's capture intent: a 640x480 JPEG showing TEXT in the intent's EXTRA_OUTPUT. */
    private void camera(String text) {
        Intent request = _lastIntent;
        if (request == null || !android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            _out.println("error: the app asked for no photo");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 110, 180));
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(Color.WHITE);
        paint.setTextSize(64);
        canvas.drawText(text, 40, 260, paint);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] bytes = jpeg.toByteArray();
        android.net.Uri output = request.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(output, () -> new java.io.ByteArrayInputStream(bytes));
        _lastIntent = null;
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, null);
    }

    /** scan [qr] TEXT: the device creates the scanner's preview surface if it has not yet; the camera's preview shows TEXT as a Code 128 bar code (or a QR code) across the middle of the frame, and the frame goes to the app's preview callback. */
    private void scan(String argument) throws Exception {
        boolean qr = argument.startsWith("qr ");
        String text = qr ? argument.substring(3) : argument;
        android.hardware.Camera camera = ShadowFrameCamera.opened();
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            List<View> surfaces = new ArrayList<>();
            collectViews(top().getWindow().getDecorView(), "SurfaceView", surfaces);
            for (View surface : surfaces) {
                org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((android.view.SurfaceView) surface).getFakeSurfaceHolder();
                for (android.view.SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
            camera = ShadowFrameCamera.opened();
        }
        if (camera == null || !shadowOf(camera).isPreviewing()) {
            _out.println("error: no camera preview is running");
            return;
        }
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        int width = size.width;
        int height = size.height;
        com.google.zxing.common.BitMatrix code = new com.google.zxing.MultiFormatWriter().encode(text, qr ? com.google.zxing.BarcodeFormat.QR_CODE : com.google.zxing.BarcodeFormat.CODE_128, width / 2, height / 2);
        byte[] frame = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && y >= top && x < left + code.getWidth() && y < top + code.getHeight() && code.get(x - left, y - top);
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        settle(500);
    }

    /** choose FILE: the gallery or file picker answers the app's pick intent (in a chooser or not) with that file of this machine. */
    private void choose(String file) {
        Intent request = _lastIntent;
        File chosen = new File(file);
        if (request == null || !chosen.isFile()) {
            _out.println("error: the app asked for no file, or there is no file " + file);
            return;
        }
        android.net.Uri uri = android.net.Uri.fromFile(chosen.getAbsoluteFile());
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(chosen);
            } catch (java.io.FileNotFoundException error) {
                throw new IllegalStateException(error);
            }
        });
        _lastIntent = null;
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** draw X,Y X,Y ...: one finger stroke through the points (the pad's own pixels) on the drawing pad shown (FreePaintView). */
    private void draw(String argument) {
        List<View> pads = new ArrayList<>();
        collectViews(topView(), "FreePaintView", pads);
        if (pads.isEmpty()) {
            _out.println("error: no drawing pad");
        } else {
            stroke(pads.get(0), argument);
        }
    }

    /** One finger down at the first point, moving through the others, up at the last (the view's own pixels). */
    private void stroke(View view, String argument) {
        String[] points = argument.trim().split("\\s+");
        if (points.length < 2) {
            _out.println("error: a stroke needs two points or more");
            return;
        }
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            String[] xy = points[i].split(",");
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, down + 20L * i, action, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void collectViews(View view, String type, List<View> views) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getClass().getSimpleName().equals(type)) {
            views.add(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectViews(group.getChildAt(i), type, views);
            }
        }
    }

    private void collectFields(View view, List<EditText> fields) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            fields.add((EditText) view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectFields(group.getChildAt(i), fields);
            }
        }
    }

    /**
     * tap X Y: a finger's tap at a point of the top window (pixels, as on its PNG), for views that show no text; press X Y
     * holds the finger there past the long-press timeout before it lifts (a long press).
     */
    private void tapAt(float x, float y, long holdMillis) throws InterruptedException {
        Dialog dialog = shownDialog();
        View root = topView();
        if (dialog != null) {
            View decor = _activities.isEmpty() ? root : top().getWindow().getDecorView();
            x -= (decor.getWidth() - root.getWidth()) / 2f;
            y -= (decor.getHeight() - root.getHeight()) / 2f;
        }
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            if (action == MotionEvent.ACTION_UP && holdMillis > 0) {
                settle(holdMillis);
            }
            MotionEvent event = MotionEvent.obtain(time, action == MotionEvent.ACTION_UP ? time + holdMillis : time, action, x, y, 0);
            root.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    private void savePng(String file) throws Exception {
        View root = _activities.isEmpty() ? null : top().getWindow().getDecorView();
        if (root == null) {
            _out.println("error: no window");
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View decor = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((root.getWidth() - decor.getWidth()) / 2f, (root.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        _out.println("png: " + file + " " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
