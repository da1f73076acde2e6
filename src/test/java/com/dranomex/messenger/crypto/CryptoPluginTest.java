/*
 * Calls the Crypto plugin's generateKeys through the web bridge and checks three things: each call
 * gives a new pair, both keys are strict base64, and text encrypted with the public key comes back
 * from MessagingService.decrypt with the private key.
 */
package com.dranomex.messenger.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.getcapacitor.JSObject;
import com.meltatra.chatapp.MainActivity;
import com.meltatra.chatapp.WebLayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class CryptoPluginTest {

    @Test
    public void generateKeysGivesFreshPairsWhosePrivateKeyOpensWhatThePublicKeyEncrypts() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSObject keys = WebLayer.call(app, "Crypto", "generateKeys", new JSObject()).get(0);
        String privateKey = keys.getString("privateKey");
        // A second call giving a different private key shows that each call generates a new pair.
        assertNotEquals(privateKey, WebLayer.call(app, "Crypto", "generateKeys", new JSObject()).get(0).getString("privateKey"));

        // The strict decoder refuses line breaks, so the keys must come without them.
        byte[] publicKey = Base64.getDecoder().decode(keys.getString("publicKey"));
        // The private key is decoded only for the check; a line break would make the strict
        // decoder throw.
        Base64.getDecoder().decode(privateKey);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("Olá, tudo bem?".getBytes(StandardCharsets.UTF_8)));
        // The "á" checks that UTF-8 text survives the round trip.
        assertEquals("Olá, tudo bem?", new MessagingService().decrypt(encrypted, privateKey));
    }
}
