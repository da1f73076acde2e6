/*
 * Tests MainActivity as started from the launcher and from a call notification. A plain launch
 * must load all three plugins without touching the lock screen. "accept_call" must show over the
 * lock screen, cancel the call notification and send an answered event. "incoming_call" must only
 * show over the lock screen.
 */
package com.meltatra.chatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.dranomex.messenger.voip.VoipNotificationsPlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static boolean keepsScreenOn(MainActivity activity) {
        // True when the KEEP_SCREEN_ON bit is set in the window flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /** What the call notification's answer button or full-screen intent starts. */
    private MainActivity openFromCall(String action) {
        // Posts a notification under the tag MainActivity cancels, so each test can see whether it
        // was removed.
        manager.notify("call_t1_5", 0, new Notification.Builder(app, "calls").setSmallIcon(android.R.drawable.sym_call_incoming).build());
        Intent intent = new Intent(app, MainActivity.class).putExtra("action", action)
                .putExtra("threadId", "t1").putExtra("messageId", "5").putExtra("senderId", "u7");
        // Passing the intent to buildActivity makes it the launch intent, so onCreate handles it.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void launcherIntentStartsMainActivityWithPlugins() throws Exception {
        // The manifest's launcher entry must resolve to MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.meltatra.chatapp");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge.getPlugin("Crypto"));
        assertNotNull(bridge.getPlugin("PushNotifications"));
        // The plugin's static instance must be the same object the bridge holds, since
        // MainActivity and CallActionReceiver reach the plugin through it.
        assertSame(bridge.getPlugin("VoipNotifications").getInstance(), VoipNotificationsPlugin.getVoipNotificationsInstance());
        // A plain launch must not show over the lock screen or keep the screen on.
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void answerButtonShowsOverLockScreenCancelsTheCallAndTellsTheWebLayer() throws Exception {
        MainActivity activity = openFromCall("accept_call");
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(shadowOf(activity).getTurnScreenOn());
        assertTrue(keepsScreenOn(activity));
        assertNull(shadowOf(manager).getNotification("call_t1_5", 0));
        JSObject answered = WebLayer.listen(activity, "VoipNotifications", "voipCallAnswered").get(0);
        assertEquals("t1_5", answered.getString("id"));
        // callerId comes from the intent's senderId extra.
        assertEquals("u7", answered.getString("callerId"));
    }

    @Test
    public void fullScreenIntentOnlyShowsOverLockScreen() throws Exception {
        MainActivity activity = openFromCall("incoming_call");
        assertTrue(shadowOf(activity).getShowWhenLocked());
        assertTrue(keepsScreenOn(activity));
        // The incoming call keeps its notification and sends no answered event.
        assertNotNull(shadowOf(manager).getNotification("call_t1_5", 0));
        assertTrue(WebLayer.listen(activity, "VoipNotifications", "voipCallAnswered").isEmpty());
    }
}
