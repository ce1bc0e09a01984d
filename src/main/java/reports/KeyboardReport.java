package reports;

import adb.ShellSession;
import commands.CommandFactory;
import encoding.MessageEncoder;

import java.io.Closeable;
import java.io.IOException;

/**
 * Keyboard device (hid id 0); its report is [modifier, usage].
 */
public final class KeyboardReport implements Closeable {
    public final EncoderHolder encoder = new EncoderHolder();
    /** Attached by HidEventProcessor once the shell is open; null until then. */
    public ShellSession session;

    public static final class EncoderHolder {
        public final MessageEncoder value = new MessageEncoder();
    }

    public void press(int usage) throws IOException {
        pressWithModifier(0, usage);
    }

    /** Sends the key down, then the release. */
    public void pressWithModifier(int modifier, int usage) throws IOException {
        session.send(report(modifier, usage));
        session.send(report(0, 0));
    }

    /** Sends the release if a session is attached, then drops the session. */
    public void close() throws IOException {
        try {
            if (session != null) {
                session.send(report(0, 0));
            }
        } finally {
            session = null;
        }
    }

    private String report(int modifier, int usage) {
        return encoder.value.encode(CommandFactory.build("id", 0, "command", "report", "report",
                new int[]{modifier, usage}));
    }
}
