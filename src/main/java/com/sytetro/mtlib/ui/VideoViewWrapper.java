/*
 * Plays a video in a VideoView laid over a FrameLayout, hiding the child at layoutIndex during
 * playback and reporting state codes to native code. A path or URI is set first, then playVideo
 * builds the view, appends it as the last child and starts loading; onPrepared seeks to the saved
 * position and starts. suspendVideoView removes the view but keeps _isActive, so resumeVideoView
 * can rebuild it and continue from the saved position. hideVideoView, reached on completion or
 * error, removes the view and resets all state.
 */
package com.sytetro.mtlib.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.sytetro.mtlib.App;
import com.sytetro.mtlib.DeviceInfo;
import com.sytetro.mtlib.debug.DLog;

/**
 * 
 * クラス概要 :
 * GLViewの上にビデオを再生するクラス
 *
 */
public class VideoViewWrapper {
	
	// 再生状態
	public static int PLAYBACK_STATE_UNKNOWN = 0;
	public static int PLAYBACK_STATE_STANDBY = 1;
	public static int PLAYBACK_STATE_NORMAL_ENDED = 2;
	public static int PLAYBACK_STATE_ABNORMAL_ENDED = 3;
	public static int PLAYBACK_STATE_ENDED_BY_USER_EXITED = 4;
	public static int PLAYBACK_STATE_STOPPED = 5;
	public static int PLAYBACK_STATE_PLAYING = 6;
	public static int PLAYBACK_STATE_PAUSED = 7;
	public static int PLAYBACK_STATE_INTERRUPTED = 8;
	public static int PLAYBACK_STATE_ENDED = PLAYBACK_STATE_NORMAL_ENDED | PLAYBACK_STATE_ABNORMAL_ENDED | PLAYBACK_STATE_ABNORMAL_ENDED;
	
	private VideoView _videoView;
	private MediaController _mediaController;
	private String _path;
	private boolean _isUriPath;
	private boolean _isActive;
	
	/**
	 * Resume position in milliseconds; suspendVideoView sets it only when positive and
	 * hideVideoView resets it to 0, so a fresh play starts at the beginning.
	 */
	private int _moviePlaybackPosition;

	/**
	 * Child count of the parent before the video view was added, which is the index the view
	 * takes; hideVideoView removes the child at this index.
	 */
	private int _childCount;

	public void setVideoPath(final String path) {
		_path = path;
		_isUriPath = false;
	}
	
	public void setVideoURI(final String path) {
		_path = path;
		_isUriPath = true;
	}
	
	public void setVideoBundleURI(final String packageName, final String name) {
		// Builds an android.resource URI for the raw resource name inside package packageName.
		_path = "android.resource://" + packageName + "/raw/" + name;
		_isUriPath = true;
	}
	
	/**
	 * ビデオの生成
	 */
	@SuppressLint("DefaultLocale")
	private boolean create(final Context activityContext, final FrameLayout parentLayout, final int layoutIndex) {
		boolean result = false;
		// An existing view is reused without rebuilding and true is returned, so repeated
		// playVideo calls keep it.
		if (_videoView == null) {
			try {
				_videoView = new VideoView(activityContext);
				_mediaController = new MediaController(activityContext);
				_videoView.setMediaController(_mediaController);
				int height = DeviceInfo.getDisplayHeight();
				int width = DeviceInfo.getDisplayWidth();
				App.mlog("set movie width=" + width + ", height=" + height);
				_videoView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
				_childCount = parentLayout.getChildCount();
				parentLayout.addView(_videoView, _childCount);
				// The child at layoutIndex stays hidden while the video shows; hideVideoView makes
				// it visible again.
				parentLayout.getChildAt(layoutIndex).setVisibility(View.GONE);
				_videoView.requestFocus();
				_videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						// Seeking before start resumes from a position saved by suspendVideoView;
						// it is 0 on a first play.
						_videoView.seekTo(_moviePlaybackPosition);
						_videoView.start();
						nativeMoviePlayBackStateDidChange(PLAYBACK_STATE_PLAYING);
					}
				});
				_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						hideVideoView(parentLayout, layoutIndex);
						nativeMoviePlayBackStateDidChange(PLAYBACK_STATE_NORMAL_ENDED);
					}
				});
				_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						DLog.d("VideoViewError - what:%d, extra:%d", what, extra);
						hideVideoView(parentLayout, layoutIndex);
						nativeMoviePlayBackStateDidChange(PLAYBACK_STATE_ABNORMAL_ENDED);
						// Returning true marks the error handled, so the completion listener is
						// not also called.
						return true;
					}
				});
			} catch (Exception ex) {
				DLog.d("VideoView:create Exception:%s", ex.toString());
				hideVideoView(parentLayout, layoutIndex);
				nativeMoviePlayBackStateDidChange(PLAYBACK_STATE_ABNORMAL_ENDED);
				return result;
			}
		}
		return true;
	}
	
	/**
	 * 動画再生
	 */
	@SuppressLint("DefaultLocale")
	public void playVideo(final Context activityContext, final FrameLayout parentLayout, final int layoutIndex) {
		boolean ret = create(activityContext, parentLayout, layoutIndex);
		// A failed create has already hidden the view and reported ABNORMAL_ENDED, so only the
		// active flag is cleared here.
		if (!ret) {
			_isActive = false;
			return;
		}
		if (_videoView != null) {
			DLog.d("Video Path:%s", _path);
			if (_isUriPath) {
				_videoView.setVideoURI(Uri.parse(this._path));
			} else {
				_videoView.setVideoPath(this._path);
			}
			// _isActive stays true through suspendVideoView, which lets resumeVideoView replay.
			_isActive = true;
		}
	}

	/**
	 * ビデオの再生状態を取得
	 * 
	 * @return 再生状態
	 */
	public boolean isPlayingVideo() {
		// Reports only whether a view exists, so a paused or still-preparing video also counts.
		return (_videoView != null);
	}

	/**
	 * ビデオ表示を隠す
	 */
	public void hideVideoView(final FrameLayout parentLayout, final int layoutIndex) {
		if (_mediaController != null) {
			_mediaController.hide();
		}
		DLog.d("MainActivity#hideVideoView");
		if (_videoView != null){
			_videoView.setVisibility(View.GONE);
		}
		parentLayout.removeViewAt(_childCount);
		parentLayout.getChildAt(layoutIndex).setVisibility(View.VISIBLE);
		_moviePlaybackPosition = 0;
		_videoView = null;
		_mediaController = null;
		_isActive = false;
	}

	/**
	 * 動画一時停止
	 */
	public void suspendVideoView() {
		if (_isActive && _videoView != null) {
			int position = _videoView.getCurrentPosition();
			// A position of 0 or less keeps the one saved earlier, so suspending again before
			// playback resumes does not lose it.
			if( position > 0 ) {
				_moviePlaybackPosition = position;
			}
			_videoView.suspend();
			_videoView.setVisibility(View.GONE);
			((ViewGroup) _videoView.getParent()).removeView(_videoView);
			// With the view dropped while _isActive stays true, isPlayingVideo is false until
			// resumeVideoView rebuilds it.
			_videoView = null;
			_mediaController = null;
			nativeMoviePlayBackStateDidChange(PLAYBACK_STATE_PAUSED);
		}
	}

	/**
	 * 動画再生再開
	 */
	public boolean resumeVideoView(final Context activityContext, final FrameLayout parentLayout, final int layoutIndex) {
		boolean resumed = false;
		if (_isActive) {
			playVideo(activityContext, parentLayout, layoutIndex);
			resumed = true;
		}
		return resumed;
	}

	/**
	 * ビデオ一時停止
	 * 
	 */
	public void pause() {
		if (isPlaying()) {
			_videoView.pause();
			nativeMoviePlayBackStateDidChange(PLAYBACK_STATE_PAUSED);
		}
	}

	/**
	 * ビデオ再生開始
	 * 
	 */
	public void start() {
		if (isPlayingVideo() && !isPlaying()) {
			_videoView.start();
			nativeMoviePlayBackStateDidChange(PLAYBACK_STATE_PLAYING);
		}
	}
	
	public boolean isPlaying() {
		return (_videoView != null && _videoView.isPlaying());
	}
	
	/**
	 * アクティブかどうかを判定
	 * @return
	 */
	public boolean isActive() {
		return _isActive;
	}
	
	/**
	 * ムービーの再生状態判定
	 */
	public static boolean moviePlaybackStateIsEnded(final int playBackState) {
		return playBackState == PLAYBACK_STATE_NORMAL_ENDED || playBackState == PLAYBACK_STATE_ABNORMAL_ENDED || playBackState == PLAYBACK_STATE_ENDED_BY_USER_EXITED;
	}

	public native void nativeMoviePlayBackStateDidChange(int state);
	
}
