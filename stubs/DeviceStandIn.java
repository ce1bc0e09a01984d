/*
 * DeviceStandIn: a plain stand-in for the remote Android device, i.e. its ADB daemon and its
 * `hid` command, for trying the app without a device. It is not the real thing: it only knows
 * CNXN, AUTH, OPEN, WRTE and CLSE, accepts every offered public key (as an owner tapping "Allow"
 * would), treats every stream as a shell-v2 `hid -` session and, instead of creating input
 * devices, prints each hid command it receives.
 *
 * Run: java stubs/DeviceStandIn.java [port] [bind-address]   (defaults: 5555 127.0.0.1)
 */

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;

public final class DeviceStandIn {
    static final byte[] DIGEST_INFO = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    /** Public keys accepted so far, shared by all connections, kept in memory only. */
    static final List<PublicKey> acceptedKeys = new CopyOnWriteArrayList<>();
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5555;
        String bind = args.length > 1 ? args[1] : "127.0.0.1";
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(bind))) {
            System.out.println("listening on " + bind + ":" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    /** Plays the device's side of one ADB connection until it ends. */
    static void serve(Socket socket) {
        String peer = socket.getRemoteSocketAddress().toString();
        System.out.println("connection from " + peer);
        String end = "closed";
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = socket.getOutputStream();
            Map<Integer, Shell> streams = new HashMap<>();
            byte[] token = null;
            boolean online = false;
            int nextId = 1;
            while (true) {
                byte[] head = new byte[24];
                in.readFully(head);
                ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
                int command = h.getInt(), arg0 = h.getInt(), arg1 = h.getInt();
                int length = h.getInt(), checksum = h.getInt();
                if (h.getInt() != ~command || length < 0 || length > 1 << 20) {
                    throw new IOException("bad header");
                }
                byte[] payload = new byte[length];
                in.readFully(payload);
                int sum = 0;
                for (byte b : payload) {
                    sum += b & 0xFF;
                }
                if (sum != checksum) {
                    throw new IOException("bad checksum");
                }
                String name = new String(head, 0, 4, StandardCharsets.US_ASCII);
                if (name.equals("CNXN") || name.equals("AUTH")) {
                    if (name.equals("AUTH") && arg0 == 2 && token != null && signedByAcceptedKey(payload, token)) {
                        System.out.println("auth: signature ok");
                        online = true;
                    } else if (name.equals("AUTH") && arg0 == 3) {
                        System.out.println("auth: public key accepted (" + acceptKey(payload) + ")");
                        online = true;
                    } else {
                        token = new byte[20];
                        random.nextBytes(token);
                        send(out, "AUTH", 1, 0, token);
                        continue;
                    }
                    // The banner gives only ro.product.name and no features= list, while a real
                    // adbd also names the model and the device and lists its features, such as
                    // shell_v2; a client that reads those finds none here.
                    byte[] banner = "device::ro.product.name=standin;\0".getBytes(StandardCharsets.US_ASCII);
                    send(out, "CNXN", 0x01000000, 256 * 1024, banner);
                } else if (!online) {
                    throw new IOException(name + " before authentication");
                } else if (name.equals("OPEN")) {
                    int id = nextId++;
                    streams.put(id, new Shell());
                    System.out.println("open " + new String(payload, StandardCharsets.UTF_8).replace("\0", ""));
                    send(out, "OKAY", id, arg0, new byte[0]);
                } else if (name.equals("WRTE")) {
                    Shell shell = streams.get(arg1);
                    if (shell == null) {
                        throw new IOException("WRTE to unknown stream " + arg1);
                    }
                    send(out, "OKAY", arg1, arg0, new byte[0]);
                    // The stub never writes back on the stream: a real shell-v2 session returns
                    // the command's stdout, stderr and an exit packet, all absent here.
                    shell.receive(payload);
                } else if (name.equals("CLSE")) {
                    streams.remove(arg1);
                } else if (!name.equals("OKAY")) {
                    throw new IOException("unexpected " + name);
                }
            }
        } catch (EOFException e) {
            // the peer closed the link
        } catch (Exception e) {
            end = "closed: " + e;
        }
        System.out.println("connection from " + peer + " " + end);
    }

    static void send(OutputStream out, String command, int arg0, int arg1, byte[] payload) throws IOException {
        int code = ByteBuffer.wrap(command.getBytes(StandardCharsets.US_ASCII)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xFF;
        }
        out.write(ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN).putInt(code).putInt(arg0)
                .putInt(arg1).putInt(payload.length).putInt(sum).putInt(~code).put(payload).array());
        out.flush();
    }

    /** True if some accepted key decrypts the signature to the SHA-1 DigestInfo prefix + token. */
    static boolean signedByAcceptedKey(byte[] signature, byte[] token) {
        byte[] expected = Arrays.copyOf(DIGEST_INFO, DIGEST_INFO.length + token.length);
        System.arraycopy(token, 0, expected, DIGEST_INFO.length, token.length);
        for (PublicKey key : acceptedKeys) {
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                cipher.init(Cipher.DECRYPT_MODE, key);
                if (Arrays.equals(cipher.doFinal(signature), expected)) {
                    return true;
                }
            } catch (Exception e) {
                // not this key
            }
        }
        return false;
    }

    /** Parses "base64(Android RSA key) name\0", remembers the key and returns the name. */
    static String acceptKey(byte[] payload) throws Exception {
        String text = new String(payload, StandardCharsets.US_ASCII).replace("\0", "");
        int space = text.indexOf(' ');
        ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(space < 0 ? text : text.substring(0, space)))
                .order(ByteOrder.LITTLE_ENDIAN);
        int words = key.getInt();
        key.getInt(); // n0inv
        BigInteger modulus = BigInteger.ZERO;
        for (int i = 0; i < words; i++) {
            modulus = modulus.or(BigInteger.valueOf(key.getInt() & 0xFFFFFFFFL).shiftLeft(32 * i));
        }
        key.position(key.position() + 4 * words); // rr
        BigInteger exponent = BigInteger.valueOf(key.getInt() & 0xFFFFFFFFL);
        acceptedKeys.add(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
        return space < 0 ? "" : text.substring(space + 1);
    }

    /** One shell-v2 stream running `hid -`: collects stdin packets and prints the JSON commands. */
    static final class Shell {
        final ByteArrayOutputStream packets = new ByteArrayOutputStream();
        final ByteArrayOutputStream stdin = new ByteArrayOutputStream();

        void receive(byte[] data) {
            packets.writeBytes(data);
            byte[] buffer = packets.toByteArray();
            int at = 0;
            while (buffer.length - at >= 5) {
                int length = ByteBuffer.wrap(buffer, at + 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                if (buffer.length - at - 5 < length) {
                    break;
                }
                // Only stdin packets (id 0) count, and the rest, close-stdin (id 4) and
                // window-size changes among them, are dropped; a real shell-v2 session closes the
                // command's input on id 4.
                if (buffer[at] == 0) {
                    stdin.write(buffer, at + 5, length);
                }
                at += 5 + length;
            }
            packets.reset();
            packets.write(buffer, at, buffer.length - at);
            commands();
        }

        /** Prints each complete top-level JSON object in stdin and keeps an incomplete tail. */
        void commands() {
            String text = stdin.toString(StandardCharsets.UTF_8);
            Json json = new Json(text);
            int done = 0;
            try {
                while (true) {
                    json.space();
                    done = json.at;
                    if (done == text.length()) {
                        break;
                    }
                    print(json.value());
                }
            } catch (StringIndexOutOfBoundsException incomplete) {
                // wait for more input
            } catch (RuntimeException e) {
                System.out.println("error: bad JSON: " + e.getMessage());
                done = text.length();
            }
            byte[] rest = text.substring(done).getBytes(StandardCharsets.UTF_8);
            stdin.reset();
            stdin.writeBytes(rest);
        }

        static void print(Object value) {
            if (!(value instanceof Map<?, ?> command)) {
                System.out.println("error: not a JSON object: " + value);
                return;
            }
            Object name = command.get("command");
            Object id = command.get("id");
            if ("register".equals(name) && command.get("descriptor") instanceof List<?> descriptor) {
                System.out.println("register id=" + id + " descriptor=" + descriptor.size() + " bytes");
            } else if ("report".equals(name) && command.get("report") instanceof List<?> report) {
                System.out.println("report id=" + id + " " + report);
                for (Object v : report) {
                    if (!(v instanceof Long n && n >= 0 && n <= 255)) {
                        System.out.println("error: report id=" + id + " value " + v + " outside 0..255");
                    }
                }
            } else {
                System.out.println("error: unknown command " + command);
            }
        }
    }

    /** Tiny JSON reader; reading past the end throws StringIndexOutOfBoundsException (incomplete). */
    static final class Json {
        final String s;
        int at;

        Json(String s) {
            this.s = s;
        }

        void space() {
            while (at < s.length() && Character.isWhitespace(s.charAt(at))) {
                at++;
            }
        }

        char next() {
            space();
            return s.charAt(at++);
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (next() != '}') {
                    at--;
                    do {
                        if (next() != '"') {
                            throw new IllegalArgumentException("key expected at " + at);
                        }
                        String key = string();
                        if (next() != ':') {
                            throw new IllegalArgumentException("':' expected at " + at);
                        }
                        map.put(key, value());
                    } while (separator('}'));
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (next() != ']') {
                    at--;
                    do {
                        list.add(value());
                    } while (separator(']'));
                }
                return list;
            } else if (c == '"') {
                return string();
            }
            int start = --at;
            while (at == start || "+-.eE0123456789abcdefghijklmnopqrstuvwxyz".indexOf(s.charAt(at)) >= 0) {
                at++;
            }
            String word = s.substring(start, at);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : Double.valueOf(word);
            }
        }

        /** Reads ',' (true: another item follows) or the closing character (false). */
        boolean separator(char close) {
            char c = next();
            if (c != ',' && c != close) {
                throw new IllegalArgumentException("',' or '" + close + "' expected at " + at);
            }
            return c == ',';
        }

        /** Reads the rest of a string whose opening quote is consumed. */
        String string() {
            StringBuilder out = new StringBuilder();
            for (char c = s.charAt(at++); c != '"'; c = s.charAt(at++)) {
                if (c == '\\') {
                    c = s.charAt(at++);
                    int i = "\"\\/bfnrt".indexOf(c);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(at, at += 4), 16);
                    } else if (i >= 0) {
                        c = "\"\\/\b\f\n\r\t".charAt(i);
                    } else {
                        throw new IllegalArgumentException("bad escape at " + at);
                    }
                }
                out.append(c);
            }
            return out.toString();
        }
    }
}
