package adb;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * One ADB message. On the wire: a 24-byte little-endian header (command, arg0, arg1, payload
 * length, payload checksum, magic = command ^ 0xFFFFFFFF), then the payload.
 */
public final class AdbMessage {
    public final Header header;
    public final byte[] payload;

    public static final class Header {
        /** The four command letters as a little-endian int, e.g. "OPEN" = 0x4e45504f. */
        public final int command;
        public final int arg0;
        public final int arg1;

        Header(int command, int arg0, int arg1) {
            this.command = command;
            this.arg0 = arg0;
            this.arg1 = arg1;
        }
    }

    private AdbMessage(int command, int arg0, int arg1, byte[] payload) {
        this.header = new Header(command, arg0, arg1);
        this.payload = payload;
    }

    public static AdbMessage create(String command, int arg0, int arg1, byte[] payload) {
        int code = ByteBuffer.wrap(command.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return new AdbMessage(code, arg0, arg1, payload);
    }

    /** The four command letters, e.g. "OKAY". */
    public String command() {
        byte[] letters = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(header.command).array();
        return new String(letters, StandardCharsets.US_ASCII);
    }

    /** Header and payload in wire format. */
    byte[] toBytes() {
        int checksum = 0;
        for (byte b : payload) {
            checksum += b & 0xFF;
        }
        return ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(header.command).putInt(header.arg0).putInt(header.arg1)
                .putInt(payload.length).putInt(checksum).putInt(~header.command).put(payload).array();
    }

    /** Reads one whole message; EOF, a bad magic or an oversized length is an IOException. */
    static AdbMessage read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[24];
        in.readFully(head);
        ByteBuffer buffer = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        int command = buffer.getInt();
        int arg0 = buffer.getInt();
        int arg1 = buffer.getInt();
        int length = buffer.getInt();
        buffer.getInt(); // checksum, not verified
        if (buffer.getInt() != ~command || length < 0 || length > AdbConnection.MAX_PAYLOAD) {
            throw new IOException("Bad ADB message header");
        }
        byte[] payload = new byte[length];
        in.readFully(payload);
        return new AdbMessage(command, arg0, arg1, payload);
    }
}
