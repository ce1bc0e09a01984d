/*
 * Starts a program from the stubs folder in its own JVM with the given port, and a daemon thread
 * queues every line it prints, stdout and stderr together. next consumes that queue in order,
 * dropping lines until one matches a prefix. The constructor blocks on next until "listening"
 * appears. waitFor does not use the process: it pumps Robolectric's main looper until a condition
 * holds.
 */
package evbetix.android.apps.adb_mouse;

import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs a program of stubs/ as a user runs it, on loopback, and reads the lines that it prints.
 */
final class StandIn implements Closeable {
    final int port;
    final Process process;
    final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    StandIn(String program, int port) throws IOException {
        this.port = port;
        // The launcher compiles and runs the single source file, and the relative path needs the
        // project root as working directory.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/" + program + ".java", String.valueOf(port)));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                // the program ended
            }
        });
        // Daemon, so a reader blocked on readLine cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        next("listening");
    }

    static int freePort() throws IOException {
        // Port 0 gets a free port from the system; the socket closes first so the child can bind
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The next line that starts with the prefix; the lines before it are skipped.
     */
    String next(String prefix) {
        // One deadline per call: all skipped lines share the 30 seconds, after which poll returns
        // null at once.
        long end = System.currentTimeMillis() + 30000L;
        while (true) {
            String line;
            try {
                line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (line == null) {
                throw new AssertionError("no line starting with " + prefix);
            }
            if (line.startsWith(prefix)) {
                return line;
            }
        }
    }

    @Override
    public void close() {
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the main looper, where the app's threads post their work, until the condition holds.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Work that the app's threads post to the main looper runs only here, so without this
            // a condition set by such work could never turn true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
