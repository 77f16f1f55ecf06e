/*
 * Starts a separate JVM running server.SyncServer on this JVM's classpath, waits for its ready
 * line, then runs Host under JUnit in-process and exits with 0 only if every test passed. A daemon
 * thread echoes the server's merged output with a "server: " prefix and releases a latch when the
 * ready line appears. The server is destroyed in a finally block and again by a shutdown hook.
 */
package mobile.touch.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in server (stubs/server), then the app under Robolectric, its host here, and lets a person drive
 * it from standard input (see Host). Arguments are passed on to the server (e.g. --store target/server/store.db).
 */
public class Launcher {
    public static void main(String[] args) throws Exception {
        Process server = startServer(args);
        int status = 1;
        try {
            Result result = JUnitCore.runClasses(Host.class);
            for (Failure failure : result.getFailures()) {
                System.out.println("error: " + failure.getTrace());
            }
            status = result.wasSuccessful() ? 0 : 1;
        } finally {
            server.destroy();
        }
        System.exit(status);
    }

    public static Process startServer(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Four fixed slots (java, -cp, classpath, main class) come before the caller's arguments,
        // so {"--store", "x"} gives a six-element command.
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = "server.SyncServer";
        System.arraycopy(args, 0, command, 4, args.length);
        // Merging stderr into stdout lets one reader see every line and keeps an unread stderr
        // pipe from filling.
        Process server = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        CountDownLatch ready = new CountDownLatch(1);
        Thread output = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println("server: " + line);
                    if (line.startsWith("SyncServer ready")) {
                        ready.countDown();
                    }
                }
            } catch (Exception ignored) {
            }
        }, "server-output");
        // As a daemon, the reader cannot keep the JVM alive after main finishes.
        output.setDaemon(true);
        output.start();
        // A server that exits before the ready line ends the stream without releasing the latch,
        // so it also fails after 60 seconds.
        if (!ready.await(60, TimeUnit.SECONDS)) {
            server.destroy();
            throw new IllegalStateException("the stand-in server did not start");
        }
        return server;
    }
}
