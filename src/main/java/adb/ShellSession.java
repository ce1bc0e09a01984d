package adb;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Writes to the stdin of a shell-v2 service opened on channel.
 */
public final class ShellSession {
    public final AdbChannel channel = new AdbChannel();

    /**
     * Sends text as one stdin packet (id 0, 32-bit length, UTF-8 bytes) and waits for the device's
     * OKAY. Device output is acknowledged and dropped; anything else, or a dead link, is an
     * IOException. An empty text is a valid ping.
     */
    public void send(String text) throws IOException {
        AdbConnection c = channel.connection;
        if (c == null) {
            throw new IOException("Not connected");
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        byte[] packet = ByteBuffer.allocate(5 + data.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0).putInt(data.length).put(data).array();
        c.write(AdbMessage.create("WRTE", channel.localId, channel.remoteId, packet));
        while (true) {
            AdbMessage reply = c.read();
            String command = reply.command();
            if (command.equals("OKAY")) {
                return;
            }
            if (!command.equals("WRTE")) {
                throw new IOException("Shell stream ended by " + command);
            }
            c.write(AdbMessage.create("OKAY", channel.localId, channel.remoteId, new byte[0]));
        }
    }
}
