/*
 * Covers the push paths of the app. The first start registers, stores the id in preferences and
 * hands the token to native. Incoming messages go from the receiver to GcmIntentService and then
 * to the notification area and native. Pausing the activity schedules local recovery alarms, which
 * post notifications when fired. The tests observe results through shadows of the notification and
 * alarm managers, through preferences and through the engine lines collected by Launch.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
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

    /**
     * String.valueOf turns missing content text into "null" rather than throwing, so a wrong
     * notification fails the comparison.
     */
    private static String text(android.app.Notification n) {
        return String.valueOf(shadowOf(n).getContentText());
    }

    /** Starts on a new device, where the start registers; waits until native has the token. */
    private static String startAndRegister(int mark) throws Exception {
        Launch.start();
        // Runs one frame at a time until native has logged the token. The id is re-read from
        // preferences each round, so the wait ends only once the stored id and the id given to
        // native agree.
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
        // Registration yields ids with the "gcm-" prefix, and the same value is stored, passed to
        // native and returned as the device token.
        assertTrue(token.startsWith("gcm-"));
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeDidRegisterForRemoteNotificationsWithDeviceToken(" + token + ")"));
        assertEquals(token, MainActivity.getDeviceToken());
    }

    @Test
    public void aStoredIdIsDroppedWhenTheAppVersionChanges() throws Exception {
        startAndRegister(Launch.engineLines().size());
        PreferenceController.commitString(app, "registration_id", "gcm-old");
        // A stored id counts only when its stored appVersion matches the running app. With 0 the
        // id reads as "", and with 1, the version in this run, "gcm-old" is returned again.
        PreferenceController.commitInt(app, "appVersion", 0);
        assertEquals("", GcmController.getRegistrationIdFromPreference());
        PreferenceController.commitInt(app, "appVersion", 1);
        assertEquals("gcm-old", GcmController.getRegistrationIdFromPreference());
    }

    @Test
    public void messagesReachTheServiceThenTheNotificationAreaInTurnsAndNative() throws Exception {
        Launch.start();
        // The RECEIVE action with the package as category is what the app's receiver accepts; one
        // frame lets the broadcast be delivered.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtra("message", "m0");
        app.sendBroadcast(message);
        Launch.frames(1);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());

        int mark = Launch.engineLines().size();
        // Four messages (m0 to m3) are handled directly. Notifications take ids 0, 1 and 2 in
        // turn, so m3 replaces m0 at id 0, leaving three notifications: m3, m1 and m2.
        for (int i = 0; i < 4; i++) {
            Robolectric.buildIntentService(GcmIntentService.class, new Intent(started).putExtra("message", "m" + i)).create().handleIntent();
        }
        assertEquals(3, notifications().size());
        assertEquals("m3", text(notifications().getNotification(0)));
        assertEquals("m1", text(notifications().getNotification(1)));
        assertEquals("m2", text(notifications().getNotification(2)));
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeDidReceiveRemoteNotification(m3)"));
    }

    private static ScheduledAlarm alarm(ShadowAlarmManager alarms, int id) {
        // Finds the alarm by its PendingIntent request code, which is also the notification id;
        // get() fails the test if it is missing.
        return alarms.getScheduledAlarms().stream().filter(a -> shadowOf(a.operation).getRequestCode() == id).findFirst().get();
    }

    @Test
    public void pauseReservesTheRecoveryAlarmsResumeCancelsThemAndAFiredOnePostsAndTellsNative() throws Exception {
        ActivityController<MainActivity> controller = Launch.start();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Read before the pause; the trigger times are checked against it with a tolerance of 1000
        // ms.
        long now = System.currentTimeMillis();
        controller.pause(); // the engine's settings (pom): SP 11:600, CP 12:1800
        assertEquals(2, alarms.getScheduledAlarms().size());
        // 600 s is 600,000 ms for SP (id 11), and 1800 s is 1,800,000 ms for CP (id 12).
        assertEquals(now + 600_000, alarm(alarms, 11).triggerAtTime, 1000);
        assertEquals(now + 1_800_000, alarm(alarms, 12).triggerAtTime, 1000);
        assertEquals(LocalNotificationReceiver.SP_RECOVERY_MSG, shadowOf(alarm(alarms, 11).operation).getSavedIntent().getStringExtra(LocalNotificationReceiver.MESSAGE_KEY));
        assertEquals(LocalNotificationReceiver.CP_RECOVERY_MSG, shadowOf(alarm(alarms, 12).operation).getSavedIntent().getStringExtra(LocalNotificationReceiver.MESSAGE_KEY));

        controller.resume();
        // Resuming cancels both recovery alarms, so none remain scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        controller.pause();
        int mark = Launch.engineLines().size();
        // Firing alarm 11 posts notification 11 with the SP message and passes the same text to
        // native as a remote notification.
        alarms.fireAlarm(alarm(alarms, 11));
        Launch.frames(1);
        assertEquals(LocalNotificationReceiver.SP_RECOVERY_MSG, text(notifications().getNotification(11)));
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeDidReceiveRemoteNotification(" + LocalNotificationReceiver.SP_RECOVERY_MSG + ")"));
    }
}
