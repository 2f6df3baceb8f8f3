/*
 * Covers the two static sound players the engine calls. SoundManager plays BGM and voice through
 * MediaPlayer fields and sound effects through a SoundPool. AudioPlayer plays one track with a
 * repeat section and up to three effect players. media() writes a one-byte file and registers its
 * duration with ShadowMediaPlayer so the players can prepare it. The tests read private static
 * fields by reflection to check looping, volume and pool state. Because all player state is
 * static, tearDown resumes, unmutes, stops and releases both players after each test.
 */
package com.sytetro.mtlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** SoundManager and AudioPlayer, the two sound players the engine calls. */
@RunWith(HostRunner.class)
public class SoundTest {

    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        controller = Launch.start();
    }

    @After
    public void tearDown() {
        // Resumed first because a paused SoundManager refuses new effects, as the pause test shows
        // with loadSe returning false.
        SoundManager.resume();
        SoundManager.setMute(false);
        SoundManager.stopBgm();
        SoundManager.stopVoice();
        SoundManager.releaseAllSe();
        AudioPlayer.setMute(false);
        AudioPlayer.stop();
        AudioPlayer.releaseAllSe();
    }

    /** A sound file in storage that the media player knows, as a device's decoder would. */
    static String media(String path, int durationMs) throws Exception {
        File file = ResourceRouter.getFile(path);
        // The content is one byte. The shadow player takes its duration from the registered media
        // info, not from the bytes.
        Files.write(file.toPath(), new byte[] {0});
        // The first MediaInfo argument is the duration in ms and the second is the preparation
        // delay, here 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return path;
    }

    private static MediaPlayer field(Class<?> type, String name) {
        return ReflectionHelpers.getStaticField(type, name);
    }

    private static List<ShadowSoundPool.Playback> sePlays(String path) {
        // Playbacks are recorded per absolute path, so the #S# path is resolved the same way the
        // manager resolves it.
        SoundPool pool = ReflectionHelpers.getStaticField(SoundManager.class, "_soundPool");
        return shadowOf(pool).getPathPlaybacks(ResourceRouter.getFile(path).getAbsolutePath());
    }

    @Test
    public void soundManagerPlaysBgmSeAndVoiceAndPausesThem() throws Exception {
        String bgm = media("#S#/bgm1.ogg", 60000);
        SoundManager.playBgm(bgm, true);
        assertTrue(SoundManager.isRunningBgm(bgm));
        assertTrue(field(SoundManager.class, "_bgmPlayer").isLooping());
        SoundManager.stopBgm();
        assertFalse(SoundManager.isRunningBgm(bgm));
        SoundManager.playCurrentBgm(); // the last BGM again, by name
        assertTrue(SoundManager.isRunningBgm(bgm));

        String se = media("#S#/se1.ogg", 500);
        // Each playSe adds one playback record for the path, and the mute test later reads records
        // 0 and 1.
        SoundManager.playSe(se);
        assertEquals(1, sePlays(se).size());

        SoundManager.loadVoice(media("#S#/voice1.ogg", 3000));
        SoundManager.playVoice();
        assertTrue(field(SoundManager.class, "_voicePlayer").isPlaying());

        SoundManager.pause();
        assertFalse(SoundManager.isPlayAppSound());
        // While paused, no app sound plays and new effects are refused.
        assertFalse(SoundManager.loadSe(media("#S#/se2.ogg", 500)));
        SoundManager.resume();
        // Resume restarts both the BGM and the voice that were playing at the pause.
        assertTrue(SoundManager.isRunningBgm(bgm));
        assertTrue(field(SoundManager.class, "_voicePlayer").isPlaying());
    }

    @Test
    public void soundManagerKeepsQuietWhileOtherMusicPlays() throws Exception {
        shadowOf((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(true);
        // The pause/resume cycle makes the manager take up the other-music state; while it is
        // active, playBgm stays silent.
        controller.pause().resume();
        String bgm = media("#S#/bgm2.ogg", 60000);
        SoundManager.playBgm(bgm, true);
        assertFalse(SoundManager.isRunningBgm(bgm));

        shadowOf((AudioManager) controller.get().getSystemService(Context.AUDIO_SERVICE)).setIsMusicActive(false);
        // Once other music stops and another cycle runs, playCurrentBgm can start the remembered
        // track.
        controller.pause().resume();
        SoundManager.playCurrentBgm();
        assertTrue(SoundManager.isRunningBgm(bgm));
    }

    @Test
    public void soundManagerRenewsTheSePoolPastFifteenAndMuteRestoresVolumes() throws Exception {
        SoundPool first = ReflectionHelpers.getStaticField(SoundManager.class, "_soundPool");
        // The first 15 distinct effects fit in the original pool.
        for (int i = 0; i < 15; i++) {
            assertTrue(SoundManager.loadSe(media("#S#/se_" + i + ".ogg", 100)));
        }
        // Loading se_3 again reuses its entry, so the pool is unchanged.
        assertTrue(SoundManager.loadSe("#S#/se_3.ogg")); // already loaded: no new entry
        assertEquals(first, ReflectionHelpers.getStaticField(SoundManager.class, "_soundPool"));
        // The 16th distinct effect replaces the pool, leaving the id map holding only se_15.
        assertTrue(SoundManager.loadSe(media("#S#/se_15.ogg", 100)));
        assertNotSame(first, ReflectionHelpers.getStaticField(SoundManager.class, "_soundPool"));
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getStaticField(SoundManager.class, "_seSoundIdMap")).size());

        String bgm = media("#S#/bgm3.ogg", 60000);
        SoundManager.playBgm(bgm, false);
        SoundManager.setSeVolume(0.5f);
        // Mute overrides volumes set both before and after it: the effect and the BGM both play at
        // 0.
        SoundManager.setMute(true);
        SoundManager.setBgmVolume(0.25f);
        SoundManager.playSe("#S#/se_15.ogg");
        assertEquals(0f, sePlays("#S#/se_15.ogg").get(0).leftVolume, 0f);
        assertEquals(0f, shadowOf(field(SoundManager.class, "_bgmPlayer")).getLeftVolume(), 0f);

        SoundManager.setMute(false);
        SoundManager.playSe("#S#/se_15.ogg");
        // Unmuting restores 0.5 for effects and 0.25 for BGM, including the BGM volume set while
        // muted.
        assertEquals(0.5f, sePlays("#S#/se_15.ogg").get(1).leftVolume, 0f);
        assertEquals(0.25f, shadowOf(field(SoundManager.class, "_bgmPlayer")).getLeftVolume(), 0f);
        // tearDown does not reset volumes, so the test resets them itself.
        SoundManager.setSeVolume(1f);
        SoundManager.setBgmVolume(1f);
    }

    @Test
    public void audioPlayerPlaysBgmWithPositionRepeatSectionAndMute() throws Exception {
        String bgm = media("#S#/song.ogg", 120000);
        assertTrue(AudioPlayer.load(bgm));
        assertTrue(AudioPlayer.play(true));
        assertTrue(AudioPlayer.isRunning(bgm));
        assertTrue(AudioPlayer.isRepeat());

        // The repeat section runs from 10 to 60 s. At 30 s repeatCheck leaves the position alone,
        // and at 61 s it seeks back to 10 s.
        AudioPlayer.setRepeatSection(10f, 60f);
        AudioPlayer.setCurrentTime(30f);
        // The shadow finishes seeks on the main looper, so it is idled before reading the
        // position.
        shadowOf(Looper.getMainLooper()).idle(); // the seek completes
        AudioPlayer.repeatCheck();
        assertEquals(30f, AudioPlayer.getCurrnetTime(), 0.01f);
        AudioPlayer.setCurrentTime(61f);
        shadowOf(Looper.getMainLooper()).idle();
        AudioPlayer.repeatCheck();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10f, AudioPlayer.getCurrnetTime(), 0.01f);

        AudioPlayer.setVolume(0.4f);
        AudioPlayer.setMute(true);
        assertEquals(0f, shadowOf(field(AudioPlayer.class, "_player")).getLeftVolume(), 0f);
        AudioPlayer.setMute(false);
        assertEquals(0.4f, shadowOf(field(AudioPlayer.class, "_player")).getLeftVolume(), 0f);
        AudioPlayer.setVolume(1f);

        AudioPlayer.pause();
        assertFalse(AudioPlayer.isRunning());
        // play() refuses while paused, and only resume() restarts the track.
        assertFalse(AudioPlayer.play());
        AudioPlayer.resume();
        assertTrue(AudioPlayer.isRunning());
        AudioPlayer.stop();
        // After stop() there is nothing left for resume() to restart.
        AudioPlayer.resume();
        assertFalse(AudioPlayer.isRunning(bgm));
    }

    @Test
    public void aSoundThatFailsToLoadLeavesNoPlayerToStart() throws Exception {
        // As on a device, starting a player that was never prepared throws.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        String broken = media("#S#/broken.ogg", 1000);
        // setDataSource now throws IOException for this path, so the file never prepares.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ResourceRouter.getFile(broken).getAbsolutePath()), new IOException("corrupt"));

        // Under ASSERT, any start of an unprepared player would fail the test, so reaching the
        // last line shows neither player started anything.
        assertFalse(AudioPlayer.load(broken));
        assertFalse(AudioPlayer.play());
        assertFalse(SoundManager.loadBgm(broken));
        SoundManager.playCurrentBgm();
        SoundManager.loadVoice(broken);
        SoundManager.playVoice();
        assertFalse(SoundManager.isPlayAppSound());
    }

    @Test
    public void aTrackThatPlayedToItsEndIsNotRestartedByResume() throws Exception {
        String jingle = media("#S#/jingle.ogg", 1000);
        assertTrue(AudioPlayer.load(jingle));
        assertTrue(AudioPlayer.play(false));
        // The 1000 ms track runs to its end within the 2 s idle, so it is no longer running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(AudioPlayer.isRunning());
        AudioPlayer.pause();
        // A pause taken after the end records nothing playing, so resume does not restart the
        // track. SoundManager is checked the same way below.
        AudioPlayer.resume();
        assertFalse(AudioPlayer.isRunning());

        SoundManager.playBgm(jingle, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SoundManager.pause();
        SoundManager.resume();
        assertFalse(SoundManager.isRunningBgm(jingle));
    }

    @Test
    public void audioPlayerHoldsThreeSeAndKeepsTheLoopingOnes() throws Exception {
        String loop = media("#S#/loop.ogg", 1000);
        assertTrue(AudioPlayer.playSe(loop, true));
        assertTrue(AudioPlayer.playSe(media("#S#/hit1.ogg", 1000), false));
        assertTrue(AudioPlayer.playSe(media("#S#/hit2.ogg", 1000), false));
        assertTrue(AudioPlayer.playSe(media("#S#/hit3.ogg", 1000), false));
        // The looping effect and the newest effect keep their 1000 ms. A sum of 1000 for hit1 and
        // hit2 means only one of them still holds a player.
        assertEquals(1000, AudioPlayer.getSeDuration(loop));
        assertEquals(1000, AudioPlayer.getSeDuration("#S#/hit3.ogg"));
        assertEquals(1000, AudioPlayer.getSeDuration("#S#/hit1.ogg") + AudioPlayer.getSeDuration("#S#/hit2.ogg"));
        AudioPlayer.setMute(true); // silences the effects already playing too
        Map<String, MediaPlayer> players = ReflectionHelpers.getStaticField(AudioPlayer.class, "_mediaPlayerList");
        assertEquals(0f, shadowOf(players.get(loop)).getLeftVolume(), 0f);
        AudioPlayer.setMute(false);

        // After stopping the effects, three looping effects fill every slot, so the non-looping
        // one is refused.
        AudioPlayer.stopSe();
        AudioPlayer.setSeVolume(0.3f);
        AudioPlayer.setMute(true);
        for (String s : new String[] {"#S#/hit1.ogg", "#S#/hit2.ogg", "#S#/hit3.ogg"}) {
            assertTrue(AudioPlayer.playSe(s, true));
        }
        assertFalse(AudioPlayer.playSe(loop, false)); // all three loop: no room
        AudioPlayer.setMute(false);
        AudioPlayer.setSeVolume(1f);
    }
}
