package reports;

import adb.ShellSession;
import commands.CommandFactory;
import encoding.MessageEncoder;

import java.io.Closeable;
import java.io.IOException;

/**
 * Mouse device (hid id 1); its report is [buttons, dx, dy, wheel].
 */
public final class MouseReport implements Closeable {
    public final Format format = new Format();
    /** Attached by HidEventProcessor once the shell is open; null until then. */
    public ShellSession session;
    public boolean leftPressed;
    public boolean rightPressed;

    public static final class Format {
        public final MessageEncoder encoder = new MessageEncoder();

        /** Buttons: bit 0 left, bit 1 right. Every value goes out as a byte 0..255, so -3 is 253. */
        public String format(boolean left, boolean right, int dx, int dy, int wheel) {
            int buttons = (left ? 1 : 0) | (right ? 2 : 0);
            return encoder.encode(CommandFactory.build("id", 1, "command", "report", "report",
                    new int[]{buttons, dx & 0xFF, dy & 0xFF, wheel & 0xFF}));
        }
    }

    /** Clears both button flags; sends nothing. */
    public void trackReset() {
        leftPressed = false;
        rightPressed = false;
    }

    /** Sends a released report if a session is attached, then drops the session. */
    public void close() throws IOException {
        try {
            if (session != null) {
                session.send(format.format(false, false, 0, 0, 0));
            }
        } finally {
            session = null;
        }
    }
}
