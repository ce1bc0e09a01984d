package reports;

import adb.ShellSession;
import commands.CommandFactory;
import encoding.MessageEncoder;

import java.io.Closeable;
import java.io.IOException;

/**
 * Consumer-control device (hid id 2) for navigation keys.
 */
public final class ConsumerReport implements Closeable {
    public final Format format = new Format();
    /** Attached by HidEventProcessor once the shell is open; null until then. */
    public ShellSession session;

    public static final class Format {
        public final MessageEncoder encoder = new MessageEncoder();

        public String format(int[] bits) {
            return encoder.encode(CommandFactory.build("id", 2, "command", "report", "report", bits));
        }
    }

    /** Sends the released report [0] if a session is attached, then drops the session. */
    public void close() throws IOException {
        try {
            if (session != null) {
                session.send(format.format(new int[]{0}));
            }
        } finally {
            session = null;
        }
    }
}
