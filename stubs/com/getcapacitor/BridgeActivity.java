// Stand-in for Capacitor's runtime (no registry serves it in a form that builds here; the real
// activity needs androidx resources that Debian's aapt cannot compile): shows the web view and
// builds the bridge with the plugins registered before onCreate.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
    protected Bridge bridge;
    private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

    public void registerPlugin(Class<? extends Plugin> plugin) {
        initialPlugins.add(plugin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads no page; Capacitor's bridge loads the app's web assets.
        WebView webView = new WebView(this);
        setContentView(webView);
        try {
            bridge = new Bridge(this, webView, initialPlugins);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A registered plugin could not be loaded", e);
        }
    }

    public Bridge getBridge() {
        return bridge;
    }
}
