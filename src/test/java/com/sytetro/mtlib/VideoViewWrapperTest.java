/*
 * Checks video playback driven by MainActivity's static calls. Playing adds a VideoView and hides
 * the GL CustomView, the VideoView's listeners report playback states to the native engine, and
 * pausing or resuming the activity suspends and restores the video. Launch.engineLines collects
 * engine calls as text. Each test first notes its size as a mark and then reads only the lines
 * after it, so calls made during startup are left out.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import com.sytetro.mtlib.ui.VideoViewWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(HostRunner.class)
public class VideoViewWrapperTest {

    @Test
    public void videoPlaysOverTheGlViewAndReportsItsStates() throws Exception {
        MainActivity activity = Launch.start().get();
        int mark = Launch.engineLines().size();
        MainActivity.playVideo("#S#/opening.mp4");
        VideoView video = Launch.find(activity.getWindow().getDecorView(), VideoView.class);
        CustomView gl = Launch.find(activity.getWindow().getDecorView(), CustomView.class);

        assertTrue(MainActivity.isPlayingVideo());
        assertEquals(ResourceRouter.getPath("#S#/opening.mp4"), shadowOf(video).getVideoPath());
        assertEquals(View.GONE, gl.getVisibility());

        // The shadow plays no media, so preparation and completion are fired by hand through the
        // listeners the code registered.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertFalse(MainActivity.isPlayingVideo());
        assertEquals(View.VISIBLE, gl.getVisibility());

        MainActivity.playVideo("#S#/broken.mp4");
        // Looked up again so that the error listener read is the one on the view showing the
        // broken file.
        video = Launch.find(activity.getWindow().getDecorView(), VideoView.class);
        // Handled: VideoView then shows no error dialog and reports no completion after it.
        assertTrue(shadowOf(video).getOnErrorListener().onError(null, 1, 0));
        assertFalse(MainActivity.isPlayingVideo());

        List<String> engine = Launch.engineSince(mark);
        // Exactly these three state calls arrive after the mark, in this order, and nothing else
        // does.
        assertEquals(List.of(
                "[mtlib] nativeMoviePlayBackStateDidChange(6)",
                "[mtlib] nativeMoviePlayBackStateDidChange(2)",
                "[mtlib] nativeMoviePlayBackStateDidChange(3)"), engine);
    }

    @Test
    public void videoIsSuspendedWithTheActivityAndResumedInsteadOfNative() throws Exception {
        ActivityController<MainActivity> controller = Launch.start();
        MainActivity.playVideo("#S#/opening.mp4");
        int mark = Launch.engineLines().size();
        // Pausing the activity reports state 7 to the engine and the video stops counting as
        // playing.
        controller.pause();
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeMoviePlayBackStateDidChange(7)"));
        assertFalse(MainActivity.isPlayingVideo());

        mark = Launch.engineLines().size();
        // Resuming restarts the video but holds back nativeResumeCallback. The engine gets that
        // callback only when hideVideoView removes the video.
        controller.resume();
        assertTrue(MainActivity.isPlayingVideo());
        assertFalse(Launch.engineSince(mark).contains("[mtlib] nativeResumeCallback()"));

        MainActivity.hideVideoView();
        assertTrue(Launch.engineSince(mark).contains("[mtlib] nativeResumeCallback()"));
    }

    @Test
    public void onlyTheEndStatesCountAsEnded() {
        assertTrue(MainActivity.moviePlaybackStateIsEnded(VideoViewWrapper.PLAYBACK_STATE_NORMAL_ENDED));
        assertTrue(MainActivity.moviePlaybackStateIsEnded(VideoViewWrapper.PLAYBACK_STATE_ABNORMAL_ENDED));
        assertTrue(MainActivity.moviePlaybackStateIsEnded(VideoViewWrapper.PLAYBACK_STATE_ENDED_BY_USER_EXITED));
        assertFalse(MainActivity.moviePlaybackStateIsEnded(VideoViewWrapper.PLAYBACK_STATE_PLAYING));
        assertFalse(MainActivity.moviePlaybackStateIsEnded(VideoViewWrapper.PLAYBACK_STATE_PAUSED));
    }
}
