/*
 * Bridges native call events and the web layer of a Capacitor app. The load hook stores the bridge
 * in a static field, so code without a plugin reference, such as a broadcast receiver, can look up
 * the loaded instance. That code then pushes incoming, answered and cancelled call events to
 * JavaScript listeners. JavaScript in turn calls back to clear the call's lock-screen window
 * settings and its notification.
 */
package com.dranomex.messenger.voip;

import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "VoipNotifications")
public class VoipNotificationsPlugin extends Plugin {
    /**
     * Stays null until load runs, and is shared by every caller of the static lookup below.
     */
    public static Bridge staticBridge = null;

    private VoipNotifications implementation = new VoipNotifications();

    @Override
    public void load() {
        staticBridge = this.bridge;
    }

    public static VoipNotificationsPlugin getVoipNotificationsInstance() {
        // Returns null until the plugin has loaded or while the bridge has no web view, so callers
        // must check for null before sending events.
        if (staticBridge == null || staticBridge.getWebView() == null) {
            return null;
        }

        PluginHandle voipHandle = staticBridge.getPlugin("VoipNotifications");

        if (voipHandle == null) {
            return null;
        }

        return (VoipNotificationsPlugin) voipHandle.getInstance();
    }

    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");

        JSObject ret = new JSObject();
        ret.put("value", implementation.echo(value));
        call.resolve(ret);
    }

    @PluginMethod
    public void cancelledCall(PluginCall call) {
        final String id = call.getString("id");
        Log.d("VoipNotificationsPlugin", "cancelledCall: " + id);
        // Activity and window settings are changed on the main thread, and the promise is resolved
        // only after the notification is cancelled.
        getBridge().executeOnMainThread(
            () -> {
                // setShowWhenLocked and setTurnScreenOn exist from API 27, so older devices undo
                // the same behaviour by clearing the equivalent window flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    getActivity().setShowWhenLocked(false);
                    getActivity().setTurnScreenOn(false);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getContext());
                // The tag is call_ plus the id. Given the threadId_messageId id from
                // voipIncomingCall, for example t1_m9, it yields call_t1_m9, the same tag the
                // receiver cancels.
                notificationManager.cancel("call_" + id, 0);
                call.resolve();
            }
        );
    }

    public void incomingCall(
        String messageId,
        String threadId,
        String callerId,
        String type
    ) {
        Log.d(
            "VoipNotificationsPlugin",
            "voipIncomingCall: " + messageId + " " + threadId + " " + callerId + " " + type
        );
        JSObject ret = new JSObject();
        // Composite id: thread t1 and message m9 give t1_m9, which JavaScript can pass back to
        // cancelledCall.
        ret.put("id", threadId + "_" + messageId);
        ret.put("messageId", messageId);
        ret.put("threadId", threadId);
        ret.put("callerId", callerId);
        ret.put("type", type);
        // The true flag asks Capacitor to keep the event until a listener is registered, so events
        // fired before the page subscribes are not lost.
        notifyListeners("voipIncomingCall", ret, true);
    }

    public void callAccepted(String messageId, String threadId, String callerId) {
        Log.d("VoipNotificationsPlugin", "voipCallAccepted: " + messageId + " " + threadId + " " + callerId);

        JSObject ret = new JSObject();
        ret.put("id", threadId + "_" + messageId);
        ret.put("messageId", messageId);
        ret.put("threadId", threadId);
        ret.put("callerId", callerId);
        notifyListeners("voipCallAnswered", ret, true);
    }

    public void callCancelled(String messageId, String threadId, String callerId) {
        Log.d("VoipNotificationsPlugin", "voipCallCancelled: " + messageId + " " + threadId + " " + callerId);

        JSObject ret = new JSObject();
        ret.put("messageId", messageId);
        ret.put("threadId", threadId);
        ret.put("callerId", callerId);
        // Unlike the other two events, this one carries no composite id.
        notifyListeners("voipCallCancelled", ret, true);
    }
}
