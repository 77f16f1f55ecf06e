/*
 * Runs a loopback text service that lets a debugging client list the registered activity windows,
 * ask which one has focus and print a window's view tree. Activities feed it through addWindow,
 * removeWindow and setFocusedWindow. That state is shared with the server thread that get starts,
 * and locking on the window map guards it. Each connection gets one command line and one reply,
 * and windows are named by the hex identity hash of their decor view.
 */
package mobile.touch.core.activity;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Debug server (hierarchy viewer protocol) listing the windows of the application on a local port.
 * Supported commands: LIST, GET_FOCUS and DUMP &lt;window hash&gt;.
 */
public class ViewServer implements Runnable {

    private static final String LOG_TAG = "ViewServer";
    /**
     * Fixed port; if it cannot be bound, run logs a warning and the thread ends without serving.
     */
    private static final int VIEW_SERVER_DEFAULT_PORT = 4939;

    private static ViewServer sServer;

    /**
     * Maps each registered decor view to its title; insertion order makes LIST print windows in
     * registration order. The map is also the lock that guards _focusedWindow.
     */
    private final Map<View, String> _windows = new LinkedHashMap<View, String>();
    private View _focusedWindow;
    private ServerSocket _server;

    private ViewServer() {
    }

    /**
     * Returns the unique instance of the server and starts it on first use.
     */
    public static synchronized ViewServer get(Context context) {
        // The class-level lock makes the check and the creation one step, so only one instance and
        // one server thread are started.
        if (sServer == null) {
            sServer = new ViewServer();

            Thread thread = new Thread(sServer, "Local View Server [port=" + VIEW_SERVER_DEFAULT_PORT + "]");
            thread.setDaemon(true);
            thread.start();
        }

        return sServer;
    }

    public void addWindow(Activity activity) {
        String title = activity.getTitle() == null ? null : activity.getTitle().toString();

        if (title == null || title.isEmpty()) {
            // An untitled activity gets its class name plus identity hash, e.g. hash 255 gives
            // "pkg.MainActivity/0xff".
            title = activity.getClass().getCanonicalName() + "/0x" + Integer.toHexString(System.identityHashCode(activity));
        }

        synchronized (_windows) {
            // Adding an activity that is already registered replaces its title but keeps its place
            // in the order.
            _windows.put(activity.getWindow().getDecorView(), title);
        }
    }

    public void removeWindow(Activity activity) {
        View view = activity.getWindow().getDecorView();

        synchronized (_windows) {
            _windows.remove(view);

            // Clearing focus here stops GET_FOCUS from reporting a window that is no longer
            // listed.
            if (_focusedWindow == view) {
                _focusedWindow = null;
            }
        }
    }

    public void setFocusedWindow(Activity activity) {
        synchronized (_windows) {
            _focusedWindow = activity.getWindow().getDecorView();
        }
    }

    @Override
    public void run() {
        try {
            // Binding to the loopback address with a backlog of 10 accepts only connections from
            // the same device.
            _server = new ServerSocket(VIEW_SERVER_DEFAULT_PORT, 10, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            Log.w(LOG_TAG, "Starting ViewServer failed", e);
            return;
        }

        // Clients are served one at a time on this thread; an I/O error on one connection is
        // logged and the loop accepts the next.
        while (!_server.isClosed()) {
            try {
                Socket client = _server.accept();
                try {
                    this.handleClient(client);
                } finally {
                    client.close();
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "Connection error", e);
            }
        }
    }

    private void handleClient(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()), 1024);
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()), 8 * 1024);
        // Only the first line is read; a client that closes before sending one gets no reply.
        String request = in.readLine();

        if (request == null) {
            return;
        }

        // E.g. "DUMP 1a2b " gives command "DUMP" and parameters "1a2b"; "LIST" alone gives
        // parameters "".
        int index = request.indexOf(' ');
        String command = index == -1 ? request : request.substring(0, index);
        String parameters = index == -1 ? "" : request.substring(index + 1).trim();

        // The reply is written under the lock, so registration calls from other threads wait and
        // the reply reflects one consistent set of windows.
        synchronized (_windows) {
            if ("LIST".equalsIgnoreCase(command)) {
                for (Map.Entry<View, String> entry : _windows.entrySet()) {
                    out.write(Integer.toHexString(System.identityHashCode(entry.getKey())));
                    out.write(' ');
                    out.append(entry.getValue());
                    out.write('\n');
                }
                out.write("DONE.\n");
            } else if ("GET_FOCUS".equalsIgnoreCase(command)) {
                if (_focusedWindow != null) {
                    out.write(Integer.toHexString(System.identityHashCode(_focusedWindow)));
                    out.write(' ');
                    out.append(_windows.get(_focusedWindow));
                }
                out.write('\n');
            } else if ("DUMP".equalsIgnoreCase(command)) {
                for (View window : _windows.keySet()) {
                    // The parameter must match Integer.toHexString exactly: lowercase, no leading
                    // zeros, no 0x prefix. An unmatched hash yields only DONE.
                    if (Integer.toHexString(System.identityHashCode(window)).equals(parameters)) {
                        this.dumpView(out, window, 0);
                    }
                }
                out.write("DONE.\n");
            } else {
                out.write("FAILED\n");
            }
        }

        out.flush();
    }

    private void dumpView(BufferedWriter out, View view, int level) throws IOException {
        for (int i = 0; i < level; i++) {
            out.write(' ');
        }

        out.write(view.getClass().getName());
        out.write('@');
        out.write(Integer.toHexString(System.identityHashCode(view)));
        out.write(" mLeft=" + view.getLeft() + " mTop=" + view.getTop() + " getWidth()=" + view.getWidth()
                + " getHeight()=" + view.getHeight() + " getVisibility()=" + view.getVisibility());
        out.write('\n');

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                this.dumpView(out, group.getChildAt(i), level + 1);
            }
        }
    }
}
