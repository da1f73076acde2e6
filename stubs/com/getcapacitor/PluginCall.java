// Stand-in for Capacitor's runtime (no registry serves it in a form that builds here): one call
// from the web layer, its options in and its results handed back to the caller.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
    private final JSObject data;
    private final Consumer<JSObject> caller;

    public PluginCall(JSObject data, Consumer<JSObject> caller) {
        this.data = data;
        this.caller = caller;
    }

    public String getString(String name) {
        return data.optString(name, null);
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        caller.accept(result);
    }
}
