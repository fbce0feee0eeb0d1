// Stand-in for the maker's com.hikvision.encryptelibrary.AESUtils (not served), written with
// javax.crypto: AES/ECB with the key string's UTF-8 bytes as the key (16, 24 or 32 bytes),
// PKCS#5 padding, cipher text in Base64 without line breaks. Decryption strips the padding only
// where it is present, so each block-aligned piece of a longer cipher text decrypts on its own.
// Bad input gives null.
package com.hikvision.encryptelibrary;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AESUtils {
    private static final Charset GB2312 = Charset.forName("GB2312");

    private AESUtils() {
    }

    public static String AESEncrypt(String plain, String key) {
        return encrypt(plain, key, StandardCharsets.UTF_8);
    }

    public static String AESDecrypt(String cipher, String key, int maxLength) {
        return decrypt(cipher, key, maxLength, StandardCharsets.UTF_8);
    }

    public static String AESEncryptGB2312(String plain, String key) {
        return encrypt(plain, key, GB2312);
    }

    public static String AESDecryptGB2312(String cipher, String key, int maxLength) {
        return decrypt(cipher, key, maxLength, GB2312);
    }

    private static String encrypt(String plain, String key, Charset charset) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(aes.doFinal(plain.getBytes(charset)));
        } catch (Exception e) {
            return null;
        }
    }

    private static String decrypt(String cipher, String key, int maxLength, Charset charset) {
        try {
            Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = aes.doFinal(Base64.getDecoder().decode(cipher));
            int length = plain.length - padding(plain);
            if (length > maxLength) {
                return null;
            }
            return new String(Arrays.copyOf(plain, length), charset);
        } catch (Exception e) {
            return null;
        }
    }

    /** The PKCS#5 padding length at the end of plain, or 0 where the last block carries none. */
    private static int padding(byte[] plain) {
        if (plain.length == 0) {
            return 0;
        }
        int n = plain[plain.length - 1] & 0xff;
        if (n < 1 || n > 16 || n > plain.length) {
            return 0;
        }
        for (int i = plain.length - n; i < plain.length; i++) {
            if ((plain[i] & 0xff) != n) {
                return 0;
            }
        }
        return n;
    }
}
