/*
 * Tests push notifications through NotificationService: enabling and disabling them, registering
 * the device token with the backend, sending alerts, and turning incoming GCM messages into
 * notifications. enable registers InboxActivity as the activity a notification opens and waits for
 * success. The token is read from the GCM preferences. receive sends a message as a broadcast that
 * starts the service, runs the started intent through a service instance, then reads the
 * notification that was posted.
 */
package com.pelnotec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends SdkTestBase {

    public static class InboxActivity extends Activity {
    }

    void enable() {
        List<PelnoTecStatus> statuses = results();
        // setNotificationCallback returns true at once and reports the backend's answer later
        // through the callback.
        assertTrue(NotificationService.setNotificationCallback(InboxActivity.class, into(statuses)));
        assertEquals(1000, await(statuses).getCode());
    }

    String token() {
        // An empty string means no registration id is stored.
        return NotificationService.getGCMPreferences(app).getString(Constants.PREF_REG_ID, "");
    }

    /** Sends a GCM broadcast through the context and runs the service the receiver started. */
    Notification receive(Intent gcm) {
        app.sendBroadcast(gcm);
        // Idling the main looper delivers the broadcast, so the receiver has started the service
        // before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        // The started intent is handled directly on a service built with Robolectric.
        Robolectric.buildIntentService(NotificationService.class, started).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are posted under one fixed id, so each receive reads the one just posted.
        return shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID);
    }

    static Intent gcm(String type, String message) {
        // Without message_type the intent is a plain message, and its text goes under "default".
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        if (type != null) {
            intent.putExtra("message_type", type);
        }
        return intent.putExtra("default", message);
    }

    @Test
    public void enableThenDisable() {
        enable();
        assertTrue(NotificationService.isNotificationEnabled());
        // The backend holds exactly one device: the stored token.
        assertEquals(Arrays.asList(token()), Arrays.asList(backend.devices().toArray()));

        List<PelnoTecStatus> statuses = results();
        NotificationService.setNotificationsEnabled(false, into(statuses));
        assertEquals(1000, await(statuses).getCode());
        assertFalse(NotificationService.isNotificationEnabled());
        // Disabling also unsubscribes the device on the backend.
        assertTrue(backend.devices().isEmpty());
    }

    @Test
    public void enablingAgainKeepsItEnabled() {
        enable();
        // A second enable leaves one device entry, not two.
        enable();
        assertTrue(NotificationService.isNotificationEnabled());
        assertEquals(Arrays.asList(token()), Arrays.asList(backend.devices().toArray()));
    }

    @Test
    public void aNewAppVersionDropsTheRegistration() {
        enable();
        // A stored app version that differs from the running app makes the registration stale.
        // isNotificationEnabled turns false at once, but the unsubscribe and the token removal
        // follow later, so both are polled.
        NotificationService.getGCMPreferences(app).edit().putInt(Constants.PREF_APP_VERSION, -5).commit();
        assertFalse(NotificationService.isNotificationEnabled());
        until(() -> backend.devices().isEmpty(), "the unsubscribe");
        until(() -> token().isEmpty(), "the registration to be dropped");
    }

    @Test
    public void alertReachesTheSubscribedDevices() {
        enable();
        assertEquals(1000, status(c -> NotificationService.sendPushAlert("hello", c)));
        // The backend records each alert's text and the tokens it was sent to.
        assertEquals(Arrays.asList("hello -> [" + token() + "]"), backend.alerts());
    }

    @Test
    public void aMessagePostsANotification() throws Exception {
        enable();
        NotificationService.setNotificationIcon(android.R.drawable.ic_dialog_email);
        long[] vibrate = {0, 300, 200, 300};
        NotificationService.setNotificationVibration(vibrate);
        // as in a process started anew for the message
        Field callback = NotificationService.class.getDeclaredField("mNotificationCallback");
        callback.setAccessible(true);
        callback.set(null, null);
        Notification notification = receive(gcm(null, "hello"));
        assertEquals("hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.ic_dialog_email, notification.icon);
        assertArrayEquals(vibrate, notification.vibrate);
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(InboxActivity.class.getName(), opens.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // The wake lock taken while handling the message is released by the end.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void errorAndDeletedMessagesAndNoExtras() {
        enable();
        // send_error and deleted_messages types each post a notification whose text starts with a
        // fixed prefix.
        String text = receive(gcm("send_error", "x")).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Send error: "));
        text = receive(gcm("deleted_messages", "x")).extras.getString(Notification.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Deleted messages on server: "));

        // An intent with no extras still posts a notification, with this message as its text.
        Robolectric.buildIntentService(NotificationService.class, new Intent()).create().handleIntent();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Notification Extras was null...", shadowOf(manager)
                .getNotification(NotificationService.NOTIFICATION_ID).extras.getString(Notification.EXTRA_TEXT));
    }
}
