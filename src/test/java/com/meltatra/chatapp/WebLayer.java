package com.meltatra.chatapp;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.ArrayList;
import java.util.List;

/** Acts as the web layer: calls a plugin through the running app's bridge and keeps what comes back. */
public final class WebLayer {

    private WebLayer() {}

    public static List<JSObject> call(MainActivity app, String plugin, String method, JSObject options) throws Exception {
        List<JSObject> results = new ArrayList<>();
        // The returned list stays live: a kept listener call resolved later, as by an event, still
        // appends to it.
        app.getBridge().getPlugin(plugin).invoke(method, new PluginCall(options, results::add));
        return results;
    }

    public static List<JSObject> listen(MainActivity app, String plugin, String eventName) throws Exception {
        // Retained events are in the list on return.
        return call(app, plugin, "addListener", new JSObject().put("eventName", eventName));
    }
}
