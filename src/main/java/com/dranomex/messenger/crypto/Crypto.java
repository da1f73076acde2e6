package com.dranomex.messenger.crypto;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

/**
 * Native side of generateKeys: a new RSA 2048 key pair, both keys in base64 without line breaks,
 * the private one as PKCS#8 (the form MessagingService.decrypt reads) and the public one as X.509.
 */
public class Crypto {

    public KeyPairWrapper generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // With the RSA/ECB/PKCS1Padding cipher used to encrypt for this key, one 2048-bit
            // block carries at most 256 - 11 = 245 bytes of plaintext.
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            return new KeyPairWrapper(
                Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP),
                Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP)
            );
        } catch (NoSuchAlgorithmException e) {
            // Wrapped in an unchecked exception so callers of generateKeys need no throws clause.
            throw new IllegalStateException("RSA is not available", e);
        }
    }

    public static class KeyPairWrapper {
        private final String privateKey;
        private final String publicKey;

        KeyPairWrapper(String privateKey, String publicKey) {
            this.privateKey = privateKey;
            this.publicKey = publicKey;
        }

        public String getPrivateKey() {
            return privateKey;
        }

        public String getPublicKey() {
            return publicKey;
        }
    }
}
