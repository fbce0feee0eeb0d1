/*
 * Drives the encry channel end to end under Robolectric: each test builds an argument map, sends
 * it through the engine to EncryPlugin and checks the answer. Covers symmetric round trips in two
 * charsets, long texts, RSA decryption with a generated key pair and the memory-card password
 * encoding. Failures the plugin reports as a null result are checked as successful replies that
 * carry null.
 */
package com.example.encry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class EncryPluginTest {
    /**
     * Sixteen characters, used as the key for both the encrypt and the decrypt calls.
     */
    private static final String KEY = "0123456789abcdef";
    private FlutterEngine engine;

    @Before
    public void setUp() {
        engine = new FlutterEngine(RuntimeEnvironment.getApplication());
        engine.addPlugin(new EncryPlugin());
    }

    /**
     * Pairs up keyValues as key, value, key, value into the argument map; an odd count throws.
     * Every reply must be a success, so a call the plugin answers with an error fails the test
     * here.
     */
    private Object call(String method, String... keyValues) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            args.put(keyValues[i], keyValues[i + 1]);
        }
        FlutterEngine.Reply reply = engine.call("encry", method, args);
        assertEquals("success", reply.kind());
        return reply.value();
    }

    @Test
    public void encryptsAndDecryptsInBothCharsets() {
        String text = "车载摄像头 camera";
        String utf8 = (String) call("encryptWithUTF8", "text", text, "key", KEY);
        assertEquals(text, call("decryptWithUTF8", "cipher", utf8, "key", KEY));
        String gb2312 = (String) call("encryptWithGB2312", "text", text, "key", KEY);
        // The Chinese part encodes to different bytes in UTF-8 and GB2312, so the two cipher texts
        // must differ.
        assertNotEquals(utf8, gb2312);
        assertEquals(text, call("decryptWithGB2312", "cipher", gb2312, "key", KEY));
        // A too-short key answers null, not an error.
        assertNull(call("decryptWithUTF8", "cipher", utf8, "key", "short"));
    }

    @Test
    public void longCipherTextsComeBackWholeOnePieceAtATime() {
        // 12280 bytes encrypt to 12288 (768 blocks): exactly 16384 Base64 characters.
        for (int length : new int[]{12280, 20000}) {
            StringBuilder text = new StringBuilder();
            // Fills the text with a repeating a to z run up to the exact length.
            while (text.length() < length) {
                text.append((char) ('a' + text.length() % 26));
            }
            String cipher = (String) call("encryptWithUTF8", "text", text.toString(), "key", KEY);
            if (length == 12280) {
                assertEquals(16384, cipher.length());
            }
            assertEquals(text.toString(), call("decryptWithUTF8", "cipher", cipher, "key", KEY));
        }
    }

    @Test
    public void decryptsRsaAndAnswersNullForABadKey() throws Exception {
        // A fresh key pair on each run; the private key is sent as Base64 of its encoded form.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        String cipher = Base64.getEncoder().encodeToString(rsa.doFinal("secret".getBytes(StandardCharsets.UTF_8)));
        String key = Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded());
        assertEquals("secret", call("decryptRSA", "cipher", cipher, "key", key));
        assertNull(call("decryptRSA", "cipher", cipher, "key", "bm90IGEga2V5"));
    }

    /**
     * The expected string reads byte by byte as 0x15=021, 0xD6=214, 0x16=022, 0xE6=230.
     */
    @Test
    public void enciphersTheMemoryCardPassword() {
        // ~123456 xor EA280B59 = 0x15D616E6: its four bytes as three-digit decimals.
        assertEquals("021214022230", call("memoryCardPasswordEncipherment", "password", "123456"));
        // Uses the raw engine call, since call asserts success; a missing password answers an
        // error.
        assertEquals("error", engine.call("encry", "memoryCardPasswordEncipherment", new HashMap<>()).kind());
    }
}
