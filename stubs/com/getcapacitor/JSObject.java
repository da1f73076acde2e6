// Stand-in for Capacitor's runtime (no registry serves it in a form that builds here): the JSON
// object passed between the web layer and the plugins.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, Object value) {
        try {
            // Throws here, unlike Capacitor, which ignores it.
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }
}
