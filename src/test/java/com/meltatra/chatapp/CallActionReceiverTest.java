/*
 * Tests CallActionReceiver by sending it the broadcast a call notification's buttons send, against
 * a pre-posted "call_t1_5" notification. A local HTTP server stands in for the cancel URL. Decline
 * is expected to hit that URL with the secret key added, cancel the notification and tell the web
 * layer. Accept is expected to cancel the notification and start MainActivity, which then reports
 * the answer.
 */
package com.meltatra.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The server handler runs on its own thread, so each request is queued as "METHOD query", and
     * the test waits on it with a timeout.
     */
    private final BlockingQueue<String> cancelRequests = new LinkedBlockingQueue<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/calls/cancel", exchange -> {
            cancelRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
            // 204 with a length of -1 sends no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        manager.notify("call_t1_5", 0, new Notification.Builder(app, "calls").setSmallIcon(android.R.drawable.sym_call_incoming).build());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The broadcast that the call notification's decline button sends, with the push data. */
    private Intent callAction(String action, String messageId) {
        // setClass makes the broadcast explicit. The cancelUrl already has the query "call=5", so
        // the receiver has to append the secret key with "&".
        return new Intent("android.intent.action.REJECT_CALL").setClass(app, CallActionReceiver.class)
                .putExtra("action", action).putExtra("threadId", "t1").putExtra("messageId", messageId).putExtra("senderId", "u7")
                .putExtra("cancelUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/calls/cancel?call=5")
                .putExtra("secretKey", "s3cr3t");
    }

    private void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        // Idling the looper runs onReceive and any work it posts to the main thread before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<JSObject> listen(MainActivity running, String eventName) throws Exception {
        return WebLayer.listen(running, "VoipNotifications", eventName);
    }

    @Test
    public void declineTellsTheServerCancelsTheCallAndTellsTheApp() throws Exception {
        List<JSObject> events = listen(Robolectric.buildActivity(MainActivity.class).setup().get(), "voipCallCancelled");
        deliver(callAction("decline_call", "5"));

        // GET with secret_key added after the existing query.
        assertEquals("GET call=5&secret_key=s3cr3t", cancelRequests.poll(10, TimeUnit.SECONDS));
        assertNull(shadowOf(manager).getNotification("call_t1_5", 0));
        assertEquals("5", events.get(0).getString("messageId"));
    }

    @Test
    public void declineWithoutMessageIdOnlyTellsTheApp() throws Exception {
        List<JSObject> events = listen(Robolectric.buildActivity(MainActivity.class).setup().get(), "voipCallCancelled");
        // Without a messageId the app still gets the event, but the notification stays and no
        // request is sent. Polling for 500 ms gives a stray request time to show up.
        deliver(callAction("decline_call", null));

        assertEquals(1, events.size());
        assertNotNull(shadowOf(manager).getNotification("call_t1_5", 0));
        assertNull(cancelRequests.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void declineWithoutLoadedPluginStillCancels() throws Exception {
        // Clearing the static bridge stands for a plugin that never loaded. The server request and
        // the cancel must not depend on it.
        com.dranomex.messenger.voip.VoipNotificationsPlugin.staticBridge = null;
        deliver(callAction("decline_call", "5"));

        assertNull(shadowOf(manager).getNotification("call_t1_5", 0));
        assertNotNull(cancelRequests.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void broadcastWithoutActionIsIgnored() {
        // The same extras with a null action must change nothing.
        deliver(callAction("decline_call", "5").setAction(null));
        assertNotNull(shadowOf(manager).getNotification("call_t1_5", 0));
    }

    @Test
    public void acceptCancelsTheCallAndOpensTheAppWhichTellsTheWebLayer() throws Exception {
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        List<JSObject> events = listen(running.get(), "voipCallAnswered");
        deliver(callAction("accept_call", "5"));

        assertNull(shadowOf(manager).getNotification("call_t1_5", 0));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK is needed to start an activity from a receiver, and CLEAR_TOP brings back the
        // existing MainActivity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertEquals("accepted_call", started.getStringExtra("action"));
        assertEquals("u7", started.getStringExtra("senderId"));

        // Sending the started intent to the running activity goes through onNewIntent, which sends
        // the answered event and shows the window over the lock screen.
        running.newIntent(started);
        assertEquals("t1_5", events.get(0).getString("id"));
        assertTrue(shadowOf(running.get()).getShowWhenLocked());
    }
}
