// Stand-in for the Capacitor push notifications plugin (its Android side needs Capacitor's real
// runtime, which no registry serves in a form that builds here): hands pushes and new tokens from
// MessagingService on to the web layer while the app's bridge has loaded this plugin.
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {
    private static Bridge staticBridge = null;

    @Override
    public void load() {
        staticBridge = this.bridge;
    }

    public static void sendRemoteMessage(RemoteMessage remoteMessage) {
        PushNotificationsPlugin plugin = getInstance();
        if (plugin != null) {
            JSObject data = new JSObject();
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                data.put(entry.getKey(), entry.getValue());
            }
            // Sends only id and data; Capacitor's plugin also adds title and body when the push
            // carries a notification.
            JSObject notification = new JSObject().put("id", remoteMessage.getMessageId()).put("data", data);
            plugin.notifyListeners("pushNotificationReceived", notification, true);
        }
    }

    public static void onNewToken(String newToken) {
        PushNotificationsPlugin plugin = getInstance();
        if (plugin != null) {
            plugin.notifyListeners("registration", new JSObject().put("value", newToken), true);
        }
    }

    private static PushNotificationsPlugin getInstance() {
        PluginHandle handle = staticBridge == null ? null : staticBridge.getPlugin("PushNotifications");
        return handle == null ? null : (PushNotificationsPlugin) handle.getInstance();
    }
}
