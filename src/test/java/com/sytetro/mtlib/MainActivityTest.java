/*
 * Drives MainActivity under Robolectric through the Launch helper and checks each behaviour by the
 * engine log lines ("[mtlib] ...") recorded since this test's start, along with window flags,
 * started intents and the game-services maps. setUp records how many engine lines exist, then
 * starts an activity, and engine() returns only the lines after that point. MainActivity keeps its
 * dialog, web view and video as static state, so tearDown closes all three so none carry into the
 * next test. Several tests start a second activity with Launch.start() and rely on state that
 * outlives the first.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.games.Games;
import com.mobileapptracker.MobileAppTracker;
import com.sytetro.mtlib.gcm.GcmController;
import com.sytetro.mtlib.ui.EditTextWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(HostRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Engine line count taken before this test's start; engine() slices from here so lines left by
     * earlier tests cannot satisfy a contains check.
     */
    private int mark;

    @Before
    public void setUp() throws Exception {
        // Counted before Launch.start() so the lines logged by the start itself fall inside
        // engine().
        mark = Launch.engineLines().size();
        controller = Launch.start();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // The dialog, web view and video are static on MainActivity and outlive the activity, so
        // each is closed here. onClickClose accepts a null view because it is called without a
        // click.
        MainActivity.dismissDialog();
        if (MainActivity.isWebViewOpen()) {
            activity.onClickClose(null);
        }
        if (MainActivity.isPlayingVideo()) {
            MainActivity.hideVideoView();
        }
    }

    private List<String> engine() throws Exception {
        return Launch.engineSince(mark);
    }

    @Test
    public void startBuildsTheScreenBringsUpGlAndRunsFrames() throws Exception {
        ReflectionHelpers.setStaticField(CustomView.class, "_gl10", null); // a new process
        CustomView view = Launch.bringUpSurface(activity);

        assertTrue(view.isShown());
        EditTextWrapper edit = Launch.find(activity.getWindow().getDecorView(), EditTextWrapper.class);
        assertFalse(edit.isVisible());
        assertTrue(new File(ResourceRouter.getExternalStorageDirectory(), "save").isDirectory());
        assertNotNull(MobileAppTracker.getInstance());
        // The OpenSL and nativeInit(0) lines must be logged during this start or surface bring-up,
        // because engine() holds nothing older.
        assertTrue(engine().contains("[mtlib] nativeInitializeOpenSL()"));
        assertTrue(engine().contains("[mtlib] nativeInit(0)"));
        assertTrue(Launch.framesReachEngine());
    }

    @Test
    public void aSurfaceLostAndBackAtOnceKeepsOneLoopAndAFinishedViewStartsGlAgain() throws Exception {
        CustomView view = Launch.bringUpSurface(activity);
        SurfaceHolder holder = Launch.surfaceHolder();
        // Destroying and recreating the surface at once checks that the second surface reuses the
        // running loop rather than starting another.
        view.surfaceDestroyed(holder); // before its posted frame has run
        view.surfaceCreated(holder);
        view.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        // This local mark shadows the field and is taken after the surface churn, so only the
        // lines from the timed period are counted.
        int mark = Launch.engineLines().size();
        Launch.frames(100); // 4 s: about 120 frames at 30 fps, of which the engine notes every 30th
        // One loop gives about 120 frames, which the engine notes about 4 times; two loops would
        // give about 8. The bound of 7 lies between those counts.
        assertTrue(Launch.engineSince(mark).stream().filter(l -> l.startsWith("[mtlib] nativeMain(")).count() < 7);

        view.finish();
        mark = Launch.engineLines().size();
        // After finish(), a fresh activity must log nativeInit(0) again, so a finished view cannot
        // leave GL marked as already initialised.
        Launch.bringUpSurface(Launch.start().get());
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeInit(0)"));
    }

    @Test
    public void pauseTellsNativeAndStopsFramesResumeStartsThemAgain() throws Exception {
        Launch.bringUpSurface(activity);
        controller.pause();
        // Pausing must both tell native and stop frames from reaching the engine.
        assertTrue(engine().contains("[mtlib] nativeSuspendCallback()"));
        assertFalse(Launch.framesReachEngine());

        // Taken just before the resume so the resume callback from the initial start is not
        // counted.
        int before = Launch.engineLines().size();
        controller.resume();
        assertTrue(Launch.engineSince(before).contains("[mtlib] nativeResumeCallback()"));
        assertTrue(Launch.framesReachEngine());
    }

    @Test
    public void resumeWhileLockedWaitsForTheUnlock() throws Exception {
        Launch.bringUpSurface(activity);
        controller.pause();
        // Restricted input mode makes the keyguard report a locked screen, so the resume must wait
        // for ACTION_USER_PRESENT.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        int before = Launch.engineLines().size();
        controller.resume();
        controller.pause(); // gone again before the unlock: it no longer waits
        // The unlock arrives while paused and must resume nothing; Launch.frames(1) lets the
        // broadcast be delivered.
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Launch.frames(1);
        // Resumed again while still locked, so nothing may start until another unlock arrives.
        controller.resume();
        assertFalse(Launch.engineSince(before).contains("[mtlib] nativeResumeCallback()"));
        assertFalse(Launch.framesReachEngine());

        // Only an unlock that comes while the activity is resumed delivers the resume callback and
        // restarts frames.
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        Launch.frames(1);
        assertTrue(Launch.engineSince(before).contains("[mtlib] nativeResumeCallback()"));
        assertTrue(Launch.framesReachEngine());
    }

    @Test
    public void backClosesWebViewThenVideoThenAsksToQuitElseTapsMenuIsSwallowed() throws Exception {
        MainActivity.showWebView("http://127.0.0.1/page");
        // A true return means back was consumed; the order tested is web view, then video, then
        // the quit dialog, then a tap forwarded to the engine.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, null));
        assertFalse(MainActivity.isWebViewOpen());

        MainActivity.playVideo("#S#/movie.mp4");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertFalse(MainActivity.isPlayingVideo());
        // Closing the video with back must not also pass a tap to the engine.
        assertFalse(engine().contains("[mtlib] nativeAutoTap()"));

        // With scene 1004 set, back shows a dialog and does not tap. The following -1 must leave
        // 1004 in place.
        MainActivity.setSceneId(1004);
        MainActivity.setSceneId(-1); // ignored
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(MainActivity.isShowingDialog());
        assertFalse(engine().contains("[mtlib] nativeAutoTap()"));

        MainActivity.dismissDialog();
        // With scene 1, back has nothing to close and is forwarded as nativeAutoTap.
        MainActivity.setSceneId(1);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(engine().contains("[mtlib] nativeAutoTap()"));

        // The menu key is consumed, so the system never acts on it.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
    }

    @Test
    public void openBrowserStartsTheViewer() {
        MainActivity.openBrowser("http://127.0.0.1/help");
        // openBrowser hands the URL to another app as an ACTION_VIEW intent with the URL as its
        // data.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/help"), intent.getData());
    }

    @Test
    public void screenFlagDialogsToastAndMultiTap() throws Exception {
        MainActivity.setIdolTimerDisabled(false);
        // Disabling the idle timer maps directly to FLAG_KEEP_SCREEN_ON on the window, and
        // enabling it clears the flag.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        MainActivity.setIdolTimerDisabled(true);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        activity.showDialog("message");
        assertTrue(MainActivity.isShowingDialog());
        Launch.bringUpSurface(activity); // the main loop starting dismisses it
        assertFalse(MainActivity.isShowingDialog());

        activity.showToast("saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        activity.setMultiTapEnabled(true);
        assertTrue(activity.getMultitapEnabled());
    }

    @Test
    public void deviceAndUserGetters() throws Exception {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // getPackageSignature is expected to return the signature's hex string exactly as set
        // here.
        info.signatures = new Signature[] {new Signature("0a0b")};
        assertEquals("0a0b", MainActivity.getPackageSignature());
        // A fake APK whose lib/armeabi/libmtlib.so entry holds "abc". getPackage is expected to
        // hash that entry.
        File apk = new File(activity.getCacheDir(), "app.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("lib/armeabi/libmtlib.so"));
            zip.write("abc".getBytes(StandardCharsets.US_ASCII));
        }
        // Pointing sourceDir at the fake APK makes getPackage read it rather than the installed
        // package.
        activity.getApplicationInfo().sourceDir = apk.getPath();
        // The 40 hex digits are upper case, split into five groups of eight and joined with
        // dashes.
        assertEquals("A9993E36-4706816A-BA3E2571-7850C26C-9CD0D89D", MainActivity.getPackage()); // SHA-1 of "abc"
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1d");
        assertEquals("a1d", MainActivity.getAndroidId());

        GcmController.setDeviceToken(null);
        // A null token reads back as an empty string, not null.
        assertEquals("", MainActivity.getDeviceToken());

        MainActivity.setDeviceId(null);
        MainActivity.setDeviceIdFromNative();
        assertEquals("", MainActivity.getDeviceId_2());
        // Setting the device id from native logs the call even when the stored id is null, and the
        // getter then returns "".
        assertTrue(engine().contains("[mtlib] nativeSetDeviceId()"));

        MainActivity.setPurchaseStatus(MainActivity.STATE_FAILURE, "1,x");
        // The reset discards the failure "1,x": the state returns to none and the error string to
        // code 0 with the default message.
        MainActivity.resetPurchase();
        assertEquals(MainActivity.PurchaseErrorNone, MainActivity.getPurchaseState());
        assertEquals("0," + MainActivity.DEFAULT_PURCHASE_ERROR_MESSAGE, MainActivity.getPurchaseErrorStr());
        // Code and message are joined with a comma, and a null code prints as "null".
        assertEquals("null,x", MainActivity.toPurchaseErrorString(null, "x"));
        MainActivity.setOriginalJson(null);
        assertEquals("", MainActivity.getOriginalJson());
    }

    @Test
    public void playGamesSignInScreensAchievementsAndScores() throws Exception {
        // Sign-in can survive from an earlier test, and the SIGNIN button toggles it, so this
        // brings the helper back to signed out.
        if (activity.getGameHelper().isSignedIn()) {
            MainActivity.callGoogleBtnFunction(MainActivity.PUSH_TYPE_SIGNIN);
        }
        MainActivity.callGoogleBtnFunction(MainActivity.PUSH_TYPE_LEADERBOARD); // not signed in: signs in
        assertTrue(activity.getGameHelper().isSignedIn());
        // Signing in stores flag 1 in native, which lets a later start reconnect.
        assertTrue(engine().contains("[mtlib] nativeSignSetSave(1)"));

        MainActivity.callGoogleBtnFunction(MainActivity.PUSH_TYPE_ACHIEVEMENTS);
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // "achievement_1" is expected to map to YOUR_ACHIEVEMENT_ID_1 for both unlocking and
        // adding 2 steps.
        MainActivity.callAchievementsUpdateFunction(MainActivity.ACHIEVEMENTS_TYPE_UNLOCK, "achievement_1", 0);
        MainActivity.callAchievementsUpdateFunction(MainActivity.ACHIEVEMENTS_TYPE_ADD, "achievement_1", 2);
        assertTrue(Games.Achievements.unlocked.contains("YOUR_ACHIEVEMENT_ID_1"));
        assertEquals(Integer.valueOf(2), Games.Achievements.steps.get("YOUR_ACHIEVEMENT_ID_1"));

        // The scores map is static and shared across tests, so it is cleared before the size check
        // below.
        Games.Leaderboards.scores.clear();
        // Index 1 is expected to map to YOUR_LEADERBOARD_ID_1, and index 9 has no mapping.
        MainActivity.callLeaderBoardUpdateFunction(1, 500);
        MainActivity.callLeaderBoardUpdateFunction(9, 700); // no such leaderboard: nothing sent
        assertEquals(Long.valueOf(500), Games.Leaderboards.scores.get("YOUR_LEADERBOARD_ID_1"));
        assertEquals(1, Games.Leaderboards.scores.size());

        // Native keeps the flag, so the next start reconnects without a tap.
        MainActivity next = Launch.start().get();
        assertTrue(next.getGameHelper().isSignedIn());

        MainActivity.callGoogleBtnFunction(MainActivity.PUSH_TYPE_SIGNIN); // signed in: signs out
        assertFalse(next.getGameHelper().isSignedIn());
        // The sign-out must make nativeSignSetSave(0) the very last engine line.
        assertTrue(Launch.engineLines().get(Launch.engineLines().size() - 1).equals("[mtlib] nativeSignSetSave(0)"));
    }
}
