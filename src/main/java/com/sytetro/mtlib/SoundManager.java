/*
 * Plays three kinds of app audio through shared static state: background music on one MediaPlayer,
 * a voice clip on a second MediaPlayer, and short sound effects on a SoundPool whose sound IDs are
 * cached by file name. ResourceRouter sends each file name either to an asset file descriptor or
 * to an external-storage file, and any other path is logged as invalid, or for effects throws.
 * pause and resume bracket everything: while paused, playSe, playBgm, playCurrentBgm and playVoice
 * do nothing. Volume setters store the requested level but apply zero while muted, so unmuting
 * restores it.
 */
package com.sytetro.mtlib;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.sytetro.mtlib.debug.DLog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class SoundManager {
    // 読み込み可能なSEの同時発声数
    private static final int SE_ENTRY_MAX_COUNT = 15;
    /**
     * Empty means no BGM has loaded yet, which playCurrentBgm checks for; the name is replaced
     * only after a successful prepare.
     */
    private static String _currentBgmFileName = "";
    private static MediaPlayer _bgmPlayer = null;
    private static MediaPlayer _voicePlayer = null;
    private static SoundPool _soundPool = null;
    /**
     * IDs are valid only for the current _soundPool, so this map is cleared whenever the pool is
     * released and recreated.
     */
    private static Map<String, Integer> _seSoundIdMap = new HashMap<String, Integer>();

    // bgmストップフラグ
    private static boolean _isBgmStop = false;
    /* サウンドプロパティ */
    private static boolean _isMute;
    private static float _bgmVolume = 1.0f;
    private static float _seMasterVolume = 1.0f;
    /**
     * _seVolume is the effective level passed to play (0 while muted), while _seMasterVolume keeps
     * the requested level.
     */
    private static float _seVolume = 1.0f;
    private static float _voiceVolume = 1.0f;
    private static boolean _isPause;
    /**
     * Kept so playCurrentBgm can reload the current BGM with the same loop mode.
     */
    private static boolean _loopingBgm;
    

    //-------------------------------
    // 初期化
    static {
        // The pool must exist before any other call, since pause, resume and loadSe use _soundPool
        // without a null check.
        initSoundPool();
        // ストップフラグ初期化
        _isBgmStop = false;
        // サウンドプロパティ初期化
        _isMute = false;
        _bgmVolume = 1.0f;
        _seMasterVolume = 1.0f;
        _seVolume = 1.0f;
        _voiceVolume = 1.0f;
        _isPause = false;
    }


    //-------------------------------
    // 一時停止
    public static void pause() {
        // The guard makes repeated pause calls harmless; without it a second call would see the
        // already paused BGM as not playing and mark it stopped, so resume would never restart it.
        if (_isPause == false) {
            _isPause = true;
            DLog.d("SoundManager#pause");
            // BGMを一時停止
            if (_bgmPlayer != null) {
                // 本当に再生されていたら、一時停止
                if (_bgmPlayer.isPlaying() == true) {
                    _bgmPlayer.pause();
                    DLog.d("BGM suspend");
                } else {
                    // 再生していないBGM(再生し終えたものも)は、resumeで再開しない
                    _isBgmStop = true;
                    DLog.d("BGM not suspend");
                }
            }
            else {
                DLog.d("BGM not suspend");
            }
            // ボイスを一時停止
            if (_voicePlayer != null) {
                if (_voicePlayer.isPlaying()) {
                    _voicePlayer.pause();
                } else {
                    // A voice that is loaded but not playing (finished or never started) is
                    // released here, leaving playVoice nothing to restart on resume.
                    stopVoice();
                }
            }

            // SEの一時停止(自動)
            _soundPool.autoPause();
        }
    }

    //-------------------------------
    // 再開
    public static void resume() {
        if (_isPause == true) {
            // _isPause must be cleared before the calls below, because playCurrentBgm and
            // playVoice return early while it is set.
            _isPause = false;
            DLog.d("SoundManager#resume");
            // BGMは、ストップ状態じゃなかったら、再開
            if (_isBgmStop == false) {
                // The paused player is not null and not playing, so playCurrentBgm takes its start
                // branch and continues from the paused position.
                playCurrentBgm();
            }
            // ボイスを再開
            playVoice();

            // SEの再開(自動)
            _soundPool.autoResume();
        }
    }

    //-------------------------------
    // 解放
    public static void release() {
        DLog.d("SoundManager#release");
        // Only BGM is released here; the voice player and the effect pool stay as they are.
        stopBgm();
    }


    //---------------------------------------------------------------------------
    // SE読込
    public static boolean loadSe(String filename) {
        // Returns true when the name is already cached or newly loaded; false while paused, after
        // an asset IOException, or when the external file is missing.
        boolean result = false;
        if (_isPause == false) {
            // A duplicate name reuses its cached ID without loading again.
            if (_seSoundIdMap.containsKey(filename) == true) {
                result = true;
            } else {
                // 読み込み数が上限値に達していたら、SoundPool再作製
                if (_seSoundIdMap.size() >= SE_ENTRY_MAX_COUNT) {
                    // SESoundPoolと読み込み済みIDを開放
                    unloadSoundPool();
                    // SESoundPoolを初期化
                    initSoundPool();
                }
                if (ResourceRouter.isAsset(filename)) {
                    AssetFileDescriptor afd = null;
                    try {
                        AssetManager assetManager = MainActivity.getAppContext().getResources().getAssets();
                        afd = assetManager.openFd(ResourceRouter.getPath(filename));
                        int soundId = _soundPool.load(afd, 1);
                        _seSoundIdMap.put(filename, soundId);
                        result = true;
                    } catch (IOException e) {
                    } finally {
                        if (afd != null) {
                            try {
                                afd.close();
                            } catch (Exception e2) {
                            }
                        }
                    }
                } else if (ResourceRouter.isExternalStorage(filename)) {
                    File file = ResourceRouter.getFile(filename);
                    if (file.isFile() == false) {
                        DLog.w("not found:[%s]", filename);
                    }
                    else {
                        int soundId = _soundPool.load(file.getAbsolutePath(), 1);
                        _seSoundIdMap.put(filename, soundId);
                        result = true;
                    }
                }
                else {
                    DLog.e("SoundManager#loadSe パスがおかしい path:[%s]", filename);
                    // Unlike BGM and voice, an effect path that is neither asset nor external
                    // storage throws instead of failing quietly.
                    throw new RuntimeException();
                }
            }
        }
        return result;
    }

    //-------------------------------
    // SE再生
    public static void playSe(String filename) {
        if (_isPause == false) {
            // 読込
            boolean result = loadSe(filename);
            // 読込成功したら、再生
            if (result == true) {
                // loadSe returning true means the map holds this name, so the unboxing here has a
                // value to read.
                int soundId = _seSoundIdMap.get(filename);
                // ループなし、再生速度変更なしで、ボリューム指定して再生
                _soundPool.play(soundId, _seVolume, _seVolume, 1, 0, 1.0f);
                DLog.d("Play SE:[%s] _seVolume:%f _seMasterVolume:%f", filename, _seVolume, _seMasterVolume);
            }
        }
    }


    //-------------------------------
    // 読み込みSE解放(再生中、一時停止中関係なく、全て解放)
    public static void releaseAllSe() {
        // SESoundPoolと読み込み済みIDを開放
        unloadSoundPool();
        // SESoundPool初期化
        initSoundPool();
    }

    //---------------------------------------------------------------------------
    // BGM読込
    public static boolean loadBgm(String filename) {
        // 前回BGMと同じファイルを読み込もうとしていたら、現在の状態によって処理を分ける
        boolean result = false;
        // The same name that is still playing is kept untouched; the same name that has stopped or
        // finished is reloaded from scratch like any other.
        if (_currentBgmFileName.equals(filename) == true) {
            // BGMデータが初期化済みで、かつ再生中だったら、このまま再生するためtrueを返す
            if (_bgmPlayer != null && _bgmPlayer.isPlaying() == true) {
                return true;
            }
        }
        // BGMを停止
        stopBgm();

        DLog.d("SoundManager#loadBgm path:[%s]", filename);
        if (ResourceRouter.isAsset(filename)) {
            AssetFileDescriptor afd = null;
            try {
                AssetManager assetManager = MainActivity.getAppContext().getResources().getAssets();
                afd = assetManager.openFd(ResourceRouter.getPath(filename));
                _bgmPlayer = new MediaPlayer();
                // An asset is read as a slice of the shared descriptor, so the start offset and
                // length must be passed with it.
                _bgmPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // ボリューム設定
                setBgmVolume(_bgmVolume);
                // 再生準備
                _bgmPlayer.prepare();
                result = true;
                // 再生ファイル名を記録
                _currentBgmFileName = filename;
                DLog.d("#loadBgm _currentBgmFileName:%s", filename);
            } catch (IOException e) {
                result = false;
                DLog.e("#loadBgm not found:%s", filename);
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else if (ResourceRouter.isExternalStorage(filename)) {
            // "外部ストレージ"にあったら未固定ファイル名から読み込む
            File file = ResourceRouter.getFile(filename);
            if (file.isFile() == false) {
                DLog.w("#LoadBgm not found:[%s]", filename);
                // No cleanup is needed before returning, since stopBgm above already left
                // _bgmPlayer null.
                return false; // trueで帰ってくるのはMediaPlayerをprepareした場合のみ
            }
            result = false;
            try {
                // 外部ストレージからファイル読み込み
                _bgmPlayer = new MediaPlayer();
                _bgmPlayer.setDataSource(file.getAbsolutePath());
                // ボリューム設定
                setBgmVolume(_bgmVolume);
                // 再生準備
                _bgmPlayer.prepare();
                result = true;
                // 再生ファイル名を記録
                _currentBgmFileName = filename;
                DLog.d("SoundManager#loadBgm >>> _currentBgmFileName:[%s]", _currentBgmFileName);
            } catch (IllegalArgumentException e) {
                DLog.e("IlleagalArgumentException BGM:[%s]", filename);
            } catch (IllegalStateException e) {
                DLog.e("IllegalStateException BGM:[%s]", filename);
            } catch (IOException e) {
                DLog.e("IOException BGM:[%s]", filename);
            }
        } else {
            DLog.e("#loadBgm invalid path:[%s]", filename);
            result = false;
        }
        // A player that failed to load is not kept, so playCurrentBgm reloads by name instead.
        if (result == false) {
            // Releases a player that was created but whose setDataSource or prepare threw.
            stopBgm();
        }
        return result;
    }

    //-------------------------------
    // BGM再生
    // /isLoop/trueで通常ループ再生/falseで1回だけ再生/
    public static void playBgm(String filename, boolean isLoop) {
        DLog.d("[playBgm path:%s loop:%s]", filename, isLoop);
        // While paused the request is dropped entirely: nothing is loaded and neither the name nor
        // the loop flag is recorded.
        if (_isPause == false) {
            DLog.d("SoundManager#playBGM [%s]", filename);
            // 一致しない場合、または再生中チェック
            if (_currentBgmFileName.equals(filename) == false ||
                    _bgmPlayer == null || _bgmPlayer.isPlaying() == false) {
                // BGMファイル読込
                boolean result = loadBgm(filename);
                DLog.d("bgm loaded:" + result);

                // 音楽再生中なら、BGM再生しない
                if (MainActivity.isMusicActive() == true) {
                    DLog.d("音楽再生中なので、BGM再生しません BGM:%s", filename);
                } else {
                    if (result == true && _bgmPlayer != null) {
                        // 再生中の場合、何もしない
                        if (_bgmPlayer.isPlaying() == false) {
                            DLog.d("bgm start");
                            // BGM再生再開
                            _isBgmStop = false;
                            // Stored so playCurrentBgm reuses the same loop mode when it has to
                            // reload by name.
                            _loopingBgm = isLoop;
                            _bgmPlayer.setLooping(isLoop);
                            _bgmPlayer.start();
                        } else {
                            DLog.d("bgm playing");
                        }
                    }
                }
            }
        }
    }


    //BGMを現在のファイルを使って再生する
    public static void playCurrentBgm() {
        // While paused this is a no-op; resume clears _isPause before calling here.
        if (_isPause == false) {
            // 音楽再生中なら、BGM再生しない
            if (MainActivity.isMusicActive() == true) {
                DLog.d("音楽再生中なので、BGM再生しません: (currentBGM)");
            } else {
                DLog.d("SoundManager#playCurrentBgm() _currentBgmFileName:[%s]", _currentBgmFileName);
                // The player is null after stopBgm or a failed load, so playback falls back to
                // reloading the last recorded name through playBgm with the stored loop flag.
                if (_bgmPlayer == null) {
                    // 前回読込済BGMが保持されていなかったら、何もしない
                    if (_currentBgmFileName.equals("") == false) { // 前回と同じBGMを再生
                        playBgm(_currentBgmFileName, _loopingBgm);
                    }
                    else {
                        DLog.w("BGMプレイヤーが設定されていません");
                    }
                } else {
                    // 再生していたら、何もしない
                    if (_bgmPlayer.isPlaying() == true) {
                        DLog.w("BGM再生中です。何もしません。");
                    }
                    else {
                        // Starts a paused or prepared player where it is; _isBgmStop is not
                        // changed on this path.
                        _bgmPlayer.start();
                    }
                }
            }
        }
    }

    //-------------------------------
    // BGM停止
    public static void stopBgm() {
        DLog.d("SoundManager#stopBgm: [%s]", _currentBgmFileName);
        // The flag is set even when there is no player.
        _isBgmStop = true;
        // BGMデータ破棄
        if (_bgmPlayer != null) {
            if (_bgmPlayer.isPlaying() == true) {
                _bgmPlayer.stop();
            }
            _bgmPlayer.release();
            // Nulling the field makes repeated stopBgm calls harmless and tells playCurrentBgm to
            // reload by name.
            _bgmPlayer = null;
        }
    }

    // 指定名前のBGMがなっているか判定
    public static boolean isRunningBgm(String filename) {
        boolean result = false;
        // filename must be non-null, since it is the receiver of equals.
        if (filename.equals(_currentBgmFileName) == true) {
            if (_bgmPlayer != null && _bgmPlayer.isPlaying() == true) {
                DLog.d("  > BGM RUNNING...");
                result = true;
            }
        }
        return result;
    }


    //---------------------------------------------------------------------------
    // 音声 //
    //---------------------------------------------------------------------------
    //-------------------------------
    // 音声読込
    public static void loadVoice(String filename) {
        // 再生中のインスタンスを削除
        stopVoice();

        // This only prepares the voice; playVoice starts it. With a missing file, an invalid path
        // or a failed load _voicePlayer stays null, which playVoice tolerates.
        DLog.d("SoundManager#loadVoice path:[%s]", filename);
        if (ResourceRouter.isAsset(filename)) {
            AssetFileDescriptor afd = null;
            try {
                AssetManager assetManager = MainActivity.getAppContext().getResources().getAssets();
                afd = assetManager.openFd(ResourceRouter.getPath(filename));
                _voicePlayer = new MediaPlayer();
                // Like BGM assets, the voice is read as a slice of the shared descriptor.
                _voicePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // ループ無しに設定
                _voicePlayer.setLooping(false);
                // ボリューム設定
                setVoiceVolume(_voiceVolume);
                // ボイス再生準備
                _voicePlayer.prepare();
            } catch (IOException e) {
                DLog.w("Voice not found:s", filename);
                // Releases the half-built player, so after a failed asset load _voicePlayer is
                // null.
                stopVoice();
            } finally {
                if (afd != null) {
                    try {
                        afd.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else if (ResourceRouter.isExternalStorage(filename)) {
            // "外部ストレージ"にあったら未固定ファイル名から読み込む
            File file = ResourceRouter.getFile(filename);
            // Only logs; stopVoice at the top already left _voicePlayer null.
            if (file.isFile() == false) {
                DLog.w("Voice not found:[%s]", filename);
            }
            else {
                try {
                    // 外部ストレージからファイル読み込み
                    _voicePlayer = new MediaPlayer();
                    _voicePlayer.setDataSource(file.getAbsolutePath());
                    // ループ無しに設定
                    _voicePlayer.setLooping(false);
                    // ボリューム設定
                    setVoiceVolume(_voiceVolume);
                    // 再生準備
                    _voicePlayer.prepare();
                } catch (IllegalArgumentException e) {
                    DLog.e("IlleagalArgumentException path:[%s]", filename);
                    stopVoice();
                } catch (IllegalStateException e) {
                    DLog.e("IllegalStateException path:[%s]", filename);
                    stopVoice();
                } catch (IOException e) {
                    DLog.e("IOException path:[%s]", filename);
                    stopVoice();
                }
            }
        } else {
            DLog.e("SoundManager#loadVoice invalid path:[%s]", filename);
        }
    }

    //-------------------------------
    // 音声再生
    public static void playVoice() {
        // Does nothing while paused, when no voice is loaded, or when it is already playing.
        if (_isPause == false) {
            if (_voicePlayer != null) {
                if (_voicePlayer.isPlaying() == false) {
                    _voicePlayer.start();
                }
            }
        }
    }

    // 音声解放
    public static void disposeVoice() {
        // ボイスを停止
        stopVoice();
    }

    // 音声停止
    public static void stopVoice() {
        // The null check and the reset below make repeated calls harmless, which loadVoice and
        // pause rely on.
        if (_voicePlayer != null) {
            if (_voicePlayer.isPlaying() == true) {
                _voicePlayer.stop();
            }
            _voicePlayer.release();
            _voicePlayer = null;
        }
    }

    //---------------------------------------------------------------------------
    // サウンドプロパティ設定 //
    //---------------------------------------------------------------------------
    public static void setMute(boolean flag) {
        // The flag is set first so each setter sees it; SE is reapplied from _seMasterVolume, so
        // with a master of 0.6 muting gives _seVolume 0 and unmuting gives 0.6 again.
        _isMute = flag;
        // サウンドボリューム再設定
        setBgmVolume(_bgmVolume);
        setSeVolume(_seMasterVolume);
        setVoiceVolume(_voiceVolume);
    }

    // ミュート時は、ファイルに保存されたボリュームを変更しない
    // ミュート解除時に、ミュート時に渡されたボリュームを設定
    public static void setBgmVolume(float volume) {
        // The level is stored even with no player or while muted; loadBgm applies it to the next
        // player it creates.
        _bgmVolume = volume;
        DLog.d("SoundManager#setBgmVolume> _bgmVolume:%f", volume);
        if (_bgmPlayer != null) {
            // サウンドオフ時は、ボリューム0をかける
            if (_isMute == true) {
                _bgmPlayer.setVolume(0, 0);
            } else {
                _bgmPlayer.setVolume(_bgmVolume, _bgmVolume);
            }
        }
    }

    // ミュート時は、ファイルに保存されたボリュームを変更しない
    // ミュート解除時に、ミュート時に渡されたボリュームを設定
    public static void setSeVolume(float volume) {
        // Only the stored level changes, so later playSe calls use it while effects already
        // sounding keep the volume they started with.
        _seMasterVolume = volume;
        // サウンドオフ時は、ボリューム0をかける
        if (_isMute == true) {
            _seVolume = 0;
        } else {
            _seVolume = _seMasterVolume;
        }
    }

    // ミュート時は、ファイルに保存されたボリュームを変更しない
    // ミュート解除時に、ミュート時に渡されたボリュームを設定
    public static void setVoiceVolume(float volume) {
        // Stored even with no player; loadVoice applies it to the next voice it prepares.
        _voiceVolume = volume;
        if (_voicePlayer != null) {
            // サウンドオフ時は、ボリューム0をかける
            if (_isMute == true) {
                _voicePlayer.setVolume(0, 0);
            } else {
                _voicePlayer.setVolume(_voiceVolume, _voiceVolume);
            }
        }
    }

    //-------------------------------
    // SE再生用SoundPool生成
    private static void initSoundPool() {
        // 同時に鳴らせる数:SE_ENTRY_MAX_COUNT、サンプリングレートの変換品質:デフォルト値
        _soundPool = new SoundPool(SE_ENTRY_MAX_COUNT, AudioManager.STREAM_MUSIC, 0);
    }

    // SE再生用SoundPool解放(読込済みIDも消える)
    private static void unloadSoundPool() {
        // 再生中のSEポーズさせる
        _soundPool.autoPause();
        // 読み込み済SEを消す
        for (Map.Entry<String, Integer> e : _seSoundIdMap.entrySet()) {
            // Each cached ID is unloaded before the pool itself is released.
            _soundPool.unload(e.getValue());
        }
        // SESoundPool解放
        _soundPool.release();
        // 読込済みIDもリセット
        _seSoundIdMap.clear();

    }

    //-------------------------------
    // アプリのサウンドが再生中か返す(BGMかボイス)
    public static boolean isPlayAppSound() {
        // BGM再生中か
        boolean playBgm = false;
        // Effects on the SoundPool are not counted; only BGM and voice players are checked.
        if (_bgmPlayer != null && _bgmPlayer.isPlaying()) {
            playBgm = true;
        }
        // ボイス再生中か
        boolean playVoice = false;
        if (_voicePlayer != null && _voicePlayer.isPlaying()) {
            playVoice = true;
        }
        // どれか再生中なら
        return (playBgm || playVoice);
    }

    public static boolean isMusicActive(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // AudioManager reports whether any music stream on the device is active, this app's own
        // BGM included.
        return am.isMusicActive();
    }
}
