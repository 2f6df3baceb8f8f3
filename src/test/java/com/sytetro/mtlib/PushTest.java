package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sytetro.mtlib.gcm.GcmController;
import com.sytetro.mtlib.gcm.GcmIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** GCM registration and messages, and the local recovery notifications. */
@RunWith(HostRunner.class)
public class PushTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static String text(android.app.Notification n) {
        return String.valueOf(shadowOf(n).getContentText());
    }

    /** Starts on a new device, where the start registers; waits until native has the token. */
    private static String startAndRegister(int mark) throws Exception {
        Launch.start();
        Launch.until(() -> {
            Launch.frames(1);
            return Launch.engineSince(mark).contains(
                    "[mtlib] nativeDidRegisterForRemoteNotificationsWithDeviceToken(" + GcmController.getRegistrationIdFromPreference() + ")");
        });
        return GcmController.getRegistrationIdFromPreference();
    }

    @Test
    public void aStartWithoutAStoredIdRegistersStoresAndHandsTheTokenToNative() throws Exception {
        int mark = Launch.engineLines().size();
        String token = startAndRegister(mark);
        assertTrue(token.startsWith("gcm-"));
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeDidRegisterForRemoteNotificationsWithDeviceToken(" + token + ")"));
        assertEquals(token, MainActivity.getDeviceToken());
    }

    @Test
    public void aStoredIdIsDroppedWhenTheAppVersionChanges() throws Exception {
        startAndRegister(Launch.engineLines().size());
        PreferenceController.commitString(app, "registration_id", "gcm-old");
        PreferenceController.commitInt(app, "appVersion", 0);
        assertEquals("", GcmController.getRegistrationIdFromPreference());
        PreferenceController.commitInt(app, "appVersion", 1);
        assertEquals("gcm-old", GcmController.getRegistrationIdFromPreference());
    }

    @Test
    public void messagesReachTheServiceThenTheNotificationAreaInTurnsAndNative() throws Exception {
        Launch.start();
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", "m0");
        app.sendBroadcast(message);
        Launch.frames(1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        int mark = Launch.engineLines().size();
        for (int i = 0; i < 4; i++) {
            Robolectric.buildIntentService(GcmIntentService.class, new Intent(started).putExtra("message", "m" + i)).create().handleIntent();
        }
        assertEquals(3, notifications().size());
        assertEquals("m3", text(notifications().getNotification(0)));
        assertEquals("m1", text(notifications().getNotification(1)));
        assertEquals("m2", text(notifications().getNotification(2)));
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeDidReceiveRemoteNotification(m3)"));
    }

    @Test
    public void aRecoveryAlarmPostsItsNotificationAndTellsNative() throws Exception {
        Launch.start();
        int mark = Launch.engineLines().size();
        Intent alarm = new Intent(app, LocalNotificationReceiver.class)
                .putExtra(LocalNotificationReceiver.MESSAGE_KEY, LocalNotificationReceiver.CP_RECOVERY_MSG)
                .putExtra(LocalNotificationReceiver.ID_KEY, 7);
        new LocalNotificationReceiver().onReceive(app, alarm);
        assertEquals(LocalNotificationReceiver.CP_RECOVERY_MSG, text(notifications().getNotification(7)));
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeDidReceiveRemoteNotification(" + LocalNotificationReceiver.CP_RECOVERY_MSG + ")"));
    }
}
