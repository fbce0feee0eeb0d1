// Stand-in for the maker's com.hikvision.encryptelibrary.RSAUtils (not served), written with
// javax.crypto: RSA with PKCS#1 padding, the key a Base64 PKCS#8 private key, the cipher text
// Base64, the result UTF-8.
package com.hikvision.encryptelibrary;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public final class RSAUtils {
    private RSAUtils() {
    }

    public static String decryptText(String cipherText, String privateKey) throws Exception {
        PrivateKey key = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        return new String(rsa.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }
}
