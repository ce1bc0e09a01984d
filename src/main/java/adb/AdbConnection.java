package adb;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

import com.google.common.io.BaseEncoding;

/**
 * The host side of one ADB link over TCP. connect may be called again; it replaces the old link.
 */
public final class AdbConnection implements Closeable {
    /** Largest payload we announce and accept. */
    static final int MAX_PAYLOAD = 256 * 1024;
    /** DER prefix of a SHA-1 DigestInfo; the device's token stands in for the digest. */
    private static final byte[] SHA1_DIGEST_INFO = {
            0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    /** Name sent after our public key; the device shows it when asking its owner. */
    private static final String KEY_NAME = "adb-mouse@android";

    /** Host of the last successful connect. */
    public volatile String host;
    private volatile Socket socket;

    /**
     * Opens the TCP link and runs the CNXN/AUTH handshake: signs the first token, offers the
     * public key on the second and then waits up to authTimeout ms for the owner to accept it.
     */
    public void connect(String host, int port, int connectTimeout, int readTimeout, int authTimeout, KeyPair keyPair)
            throws IOException {
        close();
        Socket s = new Socket();
        socket = s;
        try {
            s.connect(new InetSocketAddress(host, port), connectTimeout);
            s.setSoTimeout(readTimeout);
            write(AdbMessage.create("CNXN", 0x01000000, MAX_PAYLOAD, "host::\0".getBytes(StandardCharsets.US_ASCII)));
            AdbMessage reply = read();
            if (isToken(reply)) {
                write(AdbMessage.create("AUTH", 2, 0, sign(keyPair.getPrivate(), reply.payload)));
                reply = read();
                if (isToken(reply)) {
                    write(AdbMessage.create("AUTH", 3, 0, publicKeyPayload((RSAPublicKey) keyPair.getPublic())));
                    s.setSoTimeout(authTimeout);
                    reply = read();
                    s.setSoTimeout(readTimeout);
                }
            }
            if (!reply.command().equals("CNXN")) {
                throw new IOException("ADB handshake failed at " + reply.command());
            }
            this.host = host;
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void write(AdbMessage message) throws IOException {
        OutputStream out = open().getOutputStream();
        out.write(message.toBytes());
        out.flush();
    }

    /** Blocks until one whole message has arrived. */
    public AdbMessage read() throws IOException {
        return AdbMessage.read(open().getInputStream());
    }

    /** Closes the socket, if any. */
    public void close() throws IOException {
        Socket s = socket;
        socket = null;
        if (s != null) {
            s.close();
        }
    }

    private Socket open() throws IOException {
        Socket s = socket;
        if (s == null) {
            throw new IOException("Not connected");
        }
        return s;
    }

    private static boolean isToken(AdbMessage message) {
        return message.command().equals("AUTH") && message.header.arg0 == 1;
    }

    /** PKCS#1 v1.5 signature of a SHA-1 DigestInfo whose digest is the token. */
    private static byte[] sign(PrivateKey key, byte[] token) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            cipher.update(SHA1_DIGEST_INFO);
            return cipher.doFinal(token);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /**
     * Base64 of the key in Android's layout, a space, our name and a NUL. The layout is
     * little-endian 32-bit words: word count n, -1/modulus mod 2^32, the modulus (n words),
     * (2^(32n))^2 mod modulus (n words), the public exponent.
     */
    private static byte[] publicKeyPayload(RSAPublicKey key) {
        BigInteger modulus = key.getModulus();
        int words = (modulus.bitLength() + 31) / 32;
        BigInteger word = BigInteger.ONE.shiftLeft(32);
        BigInteger rr = BigInteger.ONE.shiftLeft(64 * words).mod(modulus);
        ByteBuffer out = ByteBuffer.allocate(4 * (3 + 2 * words)).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(words).putInt(modulus.modInverse(word).negate().intValue());
        for (BigInteger value : new BigInteger[]{modulus, rr}) {
            for (int i = 0; i < words; i++) {
                out.putInt(value.shiftRight(32 * i).intValue());
            }
        }
        String text = BaseEncoding.base64().encode(out.putInt(key.getPublicExponent().intValue()).array());
        return (text + " " + KEY_NAME + "\0").getBytes(StandardCharsets.US_ASCII);
    }
}
