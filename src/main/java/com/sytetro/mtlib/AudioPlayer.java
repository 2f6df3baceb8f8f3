/*
 * Plays one background track through a single static MediaPlayer and up to three sound effects
 * through MediaPlayers kept in a map keyed by path, with all state held in static fields. For
 * background music the expected order is load, then play, with pause and resume around a suspend
 * and stop releasing the player; a failed load releases the player, so play returns false
 * afterwards. Mute is kept apart from the stored volumes, so setMute re-applies them and unmuting
 * restores the earlier levels. Sound effects load on demand in playSe, evict a non-looping effect
 * when three are held, and drop out of the map when their playback completes.
 */
package com.sytetro.mtlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

import com.sytetro.mtlib.debug.DLog;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class AudioPlayer {
    /**
     * load compares against this to skip reloading a track that is already playing; stop does not
     * clear it.
     */
    private static String _currentFileName = "";    // 現在読込中のBGMファイル名
    private static MediaPlayer _player = null;  // オーディオプレイヤー
    /**
     * Reported by isRepeat only while no player exists; load does not apply it, so a new player
     * loops only after setRepeat or play(boolean) is called.
     */
    private static boolean _isRepeat;           // 繰り返し再生フラグ
    /**
     * Set by stop and cleared only by play; resume checks it.
     */
    private static boolean _isStop = false;          // 停止フラグ
    private static float _volume = 1f;          // ボリューム
    private static boolean _isMute;             // 消音
    private static boolean _isPause;
    /**
     * Records whether BGM was actually playing at pause time, so resume restarts only what pause
     * interrupted.
     */
    private static boolean _isBgmPause;         // pause()で一時停止したBGM

    // リピート区間
    private static float _repeatStartTime;
    private static float _repeatEndTime;

    /**
     * Sound-effect players keyed by path; loadSe keeps the count at three or fewer, and completion
     * callbacks also remove entries.
     */
    private static HashMap<String, MediaPlayer> _mediaPlayerList; // 効果音

    private static float _seVolume;             // 効果音のボリューム
    private long _startTime = 0;

    /**
     * コンストラクタ
     */
    public AudioPlayer() { }

    // ////////////////////////////////////////////////
    // public static
    // ////////////////////////////////////////////////
    static {
        _currentFileName = "";
        _player = null;
        _isStop = false;
        _volume = 1f;
        _isMute = false;

        _isPause = false;

        _repeatStartTime = 0f;
        _repeatEndTime = 0f;

        _mediaPlayerList = new HashMap<String, MediaPlayer>();
        _seVolume = 1f;
    }

    /**
     * サスペンド
     */
    public static void pause() {
        // Without this guard a second pause would see the already-paused BGM as not playing,
        // overwrite _isBgmPause with false, and resume would then leave the BGM silent.
        if (_isPause) {
            return;
        }

        _isPause = true;
        _isBgmPause = _player != null && _player.isPlaying();

        DLog.d("AudioPlayer#pause");

        if (_player != null) {
            if (_player.isPlaying()) {
                _player.pause();
                DLog.d("BGM suspend");
            }
            else {
                DLog.d("BGM not suspend");
            }
        }
        else {
            DLog.d("BGM not suspend");
        }

        // Every held effect is paused, whatever its state.
        for (MediaPlayer mp : _mediaPlayerList.values()) {
            mp.pause();
        }
    }

    /**
     * レジューム
     */
    public static void resume() {
        if (!_isPause) {
            return;
        }

        _isPause = false;

        DLog.d("AudioPlayer#resume");

        // After stop() nothing is restarted. _isStop is set by stop() and cleared only by play().
        // BGM restarts only if pause() paused it, so a finished track stays finished.
        if (!_isStop) {
            if (_player != null && _isBgmPause) {
                _player.start();
            }
            for (MediaPlayer mp : _mediaPlayerList.values()) {
                mp.start();
            }
        }
    }

    /**
     * 停止/リリース
     */
    public static void release() {
        DLog.d("AudioPlayer#release");
        stop();
    }

    /**
     * BGMをロードする
     *
     * @param path ファイルパス
     */
    public static boolean load(String path) {
        boolean ret = false;

        // A track with the same path that is loaded but paused or stopped is not reused; it falls
        // through and is reloaded from the start.
        if (_currentFileName.equals(path)) {
            if (_player != null && _player.isPlaying()) {
                DLog.d("already loaded. [%s]", path);
                return true;
            }
        }

        // 一度解放
        stop();
        DLog.d("AudioPlayer#load path:[%s]", path);

        if (ResourceRouter.isExternalStorage(path)) {
            File file = ResourceRouter.getFile(path);
            if (!file.isFile()) {
                DLog.w("#load not found:[%s]", path);
                return false;
            }

            try {
                _player = new MediaPlayer();
                _player.setDataSource(file.getAbsolutePath());
                // Called before prepare so the new player starts with the stored volume, or silent
                // when muted.
                setVolume(_volume);
                _player.prepare();

                _currentFileName = path;

                DLog.d("AudioPlayer#load >>> _currentFileName:[%s]", _currentFileName);
                ret = true;
            }
            catch (IllegalArgumentException e) {
                DLog.e("IlleagalArgumentException BGM:[%s]", path);
            }
            catch (IllegalStateException e) {
                DLog.e("IllegalStateException BGM:[%s]", path);
            }
            catch (IOException e) {
                DLog.e("IOException BGM:[%s]", path);
            }
        }
        else if (ResourceRouter.isAsset(path)) {

            AssetFileDescriptor fd = null;

            try {
                // MediaPlayer keeps its own reference to the data once setDataSource returns, so
                // the descriptor is closed in finally whether the load succeeds or not.
                AssetManager am = MainActivity.getAppContext().getResources().getAssets();
                fd = am.openFd(ResourceRouter.getPath(path));

                _player = new MediaPlayer();
                _player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());

                setVolume(_volume);
                _player.prepare();

                _currentFileName = path;

                DLog.d("#load _currentFileName:%s", path);
                ret = true;
            }
            catch (IOException e) {
                DLog.e("#load not found:%s", path);
                ret = false;
            }
            finally {
                if (fd != null) {
                    try { fd.close(); }
                    catch (IOException e) { }
                }
            }
        }
        else {
            ret = false;
            DLog.e("#load invalid path:[%s]", path);
        }

        // A player that failed to load is not kept, so play() finds nothing to start.
        if (!ret) {
            stop();
        }
        return ret;
    }

    /**
     * BGM 再生
     * 既に再生中の場合は何もしない
     *
     * @return true:読込済み false:BGMロードしていない
     */
    public static boolean play() {
        // While paused, play starts nothing and reports false, the same result as when nothing is
        // loaded.
        if (_isPause) {
            return false;
        }

        if (_player != null) {
            if (!_player.isPlaying()) {
                DLog.d("bgm start");
                // Clearing the stop flag here is what lets a later pause and resume cycle restart
                // the track.
                _isStop = false;
                _player.start();
            }
            else {
                DLog.d("bgm playing");
            }
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * BGM 繰り返し設定をして再生
     *
     * @param isRepeat 繰り返し設定 true:繰り返し設定をする false:繰り返し再生しない
     * @return true:読込済み false:BGMロードしていない
     */
    public static boolean play(boolean isRepeat) {
        setRepeat(isRepeat);
        return play();
    }

    /**
     * BGM 停止/解放
     */
    public static void stop() {
        // The flags change even when no player exists, so stop also cancels a pending pause.
        _isStop = true;
        _isPause = false;
        if (_player != null) {
            if (_player.isPlaying()) {
                _player.stop();
            }
            _player.release();
            _player = null;
        }
    }

    /**
     * 現在の再生位置取得
     *
     * @return 再生位置(ミリ秒)
     */
    public static int getCurrentPosition() {
        if (_player != null) {
            DLog.d("currentP %d", _player.getCurrentPosition());
            return _player.getCurrentPosition();
        }
        else {
            return 0;
        }
    }

    /**
     * 再生状態チェック
     *
     * @param filename ファイルパス
     * @return true:再生中 false:停止中
     */
    public static boolean isRunning(String filename) {
        // && binds tighter than ?:, so this is true only when the name matches, a player exists
        // and that player is playing.
        return _currentFileName.equals(filename) && _player != null ? _player.isPlaying() : false;
    }

    /**
     * 再生状態チェック
     *
     * @return true:再生中 false:停止中
     */
    public static boolean isRunning() {
        return (_player != null) ? _player.isPlaying() : false;
    }

    /**
     * ミュートステータス設定
     *
     * @param isMute ミュートステータス true:ミュート false:元に戻す
     */
    public static void setMute(boolean isMute) {
        // Both stored volumes are re-applied, so unmuting restores them without the caller passing
        // the values again.
        _isMute = isMute;
        setVolume(_volume);
        setSeVolume(_seVolume);
    }

    /**
     * BGM リピート設定
     *
     * @param isRepeat 繰り返し設定
     */
    public static void setRepeat(boolean isRepeat) {
        _isRepeat = isRepeat;
        if (_player != null) {
            _player.setLooping(isRepeat);
        }
    }

    /**
     * BGM リピート設定取得
     *
     * @return 繰り返し設定
     */
    public static boolean isRepeat() {
        // While a player exists, its own looping state is reported rather than the stored flag.
        return _player != null ? _player.isLooping() : _isRepeat;
    }

    /**
     * ボリューム 設定
     *
     * @param volume 音量(0.0 - 1.0)
     */
    public static void setVolume(float volume) {
        _volume = volume;
        DLog.d("AudioPlayer#setVolume > _volume:%f", volume);
        if (_player != null) {
            if (_isMute) {
                // Muting silences the player but leaves _volume unchanged for getVolume and for
                // unmuting.
                _player.setVolume(0f, 0f);
            }
            else {
                _player.setVolume(_volume, _volume);
            }
        }
    }

    /**
     * ボリューム取得
     *
     * @return volumeボリューム(0.0 - 1.0)
     */
    public static float getVolume() {
        return _volume;
    }

    /**
     * 再生中判定 ライブラリ側の判定を使う
     *
     * @return true:ゲーム内でBGMが再生中 false:ゲーム内でBGMは再生してない
     */
    public static boolean isPlayAppSound() {
        return (_player == null) ? false : _player.isPlaying();
    }


    /**
     * Asks the system AudioManager whether any music stream is active, which can include other
     * apps, unlike isPlayAppSound.
     */
    public static boolean isMusicActive(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.isMusicActive();
    }

    /**
     * BGMの再生位置を設定
     * @param time 再生位置(単位:秒)
     */
    public static void setCurrentTime(float time) {
        if (_player != null) {
            // Seconds to milliseconds with truncation: 1.5 s seeks to 1500 ms, and 0.0007 s seeks
            // to 0.
            int msec = (int)(time * 1000f);
            _player.seekTo(msec);
        }
    }

    /**
     * BGM再生位置取得
     * @return 再生位置(単位:秒)
     */
    public static float getCurrnetTime() {
        float ret = 0f;
        if (_player != null) {
            int msec = _player.getCurrentPosition();
            // Milliseconds to seconds: 2500 ms gives 2.5.
            ret = msec / 1000f;
        }
        return ret;
    }

    /**
     * リピート開始時間取得
     * @return リピート開始時間(単位:秒)
     */
    public static float getRepeatStartTime() {
        return _repeatStartTime;
    }

    /**
     * リピート終了時間取得
     * @return リピート終了時間(単位:秒)
     */
    public static float getRepeatEndTime() {
        return _repeatEndTime;
    }

    /**
     * リピートでないならば関与しない
     * リピートポイントに達した場合リピート開始時間に飛ばす
     */
    public static void repeatCheck() {
        // Works only while the player loops and is not scheduled by anything here, so the caller
        // must call it regularly. With a section of 10 s to 60 s, a call at 60.02 s seeks back to
        // 10000 ms.
        if (AudioPlayer.isRepeat()) {
            float startSec = AudioPlayer.getRepeatStartTime();
            float endSec = AudioPlayer.getRepeatEndTime();

            if (0 < startSec || 0 < endSec) {
                if (endSec <= AudioPlayer.getCurrnetTime()) {
                    AudioPlayer.setCurrentTime(startSec);
                }
            }
        }
    }

    /**
     * The values are stored without checks and are read by repeatCheck.
     */
    public static void setRepeatSection(float startSec, float endSec) {
        _repeatStartTime = startSec;   // 開始時間。単位:秒
        _repeatEndTime = endSec;    // 終了時間。単位:秒
    }

    // ////////////////////////////////////////////////
    // 効果音
    // ////////////////////////////////////////////////
    private static boolean loadSe(String path) {
        boolean ret = true;

        // A path already held counts as loaded, and its existing player is reused.
        if (_mediaPlayerList.containsKey(path)) {
            DLog.d("already loaded. [%s]", path);
            ret = true;
        }
        else {
            // When full, the first non-looping player in HashMap iteration order is evicted, and
            // that order is unspecified. If all three players loop, nothing is evicted and the
            // load fails.
            if (_mediaPlayerList.size() >= 3) {
                // 空きがない場合は、リリース対象を探す
                Set<String> keys = _mediaPlayerList.keySet();
                for (String key : keys) {
                    MediaPlayer mp = _mediaPlayerList.get(key);

                    if (!mp.isLooping()) {
                        // 所持してるSEが３つ以上の場合リリース対象を削除する
                        mp.release();
                        // The break is required: changing the map during the for-each over keySet
                        // would make the next iteration throw ConcurrentModificationException.
                        _mediaPlayerList.remove(key);
                        break;
                    }
                }

                if (_mediaPlayerList.size() >= 3) {
                    // まだ３つ以上残っている場合はリリース対象が見つかっていない
                    return false;
                }
            }

            if (ResourceRouter.isExternalStorage(path)) {
                File file = ResourceRouter.getFile(path);
                if (!file.isFile()) {
                    DLog.w("#load not found:[%s]", path);
                    return false;
                }

                try {
                    MediaPlayer mp = new MediaPlayer();
                    mp.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The map is keyed by path, so the entry is found by comparing player
                            // identity. Looping players never complete, so they stay in the map
                            // until they are stopped or released.
                            mp.release();
                            // 再生し終わった後はHashMapからも削除
                            Set<String> keys = _mediaPlayerList.keySet();
                            for (String key : keys) {
                                if (mp == _mediaPlayerList.get(key)) {
                                    _mediaPlayerList.remove(key);
                                    break;
                                }
                            }
                        }
                    });
                    mp.setDataSource(file.getAbsolutePath());
                    // まだHashMapに登録されていないので直接音量を設定する
                    float seVolume = _isMute ? 0f : _seVolume;
                    mp.setVolume(seVolume, seVolume);
                    mp.prepare();

                    // 効果音はHashMapで保持する
                    _mediaPlayerList.put(path, mp);
                    ret = true;
                }
                catch (IllegalArgumentException e) {
                    DLog.e("IlleagalArgumentException BGM:[%s]", path);
                    ret = false;
                }
                catch (IllegalStateException e) {
                    DLog.e("IllegalStateException BGM:[%s]", path);
                    ret = false;
                }
                catch (IOException e) {
                    DLog.e("IOException BGM:[%s]", path);
                    ret = false;
                }
            }
            else if (ResourceRouter.isAsset(path)) {

                AssetFileDescriptor fd = null;

                try {
                    AssetManager am = MainActivity.getAppContext().getResources().getAssets();
                    fd = am.openFd(ResourceRouter.getPath(path));

                    MediaPlayer mp = new MediaPlayer();
                    mp.setOnCompletionListener(new OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            // The completion handling matches the file branch: release, then
                            // remove by identity, then break before iterating further.
                            mp.release();
                            // 再生し終わった後はHashMapからも削除
                            Set<String> keys = _mediaPlayerList.keySet();
                            for (String key : keys) {
                                if (mp == _mediaPlayerList.get(key)) {
                                    _mediaPlayerList.remove(key);
                                    break;
                                }
                            }
                        }
                    });
                    mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    // まだHashMapに登録されていないので直接音量を設定する
                    float seVolume = _isMute ? 0f : _seVolume;
                    mp.setVolume(seVolume, seVolume);
                    mp.prepare();

                    // 効果音はHashMapで保持する
                    _mediaPlayerList.put(path, mp);

                    ret = true;
                }
                catch (IOException e) {
                    DLog.e("#load not found:%s", path);
                    ret = false;
                }
                finally {
                    if (fd != null) {
                        try { fd.close(); }
                        catch (IOException e) { }
                    }
                }
            }
            else {
                ret = false;
                DLog.e("#load invalid path:[%s]", path);
            }
        }

        return ret;
    }

    /**
     * 効果音再生
     * @param path ファイルパス
     * @param isRepeat 繰り返し設定
     * @return true:再生した false:読込失敗
     */
    public static boolean playSe(String path, boolean isRepeat) {
        boolean ret = false;
        if (loadSe(path)) {

            MediaPlayer mp = _mediaPlayerList.get(path);
            // If the effect is idle, it starts from its current position, and looping is turned on
            // only when isRepeat is true, never turned off. If it is playing without looping, it
            // restarts from 0. If it is already looping, the call changes nothing but still
            // returns true.
            if (!mp.isPlaying()) {
                // 再生されてない場合は繰返し設定以外は再生位置変更なし
                if (isRepeat) {
                    mp.setLooping(isRepeat);
                }
                mp.start();
            }
            else if (!mp.isLooping()) {
                // 既に再生中で繰返し設定がない場合は再生位置を頭に持っていく
                mp.seekTo(0);
                mp.start();
            }

            ret = true;
        }
        return ret;
    }

    public static void stopSe() {
        // Every held effect is stopped and released, and the map is cleared after the loop because
        // removing entries inside it would throw.
        Collection<MediaPlayer> players = _mediaPlayerList.values();
        for (MediaPlayer mp : players) {
            if (mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
        }
        _mediaPlayerList.clear();
    }

    public static void stopSe(String path) {
        // An unknown path, including one whose effect already finished and removed itself, is
        // ignored.
        if(_mediaPlayerList.containsKey(path)) {
            MediaPlayer mp = _mediaPlayerList.get(path);
            if(mp.isPlaying()) {
                mp.stop();
            }
            mp.release();
            _mediaPlayerList.remove(path);
        }
    }

    /**
     * 効果音のみ音量変更
     * @param volume 音量(0.0 - 1.0)
     */
    public static void setSeVolume(float volume) {
        // The value is stored even while muted, so setMute(false) can restore it later.
        _seVolume = volume;
        Collection<MediaPlayer> players = _mediaPlayerList.values();
        for (MediaPlayer mp : players) {
            if (_isMute) {
                // ミュートの場合は消音
                mp.setVolume(0f, 0f);
            }
            else {
                mp.setVolume(volume, volume);
            }
        }
    }

    /**
     * 指定したSEをリリースする。
     * @param path ファイルパス
     */
    public static void releaseSe(String path) {
        // Unlike stopSe(path), this releases without calling stop first; the next playSe for this
        // path loads the effect again.
        if (_mediaPlayerList.containsKey(path)) {
            MediaPlayer mp = _mediaPlayerList.get(path);
            mp.release();
            _mediaPlayerList.remove(path);
        }
    }

    /**
     * 全てのSEをリリースする
     */
    public static void releaseAllSe() {
        // Releases all effects without stopping them and empties the map, so the cap of three
        // starts afresh.
        Collection<MediaPlayer> players = _mediaPlayerList.values();
        for (MediaPlayer mp : players) {
            mp.release();
        }
        _mediaPlayerList.clear();
    }

    public static int getSeCurrentPosition(String path) {
        // Returns milliseconds, or 0 for a path not held, which includes an effect that has
        // already completed.
        int ret = 0;
        if (_mediaPlayerList.containsKey(path)) {
            MediaPlayer mp = _mediaPlayerList.get(path);
            ret = mp.getCurrentPosition();
            DLog.d("InGame Song Current Pos %d [%s]", ret, path);
        }
        return ret;
    }

    public static int getSeDuration(String path) {
        // Returns milliseconds, or 0 when the path is not held, so a returned 0 does not tell a
        // missing effect from an empty one.
        int ret = 0;
        if (_mediaPlayerList.containsKey(path)) {
            MediaPlayer mp = _mediaPlayerList.get(path);
            ret = mp.getDuration();
            DLog.d("InGame Song Duration %d [%s]", ret, path);
        }
        return ret;
    }
}
