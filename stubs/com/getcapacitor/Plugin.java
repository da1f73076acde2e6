// Stand-in for Capacitor's runtime (no registry serves it in a form that builds here): the base of
// the plugins, with the web layer's event listeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    protected Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retainedEvents = new HashMap<>();

    public void load() {
    }

    public Bridge getBridge() {
        return bridge;
    }

    public Context getContext() {
        return bridge.getContext();
    }

    public Activity getActivity() {
        return bridge.getActivity();
    }

    /** Each event resolves the calls listening to it; a retained one waits for the first listener. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        List<PluginCall> calls = listeners.get(eventName);
        if (calls != null) {
            calls.forEach(call -> call.resolve(data));
        } else if (retainUntilConsumed) {
            retainedEvents.computeIfAbsent(eventName, name -> new ArrayList<>()).add(data);
        }
    }

    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        listeners.computeIfAbsent(eventName, name -> new ArrayList<>()).add(call);
        List<JSObject> retained = retainedEvents.remove(eventName);
        if (retained != null) {
            retained.forEach(call::resolve);
        }
    }
}
