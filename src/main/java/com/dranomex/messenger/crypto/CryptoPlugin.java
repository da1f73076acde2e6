/*
 * Exposes a JavaScript-callable Capacitor method that asks the Crypto helper for a fresh key pair
 * and returns both keys to the web layer as one object.
 */
package com.dranomex.messenger.crypto;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Crypto")
public class CryptoPlugin extends Plugin {

    private final Crypto implementation = new Crypto();

    @PluginMethod
    public void generateKeys(PluginCall call) {
        Crypto.KeyPairWrapper keyPair = implementation.generateKeys();
        JSObject ret = new JSObject();
        ret.put("privateKey", keyPair.getPrivateKey());
        ret.put("publicKey", keyPair.getPublicKey());
        // Resolving completes the JavaScript promise with the privateKey and publicKey fields.
        call.resolve(ret);
    }
}
