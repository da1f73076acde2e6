/*
 * Robolectric tests that drive MessagingService with FCM-shaped RemoteMessages and read the
 * results from the shadow notification manager, from sent broadcasts and from web-layer listeners.
 * Each test stores a fresh RSA private key where the service reads it. It also serves an 8x8 PNG
 * avatar from a local HTTP server and grants notification permission. Payload fields are encrypted
 * with the matching public key, so the service's decrypt path runs end to end. Glide loads avatars
 * off the main thread, so notifications that carry an avatar are polled for instead of being read
 * at once.
 */
package com.capacitorjs.plugins.pushnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Person;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.dranomex.messenger.crypto.Crypto;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;
import com.meltatra.chatapp.CallActionReceiver;
import com.meltatra.chatapp.MainActivity;
import com.meltatra.chatapp.WebLayer;
import com.sun.net.httpserver.HttpServer;
import com.whitestein.securestorage.PasswordStorageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests look notifications up through this shadow by tag, always with id 0.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private HttpServer server;
    private String avatarUrl;
    private Crypto.KeyPairWrapper keys;
    private MessagingService service;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, and avatarUrl reads the real port back after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/avatar.png", exchange -> {
            // The Content-Length is the exact PNG size, so Glide receives a complete image.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        avatarUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/avatar.png";

        // The web layer keeps the key as a JSON string, quotes included.
        keys = new Crypto().generateKeys();
        // "device_private_key" is the entry the service reads. withoutStoredKeyNothingIsPosted
        // removes it to cover the missing-key case.
        new PasswordStorageHelper(app).setData("device_private_key", ("\"" + keys.getPrivateKey() + "\"").getBytes(StandardCharsets.UTF_8));
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With no running processes the app does not count as foreground, so message notifications
        // get posted. appInForegroundGetsNoMessageNotification replaces this list.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        service = Robolectric.buildService(MessagingService.class).create().get();
    }

    @After
    public void tearDown() {
        // Resets Glide's singleton so the next test, which runs with a new Robolectric
        // application, does not reuse the old engine.
        Glide.tearDown();
        server.stop(0);
    }

    private String encrypt(String text) throws Exception {
        // PKCS#1 v1.5 with the X.509 public key. CryptoPluginTest shows that
        // MessagingService.decrypt reverses exactly this, so payload fields built here go through
        // the real decrypt.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keys.getPublicKey()))));
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Every push belongs to thread "t1", and its FCM id is "g" plus the messageId, so
     * push("THREAD_READ", "9") has id "g9". The extra arguments are key/value pairs read two at a
     * time. A later "threadId" pair overwrites t1 in the data map. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private RemoteMessage push(String category, String messageId, String... pairs) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("g" + messageId)
                .addData("category", category).addData("threadId", "t1").addData("messageId", messageId);
        for (int i = 0; i < pairs.length; i += 2) {
            builder.addData(pairs[i], pairs[i + 1]);
        }
        return builder.build();
    }

    private void newMessage(String messageId, String text, String avatar) throws Exception {
        service.onMessageReceived(push("NEW_MESSAGE", messageId,
                "message", encrypt(text), "sender", encrypt("Alice"), "avatar", encrypt(avatar)));
    }

    /** Glide loads the avatar on its own threads and calls back on the main looper. */
    private <T> T await(Supplier<T> found) throws InterruptedException {
        // Up to 400 tries 25 ms apart, about ten seconds in all. Each try first drains the main
        // looper so that Glide's posted callbacks run.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }

    private List<NotificationCompat.MessagingStyle.Message> awaitMessages(int count) throws InterruptedException {
        return await(() -> {
            // Thread notifications use the tag "thread_" plus the threadId.
            Notification notification = notifications.getNotification("thread_t1", 0);
            List<NotificationCompat.MessagingStyle.Message> messages = notification == null ? null
                    : NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification).getMessages();
            // Returning null until the count matches keeps polling, so an older version of the
            // notification with fewer messages is not accepted.
            return messages != null && messages.size() == count ? messages : null;
        });
    }

    private void assertCallCancelledAfter(int seconds) {
        // Advances the fake clock to one second short of the timeout, where the notification must
        // still exist, and then one second more, where it must be gone. A timeout of 10 is checked
        // at 9 s and at 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        assertNotNull(notifications.getNotification("call_t1_5", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(notifications.getNotification("call_t1_5", 0));
    }

    private static Intent savedIntent(PendingIntent pendingIntent) {
        // Reads the Intent wrapped by a PendingIntent without sending it.
        return shadowOf(pendingIntent).getSavedIntent();
    }

    private static List<JSObject> listen(String plugin, String eventName) throws Exception {
        // Starting a MainActivity loads the bridge and its plugins, and the returned list fills as
        // events arrive.
        return WebLayer.listen(Robolectric.buildActivity(MainActivity.class).setup().get(), plugin, eventName);
    }

    @Test
    public void newMessageInBackgroundPostsThreadNotificationThatTheNextMessageJoins() throws Exception {
        newMessage("1", "Olá!", avatarUrl);
        NotificationCompat.MessagingStyle.Message first = awaitMessages(1).get(0);
        assertEquals("Olá!", first.getText().toString());
        assertEquals("Alice", first.getPerson().getName().toString());
        assertNotNull(first.getPerson().getIcon());
        Notification notification = notifications.getNotification("thread_t1", 0);
        assertEquals("messages", notification.getChannelId());
        assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());
        // The "messages" extra lists the ids of the messages shown as quoted strings. Message
        // deletion relies on those ids.
        assertTrue(notification.extras.getString("messages").contains("\"1\""));

        newMessage("2", "Tudo bem?", avatarUrl);
        assertEquals("Tudo bem?", awaitMessages(2).get(1).getText().toString());
        // A count of one shows that the second message updated the thread notification instead of
        // adding a second one.
        assertEquals(1, notifications.size());
    }

    @Test
    public void eachThreadNotificationOpensItsOwnThread() {
        androidx.core.app.Person alice = new androidx.core.app.Person.Builder().setName("Alice").build();
        service.sendMessageNotification(push("NEW_MESSAGE", "1"), "t1", "1", alice, "Olá!");
        // The extra pair moves this push to thread t2. Each content intent must keep its own
        // threadId, or tapping either notification would open the same thread.
        service.sendMessageNotification(push("NEW_MESSAGE", "2", "threadId", "t2"), "t2", "2", alice, "Oi!");
        assertEquals("t1", savedIntent(notifications.getNotification("thread_t1", 0).contentIntent).getStringExtra("threadId"));
        assertEquals("t2", savedIntent(notifications.getNotification("thread_t2", 0).contentIntent).getStringExtra("threadId"));
    }

    @Test
    public void avatarThatFailsStillGivesTheNotificationWithoutIcon() throws Exception {
        // The server has no context for missing.png and answers with an error, so the avatar load
        // fails.
        newMessage("1", "Olá!", avatarUrl.replace("avatar.png", "missing.png"));
        assertNull(awaitMessages(1).get(0).getPerson().getIcon());
    }

    @Test
    public void appInForegroundGetsNoMessageNotification() {
        // Marking the app's own process as foreground importance makes the service skip the
        // notification.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
        service.sendMessageNotification(push("NEW_MESSAGE", "1"), "t1", "1",
                new androidx.core.app.Person.Builder().setName("Alice").build(), "Olá!");
        assertEquals(0, notifications.size());
    }

    @Test
    public void withoutStoredKeyNothingIsPosted() throws Exception {
        new PasswordStorageHelper(app).remove("device_private_key");
        newMessage("1", "Olá!", avatarUrl);
        // Draining the looper lets any queued work run before the check that nothing was posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
    }

    @Test
    public void incomingCallPostsCallStyleNotificationTellsTheAppAndTimesOut() throws Exception {
        // Registered before the push so the incoming-call event is caught.
        List<JSObject> events = listen("VoipNotifications", "voipIncomingCall");
        service.onMessageReceived(push("INCOMING_CALL", "5", "sender", encrypt("Bob"), "avatar", encrypt(avatarUrl),
                "senderId", "u7", "callType", "audio", "callTimeout", "10"));
        Notification notification = await(() -> notifications.getNotification("call_t1_5", 0));

        assertEquals("calls", notification.getChannelId());
        assertEquals(Notification.CallStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(Notification.CallStyle.CALL_TYPE_INCOMING, notification.extras.getInt(Notification.EXTRA_CALL_TYPE));
        assertEquals("Bob", notification.extras.getParcelable(Notification.EXTRA_CALL_PERSON, Person.class).getName().toString());
        Intent decline = savedIntent(notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class));
        // Decline goes to the CallActionReceiver broadcast receiver, while answer and full-screen
        // both open MainActivity, which handles "accept_call" and "incoming_call".
        assertEquals(new ComponentName(app, CallActionReceiver.class), decline.getComponent());
        assertEquals("decline_call", decline.getStringExtra("action"));
        assertEquals("5", decline.getStringExtra("messageId"));
        Intent answer = savedIntent(notification.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class));
        assertEquals("accept_call", answer.getStringExtra("action"));
        assertEquals(new ComponentName(app, MainActivity.class), answer.getComponent());
        Intent fullScreen = savedIntent(notification.fullScreenIntent);
        assertEquals("incoming_call", fullScreen.getStringExtra("action"));
        assertEquals(answer.getComponent(), fullScreen.getComponent());
        // The event id joins threadId and messageId with an underscore: t1 and 5 give "t1_5".
        assertEquals("t1_5", events.get(0).getString("id"));

        assertCallCancelledAfter(10);
    }

    @Test
    public void incomingCallBeforeAndroid12PostsNotificationWithButtonsAndTellsTheApp() throws Exception {
        List<JSObject> events = listen("VoipNotifications", "voipIncomingCall");
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to API 30 sends the service down the branch without CallStyle. The
        // finally block restores the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            service.onMessageReceived(push("INCOMING_CALL", "5", "sender", encrypt("Bob"), "avatar", encrypt(avatarUrl)));
            Notification notification = await(() -> notifications.getNotification("call_t1_5", 0));
            assertEquals("Bob", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            // The plain notification puts decline as the first action and accept as the second.
            assertEquals("decline_call", savedIntent(notification.actions[0].actionIntent).getStringExtra("action"));
            assertEquals("accept_call", savedIntent(notification.actions[1].actionIntent).getStringExtra("action"));
            assertEquals("t1_5", events.get(0).getString("id"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void callTimeoutDefaultsToThirtySeconds() throws Exception {
        // Without a callTimeout field the notification is expected to last 30 seconds.
        service.onMessageReceived(push("INCOMING_CALL", "5", "sender", encrypt("Bob"), "avatar", encrypt(avatarUrl)));
        await(() -> notifications.getNotification("call_t1_5", 0));
        assertCallCancelledAfter(30);
    }

    @Test
    public void threadReadCancelsThatThreadAndEveryPushReachesTheWebLayer() throws Exception {
        List<JSObject> events = listen("PushNotifications", "pushNotificationReceived");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both thread notifications are posted directly, so a THREAD_READ for t1 can be shown to
        // leave t2 untouched.
        Notification notification = new Notification.Builder(app, "messages").setSmallIcon(R.drawable.ic_notification).build();
        manager.notify("thread_t1", 0, notification);
        manager.notify("thread_t2", 0, notification);

        service.onMessageReceived(push("THREAD_READ", "9"));
        assertNull(notifications.getNotification("thread_t1", 0));
        assertNotNull(notifications.getNotification("thread_t2", 0));
        // The web layer receives the FCM message id and the data map, category included.
        assertEquals("g9", events.get(0).getString("id"));
        assertEquals("THREAD_READ", events.get(0).getJSONObject("data").getString("category"));
    }

    @Test
    public void messageDeletedRemovesThatMessageAndTheLastOneCancelsTheNotification() throws Exception {
        newMessage("1", "first", avatarUrl);
        awaitMessages(1);
        newMessage("2", "second", avatarUrl);
        awaitMessages(2);

        // Deleting message 1 rebuilds the notification with message 2 alone. Deleting the last
        // message cancels the notification outright.
        service.onMessageReceived(push("MESSAGE_DELETED", "1"));
        List<NotificationCompat.MessagingStyle.Message> left = awaitMessages(1);
        assertEquals("second", left.get(0).getText().toString());
        service.onMessageReceived(push("MESSAGE_DELETED", "2"));
        assertNull(notifications.getNotification("thread_t1", 0));
    }

    @Test
    public void badgeCountReachesTheLauncher() {
        // A fake launcher receiver for BADGE_COUNT_UPDATE, so the service finds a package to
        // address the badge broadcast to.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.BadgeReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));

        // A push with no category and only a badge value.
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("badge", "3").build());
        Intent badge = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.example.launcher", badge.getPackage());
        assertEquals(3, badge.getIntExtra("badge_count", 0));
    }

    @Test
    public void newTokenReachesTheWebLayer() throws Exception {
        List<JSObject> events = listen("PushNotifications", "registration");
        service.onNewToken("token-1");
        assertEquals("token-1", events.get(0).getString("value"));
    }
}
