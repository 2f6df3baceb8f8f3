/*
 * Exercises the calls Unity makes into the app. Twitter.LaunchTwitterActivity starts
 * TwitterActivity, which opens a share chooser and reports the outcome back as a UnityPlayer
 * message of the form object.method(text). zipper packs files and unzips them off the test thread,
 * signalling completion with a Download.OnFinishUnzip() message. Each test starts from a fresh
 * activity set as UnityPlayer.currentActivity and an empty message list.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.ne.cybenex.zip.zipper;
import t7s.twitter.Twitter;
import t7s.twitter.TwitterActivity;

/** The calls that Unity makes: sharing and zip. */
@RunWith(HostRunner.class)
public class ShareAndZipTest {

    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Launch.start().get();
        // The share launch starts its activity from UnityPlayer.currentActivity, so it must be
        // this activity for getNextStartedActivity to see it.
        UnityPlayer.currentActivity = activity;
        // Cleared under the same lock that awaitUnzipped uses when it reads the list.
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    private TwitterActivity share(String text, String texture) {
        // Arguments: text, image path, Unity object, method, success message and FileProvider
        // authority. The object and method make up the reported "Share.OnShared(...)".
        Twitter.LaunchTwitterActivity(text, texture, "Share", "OnShared", "ok", "jp.ne.cybenex.t7s.fileprovider");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(TwitterActivity.class, started).create().get();
    }

    @Test
    public void shareOffersTextAndPictureAndReportsTheResultToUnity() throws Exception {
        File shot = ResourceRouter.getFile("#S#/shot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // A real 8x8 PNG gives the share an image to attach.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TwitterActivity twitter = share("hello", shot.getAbsolutePath());
        ShadowActivity.IntentForResult chooser = shadowOf(twitter).getNextStartedActivityForResult();
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is passed through the given FileProvider authority rather than as a raw file
        // path.
        assertEquals("jp.ne.cybenex.t7s.fileprovider", stream.getAuthority());
        // On RESULT_OK the share reports the success message as given and finishes.
        shadowOf(twitter).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(UnityPlayer.messages.contains("Share.OnShared(ok)"));
        assertTrue(twitter.isFinishing());

        // An empty image path falls back to a text/plain share with no stream.
        TwitterActivity textOnly = share("only words", "");
        chooser = shadowOf(textOnly).getNextStartedActivityForResult();
        send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertFalse(send.hasExtra(Intent.EXTRA_STREAM));
        shadowOf(textOnly).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        // On cancel the report carries requestCode 1 and resultCode 0, the value of
        // RESULT_CANCELED.
        assertTrue(UnityPlayer.messages.contains("Share.OnShared(Didn't tweet. requestCode: 1, resultCode: 0)"));
    }

    @Test
    public void aShareRecreatedWhileTheChooserShowsKeepsOneChooserAndStillReports() {
        Twitter.LaunchTwitterActivity("hello", "", "Share", "OnShared", "ok", "jp.ne.cybenex.t7s.fileprovider");
        // setup() runs the share through resume, and recreate() then rebuilds it while its chooser
        // would be showing.
        ActivityController<TwitterActivity> controller = Robolectric.buildActivity(TwitterActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        controller.recreate();
        TwitterActivity twitter = controller.get();
        ShadowActivity.IntentForResult chooser = shadowOf(twitter).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Newest first: before that chooser came the share's own start, not another chooser.
        assertEquals(Intent.ACTION_MAIN, shadowOf(twitter).getNextStartedActivityForResult().intent.getAction());
        // The rebuilt activity still receives the chooser result and reports to Unity.
        shadowOf(twitter).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertTrue(UnityPlayer.messages.contains("Share.OnShared(ok)"));
    }

    private static void awaitUnzipped() throws Exception {
        assertTrue("unzip never finished", Launch.until(() -> {
            synchronized (UnityPlayer.messages) {
                // remove returns true only when the message was present, and consumes it so the
                // next wait needs a new finish.
                return UnityPlayer.messages.remove("Download.OnFinishUnzip()");
            }
        }));
    }

    @Test
    public void zipAndUnzipRoundTripAndEntriesStayInsideTheFolder() throws Exception {
        File dir = ResourceRouter.getFile("#S#/zip");
        dir.mkdirs();
        File a = new File(dir, "a.txt");
        File b = new File(dir, "b.txt");
        Files.write(a.toPath(), "alpha".getBytes());
        Files.write(b.toPath(), "beta".getBytes());
        File archive = new File(dir, "ab.zip");
        zipper.zip(archive.getPath(), new String[] {a.getPath(), b.getPath()});
        // The unzip finishes asynchronously, so the file checks wait for its finish message.
        zipper.unzip(archive.getPath(), dir.getPath() + "/out");
        awaitUnzipped();
        assertEquals("alpha", new String(Files.readAllBytes(new File(dir, "out/a.txt").toPath())));
        assertEquals("beta", new String(Files.readAllBytes(new File(dir, "out/b.txt").toPath())));

        File evil = new File(dir, "evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
            // This entry's path climbs out of the target and would land at dir/escaped.txt if
            // extracted as named.
            out.putNextEntry(new ZipEntry("../escaped.txt"));
            out.write("x".getBytes());
            out.putNextEntry(new ZipEntry("sub/kept.txt"));
            out.write("y".getBytes());
        }
        zipper.unzip(evil.getPath(), dir.getPath() + "/inside/");
        awaitUnzipped();
        assertTrue(new File(dir, "inside/sub/kept.txt").isFile());
        // The ../ entry is not written outside the target, while the normal entry is still
        // extracted under inside/.
        assertFalse(new File(dir, "escaped.txt").exists());
    }
}
