// Stand-in for Capacitor's runtime (no registry serves it in a form that builds here): joins the
// activity, its web view and the plugins, found by the name of their CapacitorPlugin annotation.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, PluginHandle> plugins = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) throws ReflectiveOperationException {
        this.activity = activity;
        this.webView = webView;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), new PluginHandle(this, pluginClass));
        }
    }

    public PluginHandle getPlugin(String pluginName) {
        return plugins.get(pluginName);
    }

    public WebView getWebView() {
        return webView;
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getContext() {
        return activity;
    }

    public void executeOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
