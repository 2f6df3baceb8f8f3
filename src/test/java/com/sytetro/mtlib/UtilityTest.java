/*
 * Drives the library's static helpers and reads back what reached the tracking classes,
 * Robolectric shadows or the returned values. setUp starts MainActivity through Launch and keeps
 * it, because the device-info, vibration and notification checks go through its package manager
 * and system services. Track.events is a static list, so it is cleared before the PartyTrack calls
 * are counted.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Vibrator;
import android.util.Base64;

import com.mobileapptracker.MobileAppTracker;
import com.sytetro.mtlib.appPurchase.MyObfuscator;
import com.sytetro.mtlib.crypt.Crypt;
import com.sytetro.mtlib.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import it.partytrack.sdk.Track;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import jp.ne.cybenex.t7s.R;

/** Tracking, crypt, device info, utils and fonts. */
@RunWith(HostRunner.class)
public class UtilityTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Launch.start().get();
    }

    @Test
    public void trackingMapsEachEventToItsAction() {
        MobileAppTracker mat = MobileAppTracker.getInstance();
        // mat takes a user id, an event and a value. For level events the value is parsed as a
        // number, and a value that is not a number gives 0 rather than an exception.
        LiveCommon.mat(7, LiveCommon.MAT_LOGIN, "");
        LiveCommon.mat(7, LiveCommon.MAT_LEVEL_ACHIEVED, "12");
        assertEquals(12, mat.eventLevel);
        LiveCommon.mat(7, LiveCommon.MAT_LEVEL_ACHIEVED, "twelve");
        assertEquals(0, mat.eventLevel);
        LiveCommon.mat(7, LiveCommon.MAT_ACHIEVEMENT_UNLOCKED, "a1");
        assertEquals("a1", mat.eventContentId);
        LiveCommon.mat(8, LiveCommon.MAT_TUTORIAL_COMPLETE, "");
        // MAT_TEST records no action and leaves the tracker's userId at 8, yet LiveCommon still
        // keeps 9 as its own user id.
        LiveCommon.mat(9, LiveCommon.MAT_TEST, "");
        assertEquals(List.of("login", "level_achieved", "level_achieved", "achievement_unlocked", "tutorial_complete"), mat.actions);
        assertEquals("8", mat.userId);
        assertEquals(9, LiveCommon.getUserId());

        Track.events.clear();
        // Each pair is passed as the two arguments of partyTrack. Thirteen calls yield only ten
        // event ids, so some pairs send nothing.
        int[][] calls = {{1, 35}, {1, 34}, {2, 0}, {3, 0}, {4, 5}, {4, 10}, {4, 15}, {4, 6}, {5, 2}, {5, 3}, {5, 4}, {5, 5}, {5, 6}};
        for (int[] c : calls) {
            LiveCommon.partyTrack(c[0], c[1]);
        }
        assertEquals(List.of(44912, 44913, 44914, 44937, 44938, 44939, 44940, 44941, 44942, 44943), Track.events);
    }

    @Test
    public void cryptRoundTripsWithItsKeyOnly() {
        // With a 16-byte key set, decode returns the text's bytes in the platform default charset,
        // since getBytes has no charset here.
        Crypt.setKey("0123456789abcdef");
        byte[] sealed = Crypt.encode("秘密のデータ");
        assertArrayEquals("秘密のデータ".getBytes(), Crypt.decode(sealed));
        // encodeWithBase64 equals encode followed by Base64 DEFAULT. Because the two separate
        // encodings match, encoding is deterministic for the same key and text.
        assertArrayEquals(sealed, Base64.decode(Crypt.encodeWithBase64("秘密のデータ"), Base64.DEFAULT));
        // A wrong key gives null, not an exception or garbage bytes, and so does a key that is
        // only 5 bytes long.
        assertNull(Crypt.decode(sealed, "fedcba9876543210".getBytes()));
        assertNull(Crypt.encode("x", "short".getBytes()));
    }

    @Test
    public void deviceInfo() {
        assertTrue(DeviceInfo.getUserAgent().startsWith("Mtlib/0.0.1 (" + Build.DEVICE + "; " + Build.PRODUCT + "; "));
        assertEquals(35, DeviceInfo.getAPILevel());
        assertEquals("1.0", DeviceInfo.getAppVersion());
        assertEquals("1", DeviceInfo.getBuildCode());
        assertEquals(470, DeviceInfo.getDisplayWidth());
        // getJailBroken returns "0" until a package under a known su name is installed in the
        // shadow package manager, then "1". The answer is therefore worked out on each call rather
        // than cached.
        assertEquals("0", DeviceInfo.getJailBroken());
        android.content.pm.PackageInfo su = new android.content.pm.PackageInfo();
        su.packageName = "com.noshufou.android.su";
        su.applicationInfo = new android.content.pm.ApplicationInfo();
        su.applicationInfo.packageName = su.packageName;
        shadowOf(activity.getPackageManager()).installPackage(su);
        assertEquals("1", DeviceInfo.getJailBroken());

        // The arguments are path, block count, free blocks and available blocks.
        // getAvailableBlocks reports the 10 available blocks, not the 20 free ones.
        ShadowStatFs.registerStats("/data", 100, 20, 10);
        assertEquals(10, DeviceInfo.getAvailableBlocks("/data"));
        assertTrue(DeviceInfo.getBlockSize("/data") > 0);
    }

    @Test
    public void utilsAndFonts() {
        // binaryRoundup gives the smallest power of two that is not below n, for n from 1 to 2048:
        // 100 gives 128 and 2048 stays 2048. Both 0 and anything above 2048 throw.
        assertEquals(1, Utils.binaryRoundup(1));
        assertEquals(128, Utils.binaryRoundup(100));
        assertEquals(2048, Utils.binaryRoundup(2048));
        assertThrows(RuntimeException.class, () -> Utils.binaryRoundup(0));
        assertThrows(RuntimeException.class, () -> Utils.binaryRoundup(2049));

        // replacedTexture pads 100x60 to 128x64 and recycles the bitmap passed in, so callers must
        // not use that argument afterwards.
        Bitmap small = Bitmap.createBitmap(100, 60, Bitmap.Config.ARGB_8888);
        Bitmap padded = Utils.replacedTexture(small);
        assertEquals(128, padded.getWidth());
        assertEquals(64, padded.getHeight());
        assertTrue(small.isRecycled());

        RuntimeEnvironment.setQualifiers("en");
        assertTrue(Utils.isLanguageEnglish());
        RuntimeEnvironment.setQualifiers("ja");
        assertFalse(Utils.isLanguageEnglish());

        // urldecode returns UTF-8 bytes rather than a String: %20 becomes a space and %E3%81%82
        // becomes three bytes for one character.
        assertArrayEquals("a bあ".getBytes(StandardCharsets.UTF_8), Utils.urldecode("a%20b%E3%81%82"));
        Utils.vibration();
        assertEquals(400, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // The notification is posted with the app_name string id as its notification id. Its
        // pattern waits 1000 ms and then vibrates for 1000 ms.
        Utils.notificationVibrate();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertArrayEquals(new long[] {1000, 1000}, shadowOf(nm).getNotification(R.string.app_name).vibrate);
        // The framework's own check before posting (the shadow skips it): no small icon is refused above target 22.
        ReflectionHelpers.callInstanceMethod(nm, "fixNotification", ClassParameter.from(Notification.class, shadowOf(nm).getNotification(R.string.app_name)));
        // The string parses as a UUID, and version 4 is the random kind.
        assertEquals(4, UUID.fromString(Utils.get_uuidv4_as_string()).version());

        // Measured width grows both with the string's length and with the font size.
        assertTrue(FontUtils.getStringSize("WW", 20) > FontUtils.getStringSize("W", 20));
        assertTrue(FontUtils.getStringSize("W", 40) > FontUtils.getStringSize("W", 20));

        String key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA";
        // encode changes the string, and decode restores it exactly.
        assertNotEquals(key, MyObfuscator.encode(key));
        assertEquals(key, MyObfuscator.decode(MyObfuscator.encode(key)));
    }
}
