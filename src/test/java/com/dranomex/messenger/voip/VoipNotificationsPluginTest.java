/*
 * Tests VoipNotificationsPlugin through the bridge of a running MainActivity. They cover the echo
 * call, cancelledCall clearing the lock-screen state and one call notification, and call events
 * fired before any listener that are still delivered once a listener registers.
 */
package com.dranomex.messenger.voip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.meltatra.chatapp.MainActivity;
import com.meltatra.chatapp.WebLayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoipNotificationsPluginTest {
    private MainActivity activity;

    @Before
    public void startApp() {
        // A fresh activity per test loads the bridge, so the plugin's static instance is in place
        // before tests read it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private List<JSObject> call(String method, JSObject options) throws Exception {
        return WebLayer.call(activity, "VoipNotifications", method, options);
    }

    @Test
    public void echoReturnsItsValue() throws Exception {
        assertEquals("ping", call("echo", new JSObject().put("value", "ping")).get(0).getString("value"));
    }

    @Test
    public void cancelledCallClearsScreenFlagsAndCancelsOnlyThatCallOnTheMainThread() throws Exception {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(activity, "calls").setSmallIcon(android.R.drawable.sym_call_incoming).build();
        manager.notify("call_t1_5", 0, notification);
        // Two calls in the same thread, so the test can check that only t1_5 is cancelled.
        manager.notify("call_t1_6", 0, notification);
        // Sets the same window state MainActivity sets for a call, so the test can see
        // cancelledCall clear it.
        activity.setShowWhenLocked(true);
        activity.setTurnScreenOn(true);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        List<JSObject> results = call("cancelledCall", new JSObject().put("id", "t1_5"));
        // Nothing has resolved yet because the plugin does its work on the main thread. Idling the
        // looper runs that work, and then the single result arrives.
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, results.size());
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(shadowOf(activity).getTurnScreenOn());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ShadowNotificationManager notifications = shadowOf(manager);
        // The id "t1_5" maps to the notification tag "call_t1_5".
        assertNull(notifications.getNotification("call_t1_5", 0));
        assertNotNull(notifications.getNotification("call_t1_6", 0));
    }

    @Test
    public void callEventsAreRetainedForListenersThatComeLater() throws Exception {
        VoipNotificationsPlugin plugin = VoipNotificationsPlugin.getVoipNotificationsInstance();
        // All three events fire while no listener exists. The listen calls below still receive
        // them, which shows the plugin keeps them for listeners added later.
        plugin.incomingCall("5", "t1", "u7", "video");
        plugin.callAccepted("5", "t1", "u7");
        plugin.callCancelled("5", "t1", "u7");

        JSObject incoming = WebLayer.listen(activity, "VoipNotifications", "voipIncomingCall").get(0);
        assertEquals("t1_5", incoming.getString("id"));
        assertEquals("video", incoming.getString("type"));
        assertEquals("u7", incoming.getString("callerId"));
        assertEquals("t1_5", WebLayer.listen(activity, "VoipNotifications", "voipCallAnswered").get(0).getString("id"));
        JSObject cancelled = WebLayer.listen(activity, "VoipNotifications", "voipCallCancelled").get(0);
        // The cancelled event carries the raw messageId instead of the joined id used by the
        // incoming and answered events.
        assertFalse(cancelled.has("id"));
        assertEquals("5", cancelled.getString("messageId"));
    }
}
