/*
 * Handles incoming Firebase data messages for a chat app. It first applies a launcher badge count,
 * then dispatches on the "category" field to show an incoming-call notification, add a message to
 * a per-thread conversation notification, remove a deleted message from it, or dismiss it when the
 * thread is read. Sender, avatar URL and message text arrive RSA-encrypted and are decrypted with
 * a private key read through PasswordStorageHelper. The avatar is then fetched through
 * ImageDownloader, and the notification is built in its callback. Each thread's notification uses
 * tag "thread_<threadId>" with id 0 and carries a JSON map of messageId to text and timestamp in
 * its extras, which deleteMessageNotification reads back to find what to remove; every message is
 * also forwarded to PushNotificationsPlugin.
 */
package com.capacitorjs.plugins.pushnotifications;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.whitestein.securestorage.PasswordStorageHelper;
import com.dranomex.messenger.voip.VoipNotificationsPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The system calls onMessageReceived for each incoming message and onNewToken when the
 * registration token changes.
 */
public class MessagingService extends FirebaseMessagingService {
    /**
     * Reassigned on each INCOMING_CALL or NEW_MESSAGE push and used only to read the stored device
     * private key.
     */
    private PasswordStorageHelper passwordStorageHelper;

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Every key read below comes from this string map; a missing key yields null.
        Map<String, String> data = remoteMessage.getData();

        // Log the message ID for debugging
        Log.d("MessagingService", "onMessageReceived " + remoteMessage.getMessageId());

        // Handle badge count
        if (data.containsKey("badge")) {
            // The badge is parsed as a decimal integer, e.g. "5" shows 5 on the launcher icon; a
            // non-numeric value throws NumberFormatException out of this method before any
            // category is handled.
            int badgeCount = Integer.parseInt(data.get("badge"));
            ShortcutBadger.applyCount(getApplicationContext(), badgeCount);
        }

        // Handle push notification category
        if (data.containsKey("category")) {
            String category = data.get("category");
            Log.d("MessagingService", "Push category: " + category);

            // The categories are tested with separate ifs, but one string can equal at most one of
            // them, so only one branch runs per message.
            if ("INCOMING_CALL".equals(category)) {
                String threadId = data.get("threadId");
                String messageId = data.get("messageId");

                passwordStorageHelper = new PasswordStorageHelper(getApplicationContext());
                // When getData returns null for "device_private_key", the call branch does nothing
                // and no notification is shown.
                byte[] buffer = passwordStorageHelper.getData("device_private_key");

                if (buffer != null) {
                    // The stored bytes are read as UTF-8 and every double quote is removed,
                    // leaving the bare Base64 text that decrypt expects; e.g. a stored "\"abc\""
                    // becomes abc.
                    String privateKey = new String(buffer, StandardCharsets.UTF_8).replace("\"", "");
                    try {
                        // Both fields are decrypted before the download starts, so a decryption
                        // failure lands in the catch below and no call notification is posted.
                        String decryptedAvatar = decrypt(data.get("avatar"), privateKey);
                        String decryptedSender = decrypt(data.get("sender"), privateKey);

                        ImageDownloader imageDownloader = new ImageDownloader();
                        // The notification is built inside the callback because the download
                        // completes later; the decrypted values and ids are captured as
                        // effectively final locals.
                        imageDownloader.downloadImage(getApplicationContext(), decryptedAvatar, new ImageDownloader.ImageDownloadCallback() {
                            @Override
                            public void onImageDownloaded(IconCompat icon) {
                                // android.app.Person and the call notification need API 28, so on
                                // older releases neither callback posts anything.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    // The caller carries the downloaded avatar, converted from
                                    // IconCompat to a platform Icon, and is marked important.
                                    Person caller = new Person.Builder()
                                            .setName(decryptedSender)
                                            .setIcon(icon.toIcon(getApplicationContext()))
                                            .setImportant(true)
                                            .build();
                                    sendCallNotification(remoteMessage, threadId, messageId, caller);
                                }
                            }

                            @Override
                            public void onImageDownloadFailed(Exception e) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    // The same caller without an icon, so a failed avatar download
                                    // still yields a call notification.
                                    Person caller = new Person.Builder()
                                            .setName(decryptedSender)
                                            .setImportant(true)
                                            .build();
                                    sendCallNotification(remoteMessage, threadId, messageId, caller);
                                }
                            }
                        });
                    } catch (Exception e) {
                        Log.d("MessagingService", "Error while decrypting message: " + e.getMessage());
                    }
                }
            }

            if ("THREAD_READ".equals(category)) {
                String threadId = data.get("threadId");
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
                // Removes the thread's conversation notification using the same tag and id 0 that
                // sendMessageNotification posts with.
                notificationManager.cancel("thread_" + threadId, 0);
            }

            if ("MESSAGE_DELETED".equals(category)) {
                String threadId = data.get("threadId");
                String messageId = data.get("messageId");
                Log.d("MessagingService", "DELETED_MESSAGE threadId: " + threadId + " messageId: " + messageId);
                // Only the one message is removed; the rest of the thread's notification is kept
                // or reposted.
                deleteMessageNotification(threadId, messageId);
            }

            if ("NEW_MESSAGE".equals(category)) {
                String threadId = data.get("threadId");
                String messageId = data.get("messageId");
                passwordStorageHelper = new PasswordStorageHelper(getApplicationContext());
                byte[] buffer = passwordStorageHelper.getData("device_private_key");

                if (buffer != null) {
                    String privateKey = new String(buffer, StandardCharsets.UTF_8).replace("\"", "");
                    try {
                        // All three fields are decrypted up front; if any fails, the catch logs it
                        // and no message notification is shown.
                        String decryptedMessage = decrypt(data.get("message"), privateKey);
                        String decryptedAvatar = decrypt(data.get("avatar"), privateKey);
                        String decryptedSender = decrypt(data.get("sender"), privateKey);

                        ImageDownloader imageDownloader = new ImageDownloader();
                        imageDownloader.downloadImage(getApplicationContext(), decryptedAvatar, new ImageDownloader.ImageDownloadCallback() {
                            @Override
                            public void onImageDownloaded(IconCompat icon) {
                                // The androidx Person is used here, unlike in the call path,
                                // because NotificationCompat.MessagingStyle takes the compat type
                                // and has no API 28 requirement.
                                androidx.core.app.Person sender = new androidx.core.app.Person.Builder()
                                        .setName(decryptedSender)
                                        .setIcon(icon)
                                        .build();
                                sendMessageNotification(remoteMessage, threadId, messageId, sender, decryptedMessage);
                            }

                            @Override
                            public void onImageDownloadFailed(Exception e) {
                                androidx.core.app.Person sender = new androidx.core.app.Person.Builder()
                                        .setName(decryptedSender)
                                        .build();
                                sendMessageNotification(remoteMessage, threadId, messageId, sender, decryptedMessage);
                            }
                        });
                    } catch (Exception e) {
                        Log.d("MessagingService", "Error while decrypting message: " + e.getMessage());
                    }
                }
            }
        }

        // Forward the push notification to the client
        super.onMessageReceived(remoteMessage);
        // This runs for every message, whatever its category and even when decryption failed, so
        // the plugin still receives the raw payload; the notification work above may still be
        // waiting on the download callback at this point.
        PushNotificationsPlugin.sendRemoteMessage(remoteMessage);
    }

    /**
     * Removes one message from a thread's conversation notification. It looks up the message's
     * text and timestamp in the JSON map stored in the notification extras and matches them
     * against the MessagingStyle messages. If none remain, the notification is cancelled;
     * otherwise it is reposted under the same tag and id with the reduced style and map. It
     * returns without change when the thread notification has no map or the map lacks messageId.
     */
    @SuppressLint("RestrictedApi")
    public void deleteMessageNotification(String threadId, String messageId) {
        Log.d("MessagingService", "deleteMessageNotification threadId: " + threadId + " messageId: " + messageId);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        List<StatusBarNotification> notifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification activeNotification : notifications) {
            // The match is on the group key suffix because sendMessageNotification sets the group
            // to "thread_<threadId>".
            if (activeNotification.getGroupKey().endsWith("thread_" + threadId)) {
                String jsonMessageMap = activeNotification.getNotification().extras.getString("messages");
                if (jsonMessageMap == null) {
                    // The first matching notification decides the outcome: a missing map ends the
                    // whole search instead of moving on to another notification.
                    return;
                }
                Gson gson = new Gson();
                // Gson parses into untyped maps, so each entry value comes back as a
                // LinkedTreeMap, which the cast below relies on.
                HashMap<String, Object> messageMap = gson.fromJson(jsonMessageMap, HashMap.class);
                if (!messageMap.containsKey(messageId)) {
                    return;
                }
                LinkedTreeMap<?, ?> messageToDelete = (LinkedTreeMap<?, ?>) messageMap.get(messageId);

                String mText = (String) messageToDelete.get("mText");
                // The timestamp was stored with String.valueOf, so the comparison below also uses
                // the string form; e.g. a stored "42" matches a message whose getTimestamp() is
                // 42L.
                String mTimestamp = (String) messageToDelete.get("mTimestamp");

                NotificationCompat.Style style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(activeNotification.getNotification());
                if (style instanceof NotificationCompat.MessagingStyle) {
                    NotificationCompat.MessagingStyle oldMessagingStyle = (NotificationCompat.MessagingStyle) style;
                    List<NotificationCompat.MessagingStyle.Message> oldMessages = oldMessagingStyle.getMessages();

                    // A new style with the same user is filled with every surviving message,
                    // because the old style's list is rebuilt rather than edited in place.
                    NotificationCompat.MessagingStyle newMessagingStyle = new NotificationCompat.MessagingStyle(oldMessagingStyle.getUser());
                    int messagesCount = 0;

                    for (NotificationCompat.MessagingStyle.Message oldMessage : oldMessages) {
                        // A message is dropped only when both its text and its timestamp match; if
                        // several messages share that pair, all of them are dropped.
                        if (oldMessage.getText().toString().equals(mText) && String.valueOf(oldMessage.getTimestamp()).equals(mTimestamp)) {
                            Log.d("MessagingService", "Deleting message: " + oldMessage.toString());
                        } else {
                            newMessagingStyle.addMessage(oldMessage);
                            messagesCount++;
                        }
                    }
                    // With no messages left, the notification is cancelled rather than reposted
                    // empty.
                    if (messagesCount == 0) {
                        notificationManager.cancel("thread_" + threadId, 0);
                    } else {
                        Log.d("MessagingService", "newMessagingStyle: " + newMessagingStyle.toString());
                        Notification oldNotification = activeNotification.getNotification();
                        // The entry is removed from the JSON map that the rebuilt notification
                        // carries, so a later delete or append sees only the remaining ids.
                        messageMap.remove(messageId);
                        oldNotification.extras.putString("messages", gson.toJson(messageMap));

                        // The rebuilt notification keeps the same channel, group and content
                        // intent; setOnlyAlertOnce stops the update from sounding again.
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "messages")
                                .setSmallIcon(R.drawable.ic_notification)
                                .setStyle(newMessagingStyle)
                                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                                .setContentIntent(oldNotification.contentIntent)
                                .setAutoCancel(true)
                                .setOnlyAlertOnce(true)
                                .setGroup("thread_" + threadId)
                                .addExtras(oldNotification.extras);

                        // Without POST_NOTIFICATIONS, the visible notification is left as it was.
                        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            return;
                        }
                        notificationManager.notify("thread_" + threadId, 0, builder.build());
                    }
                    // The search stops after the first thread notification whose style could be
                    // recovered.
                    break;
                }
            }
        }
    }

    /**
     * Builds a full-screen, ongoing call notification whose decline and answer actions each carry
     * the whole push payload as extras. It then informs VoipNotificationsPlugin, posts the
     * notification under tag "call_<threadId>_<messageId>" and schedules its removal after
     * callTimeout seconds. Nothing is posted below API 28 or without POST_NOTIFICATIONS.
     */
    public void sendCallNotification(RemoteMessage remoteMessage, String threadId, String messageId, Person caller) {
        Log.d("MessagingService", "Incoming call notification " + caller.toString());

        getApplicationContext().getResources().getIdentifier(
                "ic_launcher", "mipmap", getApplicationContext().getPackageName());

        Map<String, String> data = remoteMessage.getData();

        String timeout = data.get("callTimeout");
        if (timeout == null){
            // The timeout defaults to 30 seconds when the payload has no callTimeout.
            timeout = "30";
        }

        String callerId = data.get("senderId");
        String callType = data.get("callType");

        Intent declineIntent = new Intent();
        // Decline is delivered as a broadcast to an explicitly named receiver in the app package.
        declineIntent.setClassName("com.meltatra.chatapp",
                "com.meltatra.chatapp.CallActionReceiver");
        declineIntent.setPackage("com.meltatra.chatapp");
        declineIntent.setAction("android.intent.action.REJECT_CALL");
        declineIntent.putExtra("google.message_id", remoteMessage.getMessageId());
        declineIntent.putExtra("action", "decline_call");

        // The payload entries are added after "action", so a payload key named "action" would
        // replace "decline_call"; the same holds for the other two intents.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            declineIntent.putExtra(entry.getKey(), entry.getValue());
        }

        Intent answerIntent = new Intent("android.intent.action.ACCEPT_CALL");
        answerIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        answerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        answerIntent.setPackage("com.meltatra.chatapp");
        answerIntent.setComponent(new ComponentName("com.meltatra.chatapp",
                "com.meltatra.chatapp.MainActivity"));
        answerIntent.putExtra("google.message_id", remoteMessage.getMessageId());
        answerIntent.putExtra("action", "accept_call");

        for (Map.Entry<String, String> entry : data.entrySet()) {
            answerIntent.putExtra(entry.getKey(), entry.getValue());
        }

        // All three PendingIntents use request code 0 with FLAG_UPDATE_CURRENT. The decline one is
        // a broadcast, and the answer and full-screen ones differ by action (ACCEPT_CALL vs MAIN),
        // so they stay distinct; each new call refreshes the extras of the previous ones.
        PendingIntent pendingDeclineIntent = PendingIntent.getBroadcast(this, 0, declineIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pendingAnswerIntent = PendingIntent.getActivity(this, 0, answerIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);




        // The full-screen intent opens the main activity with action "incoming_call" and type
        // "full_screen", distinguishing it from the answer intent's "accept_call".
        Intent callIntent = new Intent(Intent.ACTION_MAIN);
        callIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        callIntent.setPackage("com.meltatra.chatapp");
        callIntent.setComponent(new ComponentName("com.meltatra.chatapp",
                "com.meltatra.chatapp.MainActivity"));
        callIntent.putExtra("google.message_id", remoteMessage.getMessageId());
        callIntent.putExtra("action", "incoming_call");
        callIntent.putExtra("type", "full_screen");

        for (Map.Entry<String, String> entry : data.entrySet()) {
            callIntent.putExtra(entry.getKey(), entry.getValue());
        }

        PendingIntent callPendingIntent = PendingIntent.getActivity(this, 0, callIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Notification.Builder builder = new Notification.Builder(getApplicationContext(), "calls")
                    .setSmallIcon(R.drawable.ic_notification)
                    .addPerson(caller)
                    .setCategory(Notification.CATEGORY_CALL)
                    .setFullScreenIntent(callPendingIntent, true)
                    .setOngoing(true)
                    .setVisibility(Notification.VISIBILITY_PUBLIC);
            // CallStyle exists from API 31; on API 28 to 30, the caller's name becomes the title
            // and two plain actions provide Decline and Answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setStyle(Notification.CallStyle.forIncomingCall(
                        caller,
                        pendingDeclineIntent,
                        pendingAnswerIntent
                ));
            } else {
                builder.setContentTitle(caller.getName())
                        .addAction(new Notification.Action.Builder(null, "Decline", pendingDeclineIntent).build())
                        .addAction(new Notification.Action.Builder(null, "Answer", pendingAnswerIntent).build());
            }

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());

            // This check comes before VoipNotificationsPlugin is told, so without the permission
            // the plugin hears nothing about the call either.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            Notification notification = builder.build();

            // messageId must be a decimal integer or parseInt throws here; the parsed value is
            // only logged, and the tag below carries the identity.
            int notificationId = Integer.parseInt(messageId);
            Log.d("MessagingService", "Incoming call notificationId " + notificationId);
            
            // Informar o plugin sobre a notificação de chamada
            VoipNotificationsPlugin voipPlugin = VoipNotificationsPlugin.getVoipNotificationsInstance();
            if (voipPlugin != null) {
                // The plugin is informed before the notification is posted; when no instance
                // exists, the notification is still shown.
                voipPlugin.incomingCall(messageId, threadId, callerId, callType);
            } else {
                Log.w("MessagingService", "VoipNotificationsPlugin instance is null, cannot handle incoming call");
            }
            
            // The tag makes each call distinct, e.g. thread 7 and message 42 give "call_7_42" with
            // id 0, which the timeout below cancels.
            String callNotificationTag = "call_" + threadId + "_" + messageId;
            notificationManager.notify(callNotificationTag, 0, notification);

            // A non-numeric callTimeout throws here, after the notification is already posted, so
            // no automatic cancel is scheduled.
            int timeoutSeconds = Integer.parseInt(timeout);

            // The handler runs on the main looper after the delay, e.g. callTimeout "45" cancels
            // after 45000 ms, whether or not the call was acted on.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                notificationManager.cancel(callNotificationTag, 0);
                Log.d("MessagingService", "Call notification cancelled due to timeout");
            }, timeoutSeconds * 1000L);
        }
    }

    /**
     * Adds the decrypted message to the thread's conversation notification, or starts one, and
     * posts it under tag "thread_<threadId>" with id 0. Nothing is shown while the app process is
     * in the foreground. The extras carry a JSON map from messageId to text and timestamp that
     * deleteMessageNotification later reads.
     */
    public void sendMessageNotification(RemoteMessage remoteMessage, String threadId, String messageId, androidx.core.app.Person sender, String decryptedMessage) {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            final String packageName = getApplicationContext().getPackageName();
            for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                // A process named after the app package at IMPORTANCE_FOREGROUND counts as
                // foreground, and then no notification is shown.
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                    return;
                }
            }
        }

        Map<String, String> data = remoteMessage.getData();

        // The timestamp is the local receive time; together with the text, it is what
        // deleteMessageNotification matches to find this message.
        NotificationCompat.MessagingStyle.Message message = new NotificationCompat.MessagingStyle.Message(decryptedMessage, System.currentTimeMillis(), sender);

        Map<String, Object> messageMap = new HashMap<>();
        Map<String, Object> messageDetails = new HashMap<>();
        messageDetails.put("mText", message.getText());
        messageDetails.put("mTimestamp", String.valueOf(message.getTimestamp()));
        messageMap.put(messageId, messageDetails);

        Gson gson = new Gson();
        NotificationCompat.MessagingStyle messagingStyle = null;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this.getApplicationContext());
        List<StatusBarNotification> notifications = notificationManager.getActiveNotifications();
        for (StatusBarNotification notification : notifications) {
            // The match is the same group-key suffix test as in deleteMessageNotification.
            if (notification.getGroupKey().endsWith("thread_" + threadId)) {
                String oldJsonMessageMap = notification.getNotification().extras.getString("messages");
                if (oldJsonMessageMap != null) {
                    // An existing map replaces the new one so that earlier message ids survive;
                    // the new entry is put into it only when the notification's style is recovered
                    // below.
                    messageMap = gson.fromJson(oldJsonMessageMap, HashMap.class);
                }

                NotificationCompat.Style style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification.getNotification());
                if (style instanceof NotificationCompat.MessagingStyle) {
                    messagingStyle = (NotificationCompat.MessagingStyle) style;
                    // Appending to the existing conversation keeps all pending messages of the
                    // thread in one notification.
                    messagingStyle.addMessage(message);
                    messageMap.put(messageId, messageDetails);
                    break;
                }
            }
        }
        if (messagingStyle == null) {
            // With no existing conversation, a new style is started whose user is named "Me".
            messagingStyle = new NotificationCompat.MessagingStyle(new androidx.core.app.Person.Builder().setName("Me").build());
            messagingStyle.addMessage(message);
        }
        Intent intent = new Intent("android.intent.action.NEW_MESSAGE");

        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        intent.setPackage("com.meltatra.chatapp");
        intent.setComponent(new ComponentName("com.meltatra.chatapp",
                "com.meltatra.chatapp.MainActivity"));

        intent.putExtra("google.message_id", remoteMessage.getMessageId());

        for (Map.Entry<String, String> entry : data.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        // The request code is the hash of "thread_<threadId>", which gives each thread its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes its extras with the latest payload.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, ("thread_" + threadId).hashCode(), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Bundle notificationExtra = new Bundle();
        String jsonMessageMap = gson.toJson(messageMap);
        notificationExtra.putString("messages", jsonMessageMap);

        // The same tag, id and group as before means posting replaces the thread's existing
        // notification instead of adding another.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "messages")
                .setSmallIcon(R.drawable.ic_notification)
                .setStyle(messagingStyle)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setGroup("thread_" + threadId)
                .addExtras(notificationExtra);

        // Without POST_NOTIFICATIONS, nothing is posted and the new message is not recorded in any
        // notification.
        if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        notificationManager.notify("thread_" + threadId, 0, builder.build());
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Passes the refreshed token on to PushNotificationsPlugin after the base class has
        // handled it.
        PushNotificationsPlugin.onNewToken(token);
    }

    /**
     * Decodes the Base64 PKCS#8 RSA private key, Base64-decodes the ciphertext, and decrypts it
     * with PKCS#1 v1.5 padding, returning UTF-8 text. A malformed key, Base64 text or ciphertext
     * throws, and the callers catch it. The key is parsed again on every call, once per decrypted
     * field.
     */
    public String decrypt(String encryptedData, String base64PrivateKey) throws Exception {
        byte[] byteKey = Base64.decode(base64PrivateKey, Base64.DEFAULT);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(byteKey);
        KeyFactory kf = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = kf.generatePrivate(keySpec);

        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);

        byte[] encryptedBytes = Base64.decode(encryptedData, Base64.DEFAULT);
        // This is a single RSA block, so for a 2048-bit key the ciphertext must be 256 bytes and
        // the plaintext at most 245 bytes.
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
        return new String(decryptedBytes, StandardCharsets.UTF_8);
    }

}
