package adb;

import java.io.Closeable;
import java.io.IOException;

/**
 * One ADB stream: the connection it runs on, our id for it and the device's.
 */
public final class AdbChannel implements Closeable {
    public AdbConnection connection;
    public int localId;
    public int remoteId;

    /** Sends CLSE while the connection is open, then forgets the connection. */
    public void close() throws IOException {
        AdbConnection c = connection;
        try {
            if (c != null && c.isConnected()) {
                c.write(AdbMessage.create("CLSE", localId, remoteId, new byte[0]));
            }
        } finally {
            connection = null;
        }
    }
}
