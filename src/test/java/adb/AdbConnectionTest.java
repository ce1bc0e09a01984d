/*
 * Plays the device side of an ADB handshake on a loopback socket. A background thread accepts the
 * host, sends two AUTH challenges, closes, and returns every message the host sent. The test
 * thread runs AdbConnection.connect against it and expects the refusal. It then checks the
 * recorded signature by decrypting it with the public key, and the offered key by parsing its
 * little-endian word layout.
 */
package adb;

import org.junit.Test;

import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

/**
 * The host's side of the handshake against a device, on loopback, that reads what a real device
 * checks: the signature of its token and the public key's layout, then refuses the link.
 */
public class AdbConnectionTest {
    /**
     * Fifteen-byte prefix; copied into 35 bytes with the 20-byte token at offset 15, it forms the
     * block that the decrypted signature must equal.
     */
    static final byte[] SHA1_DIGEST_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};

    @Test
    public void signsTheTokenOffersTheKeyInAndroidsLayoutAndFailsWhenRefused() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 2048-bit modulus is 64 words of 32 bits, which is the count the key layout checks
        // read.
        generator.initialize(2048);
        KeyPair keyPair = generator.generateKeyPair();
        byte[] token = new byte[20];
        Arrays.fill(token, (byte) 7);
        try (ServerSocket server = new ServerSocket(0)) {
            CompletableFuture<AdbMessage[]> device = CompletableFuture.supplyAsync(() -> {
                try (Socket socket = server.accept()) {
                    AdbMessage[] received = new AdbMessage[3];
                    received[0] = AdbMessage.read(socket.getInputStream());
                    // Each AUTH of type 1 carries the same token; the host answers the first with
                    // a signature and the second with its public key.
                    for (int i = 1; i < 3; i++) {
                        socket.getOutputStream().write(AdbMessage.create("AUTH", 1, 0, token).toBytes());
                        received[i] = AdbMessage.read(socket.getInputStream());
                    }
                    // CLSE after the key is the refusal that makes connect throw and leaves
                    // isConnected false.
                    socket.getOutputStream().write(AdbMessage.create("CLSE", 0, 0, new byte[0]).toBytes());
                    return received;
                } catch (IOException e) {
                    // The supplier cannot throw IOException, so it is wrapped, and device.get()
                    // then fails the test with it.
                    throw new RuntimeException(e);
                }
            });
            AdbConnection connection = new AdbConnection();
            assertThrows(IOException.class, () -> connection.connect("127.0.0.1", server.getLocalPort(), 2000, 2000, 2000, keyPair));
            assertFalse(connection.isConnected());

            AdbMessage[] received = device.get();
            assertEquals("CNXN", received[0].command());
            assertEquals("host::\0", new String(received[0].payload, StandardCharsets.US_ASCII));

            assertEquals(2, received[1].header.arg0);
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keyPair.getPublic());
            byte[] digestInfo = Arrays.copyOf(SHA1_DIGEST_INFO, 35);
            System.arraycopy(token, 0, digestInfo, 15, 20);
            // PKCS1 decryption with the public key strips the padding, leaving just the 35-byte
            // block.
            assertArrayEquals(digestInfo, cipher.doFinal(received[1].payload));

            assertEquals(3, received[2].header.arg0);
            String text = new String(received[2].payload, StandardCharsets.US_ASCII);
            assertEquals("adb-mouse@android\0", text.substring(text.indexOf(' ') + 1));
            ByteBuffer key = ByteBuffer.wrap(Base64.getDecoder().decode(text.substring(0, text.indexOf(' ')))).order(ByteOrder.LITTLE_ENDIAN);
            BigInteger modulus = ((RSAPublicKey) keyPair.getPublic()).getModulus();
            assertEquals(64, key.getInt());
            // The second word times the modulus's low 32 bits wraps to -1 in int arithmetic, so it
            // is minus the inverse of the modulus modulo 2^32.
            assertEquals(-1, key.getInt() * modulus.intValue());
            assertEquals(modulus, words(key));
            // R squared mod n, with R = 2^2048: shifting one left by 2 * 32 * 64 = 4096 bits gives
            // R squared.
            assertEquals(BigInteger.ONE.shiftLeft(2 * 32 * 64).mod(modulus), words(key));
            assertEquals(65537, key.getInt());
            // 4 + 4 + 256 + 256 + 4 = 524 bytes, and nothing after them.
            assertFalse(key.hasRemaining());
        }
    }

    /**
     * A number of 64 little-endian words, the least significant first.
     */
    static BigInteger words(ByteBuffer buffer) {
        BigInteger value = BigInteger.ZERO;
        for (int i = 0; i < 64; i++) {
            // Masking with 0xFFFFFFFFL keeps each word unsigned before it is shifted to bit 32 *
            // i; words 1 then 2 give 1 + 2 * 2^32.
            value = value.or(BigInteger.valueOf(buffer.getInt() & 0xFFFFFFFFL).shiftLeft(32 * i));
        }
        return value;
    }
}
