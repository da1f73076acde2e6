/*
 * Handles the accept and decline buttons of an incoming-call notification. Both branches read the
 * call details from intent extras and cancel the notification tagged call_threadId_messageId.
 * Declining also sends a cancel request to a server URL on a background thread. It then tells the
 * VoIP plugin, when loaded, to emit a cancelled event. Accepting opens MainActivity with the call
 * details and an accepted_call action.
 */
package com.meltatra.chatapp;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dranomex.messenger.voip.VoipNotificationsPlugin;

import java.net.HttpURLConnection;
import java.net.URL;

public class CallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent action must be set, but the branch is chosen by the action extra, not by the
        // intent action.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String action = intent.getStringExtra("action");
        String threadId = intent.getStringExtra("threadId");
        String messageId = intent.getStringExtra("messageId");
        String cancelUrl = intent.getStringExtra("cancelUrl");
        String secretKey = intent.getStringExtra("secretKey");
        String callerId = intent.getStringExtra("senderId");

        if ("decline_call".equals(action)) {
            Log.d("CallActionReceiver", "Call declined by the user.");

            if (manager != null && messageId != null) {
                try {
                    // onReceive runs on the main thread, where Android forbids network calls, so
                    // the request runs on its own thread. The notification is cancelled without
                    // waiting for the request.
                    new Thread(() -> {
                        try {
                            // Appending with & means cancelUrl must already carry a query string.
                            URL url = new URL(cancelUrl + "&secret_key=" + secretKey);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            try {
                                conn.setRequestMethod("GET");
                                // Connect and read each give up after 5000 ms. A failure is only
                                // logged, and the decline still proceeds.
                                conn.setConnectTimeout(5000);
                                conn.setReadTimeout(5000);
                                int responseCode = conn.getResponseCode();
                                Log.d("CallActionReceiver", "CancelUrl response: " + responseCode);
                            } finally {
                                conn.disconnect();
                            }
                        } catch (Exception ex) {
                            Log.e("CallActionReceiver", "Error sending cancelUrl GET request", ex);
                        }
                    }).start();
                    manager.cancel("call_" + threadId + "_" + messageId, 0);
                    Log.d("CallActionReceiver", "Notification cancelled for call: call_" + threadId + "_" + messageId);
                } catch (NumberFormatException e) {
                    Log.e("CallActionReceiver", "Invalid messageId, cannot cancel notification", e);
                }
            }
            // The plugin is notified even when the notification was not cancelled. If the plugin
            // has not loaded, the event is dropped with a warning.
            VoipNotificationsPlugin plugin = VoipNotificationsPlugin.getVoipNotificationsInstance();
            if (plugin != null) {
                plugin.callCancelled(messageId, threadId, callerId);
            } else {
                Log.w("MessagingService", "VoipNotificationsPlugin instance is null, cannot handle incoming call");
            }
        } else if ("accept_call".equals(action)) {
            Log.d("CallActionReceiver", "Call accepted by the user.");
            if (manager != null && messageId != null) {
                try {
                    manager.cancel("call_" + threadId + "_" + messageId, 0);
                } catch (NumberFormatException e) {
                    Log.e("CallActionReceiver", "Invalid messageId, cannot cancel notification", e);
                }
            }
            Intent i = new Intent(context, MainActivity.class);
            // NEW_TASK is required to start an activity from a receiver context. CLEAR_TOP removes
            // any activities above an existing MainActivity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("messageId", messageId);
            i.putExtra("threadId", threadId);
            i.putExtra("senderId", callerId);
            // The activity receives accepted_call, not the accept_call action this receiver got.
            i.putExtra("action", "accepted_call");
            context.startActivity(i);
        } else {
            Log.d("CallActionReceiver", "Unknown action received: " + action);
        }
    }
}
