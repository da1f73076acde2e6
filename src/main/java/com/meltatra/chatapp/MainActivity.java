/*
 * Hosts the Capacitor web layer and registers the crypto, VoIP and push plugins. On every launch
 * and on every new intent it reads the "action" extra that a call notification sets. For a call it
 * lets the window show over the lock screen and keeps the screen on. When the call was answered,
 * it also cancels that call's notification and passes the answer to the VoIP plugin.
 */
package com.meltatra.chatapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.dranomex.messenger.crypto.CryptoPlugin;
import com.dranomex.messenger.voip.VoipNotificationsPlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(VoipNotificationsPlugin.class);
        registerPlugin(CryptoPlugin.class);
        registerPlugin(PushNotificationsPlugin.class);
        super.onCreate(savedInstanceState);
        handleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls return this call intent instead
        // of the one the activity was first started with.
        setIntent(intent);
        handleCallIntent(intent);
    }

    /**
     * The call notification opens the app over the lock screen (the mirror of what the plugin's
     * cancelledCall clears); answering also removes the notification and tells the web layer.
     */
    private void handleCallIntent(Intent intent) {
        String action = intent.getStringExtra("action");
        // Either spelling counts as answered: the notification's answer button sends
        // "accept_call", and CallActionReceiver starts this activity with "accepted_call".
        boolean answered = "accepted_call".equals(action) || "accept_call".equals(action);
        // Any other action, null included, leaves the window as it is. "incoming_call" from the
        // full-screen intent only wakes the screen.
        if (!answered && !"incoming_call".equals(action)) {
            return;
        }
        // From API 27 the activity methods replace the older window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (!answered) {
            return;
        }
        String messageId = intent.getStringExtra("messageId");
        String threadId = intent.getStringExtra("threadId");
        // The tag is call_<threadId>_<messageId> with id 0, so thread t1 and message 5 give
        // "call_t1_5", the tag the service posts under.
        NotificationManagerCompat.from(this).cancel("call_" + threadId + "_" + messageId, 0);
        VoipNotificationsPlugin plugin = VoipNotificationsPlugin.getVoipNotificationsInstance();
        // The static instance is null until the bridge has loaded the plugin, and then the web
        // layer is not told.
        if (plugin != null) {
            plugin.callAccepted(messageId, threadId, intent.getStringExtra("senderId"));
        }
    }
}
