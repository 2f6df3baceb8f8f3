/*
 * Hosts a native game engine in a single full-screen activity, and gives that engine static entry
 * points for purchases, video, web pages, the text field, Google Play games sign-in, achievements
 * and leaderboards. onCreate builds a layout of a root LinearLayout, a FrameLayout and a custom
 * surface view, then sets up storage paths, push registration, tracking and the store. The static
 * fields hold the activity, contexts, layouts and wrappers, so static callers can reach instance
 * state once onCreate has run. The lifecycle callbacks pause and resume the engine, the video and
 * the web view, and schedule or cancel the stamina and charisma recovery alarms.
 */
package com.sytetro.mtlib;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.Resources.NotFoundException;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings.Secure;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.games.basegameutils.BaseGameActivity;
import com.games.basegameutils.GameHelper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.sytetro.mtlib.appPurchase.AppBillingActivity;
import com.sytetro.mtlib.debug.DLog;
import com.sytetro.mtlib.gcm.GcmController;
import com.sytetro.mtlib.ui.EditTextWrapper;
import com.sytetro.mtlib.ui.VideoViewWrapper;
import com.sytetro.mtlib.ui.WebViewWrapper;
import com.mobileapptracker.MobileAppTracker;

import it.partytrack.sdk.Track;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends BaseGameActivity
{
	static {
		// Runs when the class loads, before any of the native methods declared at the end of the
		// class can be bound and called.
		System.loadLibrary("mtlib");
	}

	/**
	 * Purchase error codes are one-digit strings, not ints; toPurchaseErrorString joins a code
	 * with a message, and the result is stored in _purchaseErrorStr.
	 */
	public static final String PurchaseErrorNone						= "0"; // 0 - 無し
	public static final String PurchaseErrorFailure					= "1"; // 1 - 購入失敗
	public static final String PurchaseErrorInProcessing			= "2"; // 2 - 購入処理中（返答が来ていないときに他のDailog等で戻ってきた場合は購入失敗とする）
	public static final String PurchaseErrorCantMakePayments		= "3"; // 3 - 端末が設定で購入をOFFにしている状態
	public static final String PurchaseErrorIncompleteTransaction	= "4"; // 4 - ProductIdが取得できていない状態
	public static final String PurchaseNormalError					= "5"; // 5 - ネットワークなどの異常な状態
	
	/**
	 * The custom view is inserted at this child index of _parentLayout, and the video wrapper is
	 * given the same index when it shows or hides its view.
	 */
	private static final int LAYOUT_INDEX_CUSTOM = 0;

	public static final String DEFAULT_PURCHASE_ERROR_MESSAGE = "エラーメッセージが設定されていません。";
	/** 駐先アプリ状態：未処理 */
	public static final String STATE_NONE = "0";
	/** 駐先アプリ状態：処理中 */
	public static final String STATE_PROCESSING = "1";
	/** 駐先アプリ状態：成果 */
	public static final String STATE_SUCCESS = "2";
	/** 駐先アプリ状態：失敗 */
	public static final String STATE_FAILURE = "3";
	/** 駐先アプリ状態：中断 */
	public static final String STATE_INTERRUPT = "4";
	/**
	 * Log tag, passed explicitly to some DLog calls.
	 */
	static final String TAG = "MainActivity:Project7th";

	/**
	 * Set to the activity in onCreate; used for starting activities, showing the video and web
	 * view, and checking music state.
	 */
	private static Context _activityContext;

	/**
	 * One shared slot for the dialog on screen, filled by the back-key exit prompt and by
	 * showDialog; isShowingDialog and dismissDialog act only on this slot.
	 */
	private static Dialog _dialog;

	/**
	 * Lets the static callGoogle... and call...Update entry points reach instance methods; it is
	 * the first thing set in onCreate, and those entry points fail with a null reference before
	 * that.
	 */
	private static MainActivity _mainActivity;

	/// packageManager
	private static PackageManager _packageManager;

	/// packageName
	private static String _packageName;

	/// custom view
	private CustomView _customView;
	/**
	 * The root centres _parentLayout; _parentLayout stacks the custom view with any video or web
	 * view added over it.
	 */
	private static LinearLayout _rootLayout;
	private static FrameLayout _parentLayout;

	/**
	 * Obtained in onCreate and used by onStart, onStop, onActivityResult and the sign-in,
	 * achievement and leaderboard methods.
	 */
	private static GameHelper mGameHelper;

	/**
	 * Request code for the achievements and leaderboard screens, drawn afresh on each open.
	 */
	private int rand = 0;
	private SecureRandom secRandom = null;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Values of the kind argument of callGoogleBtnFunction.
	 */
	public static final int PUSH_TYPE_SIGNIN = 0x01;
	public static final int PUSH_TYPE_ACHIEVEMENTS = 0x02;
	public static final int PUSH_TYPE_LEADERBOARD = 0x03;
	
	/**
	 * Values of the colKind argument of updateAchievements.
	 */
	public static final int ACHIEVEMENTS_TYPE_UNLOCK = 0x01;
	public static final int ACHIEVEMENTS_TYPE_ADD = 0x02;

	public MobileAppTracker mobileAppTracker = null;
	
	/**
	 * Joins a code and a message with a comma, for example ("1", "timeout") gives "1,timeout"; a
	 * null code becomes the text "null" through String.valueOf.
	 */
	public static String toPurchaseErrorString(final String str, final String errStr)
	{
		StringBuilder s = new StringBuilder(String.valueOf(str));
		s.append(",").append(errStr);
		return s.toString();
	}
	
	private static final int REQUESTED_CLIENTS = 3;

	private static Context _applicationContext;
	
	private static Context _baseContext;

	/**
	 * Created when the class is initialised, so posted runnables run on that thread's looper;
	 * showEditText and hideEditText use it to move text field work off the caller's thread.
	 */
	private static Handler _handler = new Handler();
	
	private static EditTextWrapper _editText = null;
	private static VideoViewWrapper _videoViewWrapper = null;
	private static WebViewWrapper _webViewWrapper = null;
	
	/**
	 * Set by setUserId and read by getUserId; nothing else in this class uses it.
	 */
	private static int _userId = 0;
	private static String _deviceId = "";
	
	/**
	 * Starts at "0" with the code "0" and the default message, the same values resetPurchase
	 * restores.
	 */
	private static String _purchaseState = PurchaseErrorNone;
	private static String _purchaseErrorStr =  toPurchaseErrorString(PurchaseErrorNone, DEFAULT_PURCHASE_ERROR_MESSAGE);
	private static String _originalJson = "";
	private static String _signature = "";
	private static int _sceneId = 0;
	
	/**
	 * Refreshed in onResume and hideVideoView; true only when other audio is playing and the app's
	 * own sound is not.
	 */
	private static boolean _isMusicActive = false;
	
	/**
	 * Captured in onCreate so that setIdolTimerDisabled can change screen flags from a static
	 * context.
	 */
	private static Window _window;

	/**
	 * Registered only while resuming behind the lock screen; the flag keeps onPause and the
	 * receiver from unregistering it twice, which the platform rejects with an exception.
	 */
	private UnLockReceiver receiver = new UnLockReceiver();
	private boolean _isReceiverRegistered = false;

	public static void setOriginalJson(final String json)
	{
		DLog.d("Set Json:%s", json);
		_originalJson = json;
	}
	
	public static String getOriginalJson()
	{
		DLog.d("Get Json:%s", _originalJson);
		// A null stored JSON is returned as an empty string, so callers always get a string.
		return (_originalJson != null ? _originalJson : "");
	}
	
	public static void setSignature(final String signature)
	{
		_signature = signature;
	}
	public static String getSignature()
	{
		return _signature;
	}
	
	public static void setPurchaseStatus(final String state, final String err)
	{
		
		// A null state falls back to "0" and a null error falls back to "0,<default message>", so
		// both getters never return null after this call.
		if (state == null) {
			_purchaseState = PurchaseErrorNone;
		} else {
			_purchaseState = state;
		}
		
		if (err == null) {
			_purchaseErrorStr = toPurchaseErrorString(PurchaseErrorNone, DEFAULT_PURCHASE_ERROR_MESSAGE);
		} else {
			_purchaseErrorStr = err;
		}
		
		DLog.d("set-purchase-status", "stat:" + _purchaseState + ",error: " + _purchaseErrorStr);
	}
	
	public static String getPurchaseState()
	{
		return _purchaseState;
	}
	
	public static String getPurchaseErrorStr()
	{
		return _purchaseErrorStr;
	}

	public static String resetPurchase()
	{
		// Resets state and error to their defaults; the empty return value carries nothing.
		setPurchaseStatus(null, null);
		return "";
	}
	
	public static String setPurchaseState()
	{
		return "";
	}
	
	public static boolean isMusicActive()
	{
		return _isMusicActive;
	}
	
	/**
	 * ダイアログ表示中か?
	 */
	public static boolean isShowingDialog() {
		 // False both when no dialog was ever stored and when the stored one has been closed.
		 return _dialog != null && _dialog.isShowing(); 
	}

	/**
	 * ダイアログのdismiss
	 */
	public static void dismissDialog() {
		// Clears the slot only after a dismiss, so a stored dialog the user already closed stays
		// in _dialog.
		if (_dialog == null || !_dialog.isShowing()) return;

		DLog.d(">dismissDialog> AlertDialog#dismiss");
		_dialog.dismiss();
		_dialog = null;
	}

	private void setupDeviceInfo()
	{
		// setup display
		// これらはdeprecatedだが使ってみる
		WindowManager	wm		= (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// The display is handed to DeviceInfo, and onCreate later reads its width and height from
		// there to size the custom view.
		Display			disp	= wm.getDefaultDisplay();

		// [todo] 後でちゃんとする
		DeviceInfo.setup("", disp);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Stored before anything else so static entry points reached during the rest of setup can
		// find the activity; the title feature must be requested before any content view is set.
		_mainActivity = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// インスタンスを取得する
		mGameHelper = getGameHelper();
		// 自動ログインは行わない
		mGameHelper.setMaxAutoSignInAttempts(0);

		super.onCreate(savedInstanceState);
		
		DLog.d("#onCreate");

		// ダイアログをフィールド変数にする
		_dialog = null;
		_activityContext = this;

		// A 32-bit pixel format and dithering for the window that shows the game surface.
		getWindow().setFormat(PixelFormat.RGBA_8888);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		
		// Kept for setIdolTimerDisabled, which may be called without an activity reference.
		_window = getWindow();

		// ディスプレイ情報のセットアップ
		setupDeviceInfo();

		// Sets up the resource root; playVideo and other path lookups depend on it, and without
		// external storage the root is never set.
		init();
		
		_applicationContext = getApplicationContext();
		_baseContext = getBaseContext();

	
		// packageManager
		_packageManager = getPackageManager();

		// Used with _packageManager by getPackageSignature.
		_packageName = getPackageName();

		{
			// Full screen, screen kept on, and hardware volume keys tied to the music stream;
			// setIdolTimerDisabled can later clear the keep-on flag.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// スリープ機能のロック
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		// Needs setupDeviceInfo to have run, because the view's size is read from the display
		// stored in DeviceInfo.
		_customView = new CustomView(this, DeviceInfo.getDisplay().getWidth(), DeviceInfo.getDisplay().getHeight());

		_customView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_GPU);
		_customView.setVisibility(View.INVISIBLE);
		_customView.setVisibility(View.VISIBLE);
		_customView.setFocusable(true);
		// Focus goes to the game surface so key events reach the activity through it.
		_customView.requestFocus();

		_rootLayout = new LinearLayout(this);
		_rootLayout.setBackgroundColor(Color.rgb(0, 0, 0));
		_rootLayout.setOrientation(LinearLayout.HORIZONTAL);
		_rootLayout.setGravity(Gravity.CENTER);
		
		_parentLayout = new FrameLayout(this);
		_parentLayout.setBackgroundColor(Color.rgb(0, 0, 0));

		_customView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		// Placed at LAYOUT_INDEX_CUSTOM (0) so views added later by the wrappers can sit above it.
		_parentLayout.addView(_customView, LAYOUT_INDEX_CUSTOM);

		_rootLayout.addView(_parentLayout);
		
		// From here _parentLayout is attached to the window, which the video and web wrappers
		// need.
		setContentView(_rootLayout);

		// VideoViewを追加
		if (_videoViewWrapper == null)
		{
			_videoViewWrapper = new VideoViewWrapper();
		}
		// WebViewWrapperを追加
		if (_webViewWrapper == null)
		{
			_webViewWrapper = new WebViewWrapper();
		}
		// EditTextレイアウトをセットアップ
		setupEditTextLayout();
	
		// Sets up native OpenSL audio; nothing in this class calls nativeReleaseOpenSL.
		nativeInitializeOpenSL();
		
		// Register for cloud messages
		GcmController.init(this);
		// checkPlayServices may show a repair dialog or close the activity; only when services are
		// present is a stored registration id reused, or a new one requested in the background
		// when the stored id is empty.
		if (checkPlayServices()) {
			String regId = GcmController.getRegistrationIdFromPreference();
			if (regId.isEmpty()) {
				GcmController.registerInBackground();
			} else {
				GcmController.setDeviceToken(regId);
			}

			String token = GcmController.getDeviceToken();
			DLog.d("Push-notification device token: ", token);
		} else {
			DLog.d("No valid Google Play Services APK found.");
		}

		/* partytrack */
		DLog.d("partytrack start");
		Track.start(getApplicationContext(), 0, "YOUR_PARTYTRACK_APP_KEY");
		
		MobileAppTracker.init(getApplicationContext(), "YOUR_MAT_ADVERTISER_ID", "YOUR_MAT_CONVERSION_KEY");
		// The tracker instance is used by the background thread below and by onResume on every
		// resume.
		mobileAppTracker = MobileAppTracker.getInstance();
		
		// The advertising id lookup blocks, so it runs on its own thread; if it fails or the info
		// is null, the Android id is sent to the tracker instead.
		new Thread(new Runnable() {
	        @Override
	        public void run() {
		        try {
			        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
			        mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
		        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | NullPointerException e) {
			        mobileAppTracker.setAndroidId(Secure.getString(getContentResolver(), Secure.ANDROID_ID));
		        }
	        }
		}).start();
		
		//
		// Setup in-appstore product key
		// 
		StoreKitManager.setup(this);

		// Also called on every onResume.
		stopOtherMediaPlayer();
	}
	
	/**
	 * 必要ディレクトリの準備
	 * 現時点では全てexternalStorage
	 */
	public void init(){
		// mkdirs returns false when the directory already exists, so r is only logged and does not
		// stop setup; the root handed to ResourceRouter always ends with a slash.
		if(DeviceInfo.isReadyExternalStorage() == true){
			String externalDir = getExternalFilesDir(null).getAbsolutePath();
			DLog.d("java-mlog. externalDir:" + externalDir);
			File root = new File(externalDir);
			boolean r = root.mkdirs();
			DLog.d("[create root:%s %s]", r, root.getAbsolutePath());
			ResourceRouter.init(externalDir + "/");
		}else {
			// internalStorageへのフォールバックは行わない
			DLog.e("no external storage");
		}
	}
	
	/**
	 * 入力テキストレイアウトを設定
	 */
	public void setupEditTextLayout()
	{
		// Creates the hidden text field that showEditText and hideEditText later drive through
		// _editText.
		_editText = new EditTextWrapper(this);
	}
	
	/*
	 * 隠しEditTextを表示する
	 */
	public static void showEditText(final String text)
	{
		// Everything runs on the handler's thread; the cursor is put after the last character, so
		// for "abc" the selection index is 3, and a null text fails at text.length().
		_handler.post(new Runnable() {

			@Override
			public void run() {
				// 表示
				_editText.setVisible(true);
				// カーソル設定
				_editText.requestFocus();
				// テキスト設定
				_editText.setText(text);
				// テキストの最後にカーソルを持ってくる
				_editText.setSelection(text.length());

				// IM(Input Manager)を表示
				InputMethodManager imm = (InputMethodManager)_applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(_editText, 0);
				
				_editText.moveShowScreen();
				_editText.setType(0);
			}});
	}
	
	/**
	 * 隠しEditTextを非表示にする
	 */
	public static void hideEditText()
	{
		// Text is cleared as the field is hidden, so the next showEditText starts only from the
		// text it is given.
		_handler.post(new Runnable() {

			@Override
			public void run() {
				// 非表示
				_editText.setVisible(false);
				// テキストを初期化
				_editText.setText("");
				// IMを非表示に
				InputMethodManager imm = (InputMethodManager)_applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				_editText.requestFocus();
				imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
			}});
	}
	
	@Override
	protected void onPause()
	{
		// Order of work: close the keyboard, pause the video and web timers, tell the engine, mark
		// the power key, schedule recovery alarms, then drop the unlock receiver, which onResume
		// registers again if the screen is still locked.
		super.onPause();
		
		DLog.d("#onPause");

		// The keyboard is closed both through the wrapper and through the input method service.
		if (_editText.isVisible())
		{
			_editText.closeIme();
			// onPauseのタイミングでもIMを非表示に
			InputMethodManager imm = (InputMethodManager)_applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(_editText.getWindowToken(), 0);
		}
		
		// 動画一時停止
		suspendVideoView();
		
		// WebViewを一時停止
		if (_webViewWrapper.isEnable())
		{
			_webViewWrapper.pauseTimers();
		}
		
		// 一時停止を通知
		nativeSuspendCallback();
		
		// 電源キー押下フラグを立てる
		_customView.keyDownPower();
		
		// ローカルプッシュ通知を設定
		reserveRecoveryNotificationIfNeeded();

		// ロック解除待ちをやめる(次のonResumeで登録し直す)
		if (_isReceiverRegistered) {
			unregisterReceiver(receiver);
			_isReceiverRegistered = false;
		}
	}

	@Override
	protected void onResume()
	{
		// Resume has two paths: behind the lock screen, drawing stops and resumeTask waits for
		// ACTION_USER_PRESENT; otherwise the power-key flag is reset, resumeTask runs now, and the
		// recovery alarms are cancelled.
		super.onResume();
		
		DLog.d("#onResume");

		mobileAppTracker.setReferralSources(this);
		mobileAppTracker.measureSession();
		
		AppEventsLogger.activateApp(_activityContext);
		
		// 0.4秒スリープ
		try {
			// Blocks the calling thread for 400 ms before the music state is read; an interrupt is
			// only logged.
			Thread.sleep(400);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// 音楽が再生中か
		_isMusicActive = AudioPlayer.isMusicActive(this) && !AudioPlayer.isPlayAppSound();
		DLog.d(_isMusicActive?"音楽再生中です":"音楽再生中ではありません");
		
		stopOtherMediaPlayer();
		
		// スリープ中かどうかを判定
		KeyguardManager keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
		// A true result means the keyguard is still showing, so the game must not resume before
		// the user unlocks.
		if (keyguardManager.inKeyguardRestrictedInputMode()) {
			// ロック解除のブロードキャストを合図に復帰する
			DLog.d("-- [resume]スリープ中です");
			// 復帰するまで画面描画しないフラグ
			_customView.sleep();
			
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_USER_PRESENT);
			// Registration is one-shot: UnLockReceiver unregisters itself and clears the flag
			// after the first unlock.
			this.registerReceiver(receiver, intentFilter);
			_isReceiverRegistered = true;
		} else {
			_customView.unsleep();
			// スリープ中ではない
			DLog.d("-- [resume]スリープ中ではありません");
			// 電源ボタン押下フラグの解除
			_customView.resetKeyDownPowerFlg();
			
			resumeTask();
			// ローカルプッシュ通知を削除
			cancelRecoveryNotification();
		}
		
	}

	/**
	 * 動画終了後・スリープ解除後のタスク
	 */
	private void resumeTask() {
		
		// 動画再生
		boolean isPlayingVideo = resumeVideoView();
		// When a video resumes, the engine is not told to resume here; hideVideoView sends that
		// callback when the video closes.
		if (isPlayingVideo) {
			if (isShowingDialog()) {
				// 動画再生開始以前に表示されたダイアログを消す
				dismissDialog();
			}
		} else {
			nativeResumeCallback();
		}
		
		// WebViewを復帰
		if (_webViewWrapper.isEnable()) {
			_webViewWrapper.resumeTimers();
		} else {
			// A web view force-closed in onDestroy is reopened at its last URL and its force-close
			// flag is cleared, so this happens only once.
			if (_webViewWrapper.isForceclose()) {
				showWebView(_webViewWrapper.getLatestUrl());
				_webViewWrapper.resumeTimers();
				_webViewWrapper.setforceclose(false);
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		DLog.d("#onStart");
		
		// The engine keeps a sign-in flag (1 after a successful sign-in); with it, the client
		// reconnects, and otherwise the helper starts without signing in.
		if (nativeSignGetSave() == 1) {
			// ログインを試みる
			mGameHelper.reconnectClient();
		} else {
			// ログインを試みない
			mGameHelper.onStart(this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		DLog.d("#onStop");
		
		// Pairs with mGameHelper.onStart or reconnectClient in onStart.
		mGameHelper.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		DLog.d("#onDestroy");
		
		// An open web view is closed and marked force-closed; the static wrapper keeps that mark,
		// so resumeTask in the next instance reopens the page.
		if (_webViewWrapper.isEnable())
		{
			onClickClose(null);
			_webViewWrapper.setforceclose(true);
		}
	}
	
	/** 
	 * ActivityResultは、GameHelperで処理を受け取る
	 */
	@Override
	protected void onActivityResult(final int aRequestCode, final int aResultCode, final Intent aIntent)
	{
		super.onActivityResult(aRequestCode, aResultCode, aIntent);

		DLog.d(MainActivity.TAG, String.format("#onActivityResult"));

		// Results from the sign-in, achievements and leaderboard screens go on to the game helper.
		mGameHelper.onActivityResult(aRequestCode, aResultCode, aIntent);
	}

	/** このメソッドは入力イベントが起こったら呼ばれる */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		// Back is always consumed; other keys go to the default handling.
		boolean consumed		= true;

		switch (keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Back handling in order: close an open web view, else close a playing video, else on
			// scene 1004 with a menu status of 0 ask before exiting, else pass a tap to the
			// engine.
			if(_webViewWrapper.isOpen())
			{
				_webViewWrapper.webViewDestroy(_parentLayout);
			}
			else if(isPlayingVideo())
			{
				hideVideoView();
			}
            else if (_sceneId == 1004 && nativeGetMyPageMenuTableStatus() == 0)
			{
                // Stored in _dialog so resumeTask can dismiss it if a video starts; Yes ends the
                // process with exit code -1 and No only closes the dialog.
                _dialog = new AlertDialog.Builder(this)
                .setTitle("アプリケーションの終了")
                .setMessage("アプリケーションを終了してよろしいですか？")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        System.exit(-1);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
			}
			else
			{
				nativeAutoTap();
			}
			
			break;
			
		default:
			consumed = super.onKeyDown(keyCode, event);

			break;
		}

		return (consumed);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	  // Every menu-key event, both down and up, is swallowed before any view sees it.
	  if(KeyEvent.KEYCODE_MENU == event.getKeyCode()){
	    // メニューキーは無視する
	    return true;
	  }
	  // メニューキー以外の場合はデフォルトの動作を行う
	  return super.dispatchKeyEvent(event);
	}

	public static Context getAppContext()
	{
		return _applicationContext;
	}
	
	public static Resources getAppResources()
	{
		// Needs onCreate to have set _applicationContext first, or it fails with a null reference.
		return _applicationContext.getResources();
	}
	
	public static void playVideo(final String videoPath)
	{
		DLog.d("ViewPath:%s", videoPath);
		// The given path is resolved through ResourceRouter, which init sets up with the external
		// files root.
		_videoViewWrapper.setVideoPath(ResourceRouter.getPath(videoPath));
		_videoViewWrapper.playVideo(_activityContext, _parentLayout, LAYOUT_INDEX_CUSTOM);
	}
	
	public static boolean isPlayingVideo()
	{
		return _videoViewWrapper.isPlayingVideo();
	}
	
	public static void hideVideoView()
	{
		// Music state is read before the engine resumes, so the engine sees whether outside audio
		// is playing.
		_videoViewWrapper.hideVideoView(_parentLayout, LAYOUT_INDEX_CUSTOM);
		
		// 復帰前に音楽の再生状態を判定しておく
		_isMusicActive = AudioPlayer.isMusicActive(_activityContext) && !AudioPlayer.isPlayAppSound();
		
		nativeResumeCallback();
	}
	
	public static void suspendVideoView()
	{
		_videoViewWrapper.suspendVideoView();
	}
	
	public static boolean resumeVideoView()
	{
		return _videoViewWrapper.resumeVideoView(_activityContext, _parentLayout, LAYOUT_INDEX_CUSTOM);
	}
	
	public static boolean moviePlaybackStateIsEnded(final int state)
	{
		return VideoViewWrapper.moviePlaybackStateIsEnded(state);
	}
	
	public static void webViewSetDisable(final boolean disable)
	{
		// Passes the flag straight on to the engine; nothing else happens on the Java side.
		nativeWebViewSetDisable(disable);
	}
	
	public static void showWebView(final String webURI)
	{
		_webViewWrapper.showWebView(_activityContext, _parentLayout, webURI);
	}
	
	/**
	 * The view argument is ignored, which lets onDestroy call this with null.
	 */
	public void onClickClose(View v){
		webViewDestroy();
	}
	
	private static void webViewDestroy(){
		_webViewWrapper.webViewDestroy(_parentLayout);
	}

	/** ダイアログを表示します。
	 * @param msg メッセージ文字列
	 */
	public void showDialog(final String msg) {
        // The new dialog replaces whatever _dialog held, so isShowingDialog and dismissDialog act
        // on the latest one only.
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(msg);
        bld.setNeutralButton("OK", null);
        _dialog = bld.create();
        _dialog.show();
	}
	/**
	 * @param text トースト表示するテキスト
	 */
	public void showToast(final String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * true keeps the screen on and false lets it sleep again; needs _window from onCreate.
	 */
	public static void setIdolTimerDisabled(final boolean enable)
	{
		if (enable)
		{
			_window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		}
		else
		{
			_window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	
	/**
	 * Returns true only on SUCCESS; a recoverable error shows the repair dialog with request code
	 * 9000, and any other error closes the activity.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				DLog.d("This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	/**
	* マルチタッチを設定する
	*/
	 public void setMultiTapEnabled(final boolean flg)
	 {
		_customView.setMultitapEnabled(flg);
	 }
	 
	/**
	*　マルチタッチを取得する
	*/
	 public boolean getMultitapEnabled()
	 {
		return _customView.getMultitapEnabled();
	 }

	/**
	 * 他アプリの音楽再生を止める(効く?)
	 */
	private void stopOtherMediaPlayer(){
		// Broadcasts a media-button intent carrying a stop key-down event; only the down event is
		// sent, with no matching key-up.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_MEDIA_BUTTON);
		KeyEvent stopDown = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP);
		i.putExtra(Intent.EXTRA_KEY_EVENT, stopDown);
		this.sendBroadcast(i);
	}
	
	/**
	 * get packageSignature
	 */
	public static String getPackageSignature(){
		String str = "";
		try {
			// Only the first signature is returned, as a hex character string; a package that is
			// not found gives an empty string.
			PackageInfo packageInfo  = _packageManager.getPackageInfo( _packageName ,PackageManager.GET_SIGNATURES );
			Signature sig = packageInfo.signatures[0];
			DLog.d("Signature: %s", sig.toCharsString());
			str = sig.toCharsString(); 
		} catch (NameNotFoundException e) { 
			e.printStackTrace();
		}
		return str;
	}
	
	/**
	 * for debug
	 */
	@SuppressLint("DefaultLocale")
	public static String getPackage(){
		// Computes a SHA-1 digest of lib/armeabi/libmtlib.so inside the installed APK, for
		// debugging.
		String result = "";
		try 
        { 
			String str = _baseContext.getApplicationInfo().sourceDir;  
            ZipFile zip = new ZipFile(str);
            ZipEntry ze = zip.getEntry("lib/armeabi/libmtlib.so");
            try {
				DigestInputStream is = new DigestInputStream(new BufferedInputStream(zip.getInputStream(ze)), MessageDigest.getInstance("SHA"));
				// The loop only pulls bytes through the digest stream; the data read is thrown
				// away, and the digest is complete when read returns -1.
				while (is.read(new byte[4096]) != -1) {
				}
				is.close();
				byte[] digest = is.getMessageDigest().digest();
				StringBuffer sbuf = new StringBuffer();
				int cnt = 0;
				// A dash goes before every fourth byte after the first, so a 20-byte SHA-1 digest
				// gives 5 groups of 8 hex digits, 44 characters in all, upper-cased; for example
				// the bytes 0a 1b 2c 3d 4e start "0A1B2C3D-4E".
				for (byte b : digest){
					if ((cnt%4)==0 && cnt != 0){
						sbuf.append("-");
					}
					String hex = String.format("%02x", b&0xFF);
					sbuf.append(hex);
					cnt++;
				}
	            result = sbuf.toString();
	            result = result.toUpperCase();
	            DLog.d("sha => [ %s ]", result);				
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace(); 
			} finally {
				zip.close();
			}
        } catch (IOException e) {  
            e.printStackTrace();  
        } catch (Exception e){
        	e.printStackTrace();
        }
		// Any failure, including a missing entry, leaves the result as the empty string.
		return result;
	}

	// call Browser
	public static void openBrowser(final String uri) {
   
		// Starts a VIEW intent from the activity context, so the system picks the app that handles
		// the URI.
		Intent intent = new Intent(Intent.ACTION_VIEW,
		Uri.parse(uri));
		_activityContext.startActivity(intent);
	}
	
	  // isWebOpenCall
    public static boolean isWebViewOpen() 
    {
    	// False before the wrapper exists, so it is usable before onCreate.
    	return _webViewWrapper == null ? false : _webViewWrapper.isOpen();
    }
	 
  // call InApp
    public static String openPurchase(String idKey) 
    {
    	//
    	// Now in-app purchase transaction is running.
    	// 
    	setPurchaseStatus(STATE_PROCESSING, null);
        
        DLog.d("-- openPurchase Test --");
    	// Marks the purchase as in progress first, then hands the product id to the billing
    	// activity under the extra key "ID"; the outcome comes back later through
    	// setPurchaseStatus.
    	Intent intent = new Intent( _activityContext, AppBillingActivity.class );
        intent.putExtra("ID", idKey );
        _activityContext.startActivity( intent );
        DLog.d("-- openPurchase Test end--");

        return "";
    }
    
    //call googleBtn function
    public static void callGoogleBtnFunction( int kind ) 
    {
    	DLog.d("callGoogleFunction");
    	
    	// Only kinds 1, 2 and 3 are handled; any other value does nothing.
    	if (kind == PUSH_TYPE_SIGNIN) {
    		_mainActivity.connectionGooglePlay();
    	} else if( kind == PUSH_TYPE_ACHIEVEMENTS) {
    		_mainActivity.openAchievements();
    	} else if (kind == PUSH_TYPE_LEADERBOARD) {
    		_mainActivity.openLeaderboard();
    	}
    }

    //call Achievements Update Function
    public static void callAchievementsUpdateFunction( int colKind, String key ,int value ) 
    {
    	DLog.d("callAchievementsUpdateFunction");
    	_mainActivity.updateAchievements( colKind, key, value );
    }
    
    //call LeaderBoardUpdateFunction
    public static void callLeaderBoardUpdateFunction( int key ,int value ) 
    {
    	DLog.d("callLeaderboardUpdateFunction");
    	_mainActivity.updateLeaderBoard( key, value );
    }

    /**
     * connectionGooglePlay
     */
    public void connectionGooglePlay()
    {
    	DLog.d("Tap connectionGooglePlay");
    	
		// Works as a toggle: when signed in it signs out, tells the user and clears the engine's
		// flag; otherwise it starts sign-in, whose outcome comes back through onSignInSucceeded or
		// onSignInFailed.
		if (mGameHelper.isSignedIn()) {
			signOut();
			showAlert("ログアウトしました。");
			nativeSignSetSave(0);
		} else {
			mGameHelper.beginUserInitiatedSignIn();
		}
    }
    
    /**
     * Achievements Open 
     */
    public void openAchievements()
    {
    	if (mGameHelper.isSignedIn()) {
			try {
			 // nextInt(8000) gives 0 to 7999, so the request code falls between 1001 and 9000;
			 // without the algorithm, 1001 is used.
			 secRandom = SecureRandom.getInstance("SHA1PRNG");
			 rand = secRandom.nextInt(8000) + 1001;
			} catch (NoSuchAlgorithmException e) {
			 	rand = 1001;
			 	DLog.d("SecureRandom Error.");
			}
	    
	        startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), rand);
        } else {
			// The saved sign-in flag is cleared before user sign-in starts, so onStart does not
			// reconnect unless sign-in succeeds.
			nativeSignSetSave(0);
			mGameHelper.beginUserInitiatedSignIn();
        }
    }
    
    /**
     * Leaderboard Open
     */
    public void openLeaderboard()
    {
    	if (mGameHelper.isSignedIn()) {
			try {
			 secRandom = SecureRandom.getInstance("SHA1PRNG");
			 rand = secRandom.nextInt(8000) + 1001;
			} catch (NoSuchAlgorithmException e) {
			 	rand = 1001;
			 	DLog.d("SecureRandom Error.");
			}
	    
	        startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()), rand);
    	} else {
			nativeSignSetSave(0);
			mGameHelper.beginUserInitiatedSignIn();
    	}
    }
    
    /**
     * Achievements Update
     */
    public void updateAchievements( int colKind, String resourceName ,int value )
    {
    	if (mGameHelper.isSignedIn()) {
    		 
    		int stringId;
    		String achievementId;

    		try {
	        	// Here resourceName names a string resource, not the achievement id itself. The resource's
	        	// value is what is sent to the games API.
	        	stringId = getResources().getIdentifier(resourceName, "string", getPackageName());
	        	DLog.d("updateAchievements stringId: " + stringId);
        	} catch (NumberFormatException e){
			  	DLog.d(TAG, "updateAchievements getIdentifier Error.");
			  	e.printStackTrace();
			  	return;
        	}
    		
    		try{
    			achievementId = getResources().getString(stringId); 
    			DLog.d("updateAchievements getString leaderboardId:" + achievementId);
    		} catch (NotFoundException e){
    			e.printStackTrace();
			  	DLog.d("updateAchievements getString Error.");
    			return;
    		}

    		// Unlock ignores value; increment adds value steps; any other colKind does nothing.
    		if ( colKind == ACHIEVEMENTS_TYPE_UNLOCK ) {
				Games.Achievements.unlock(getApiClient(), achievementId );
				DLog.d("updateAchievements Achievements Unlock");
    		} else if ( colKind == ACHIEVEMENTS_TYPE_ADD) {
	    		Games.Achievements.increment(getApiClient(), achievementId, value );
	    		DLog.d("updateAchievements Achievements increment");
	    	}
    	} else {
    		DLog.d("updateAchievements isSignedIn Failure");
    	}
    }
    
    /**
     * LeaderBoard Update
     */
    public void updateLeaderBoard( int key , int value )
    {
    	// Like updateAchievements, but the resource name is built from the key, for example key 3
    	// gives "leaderboard_score_3".
    	if (mGameHelper.isSignedIn()) {
    		
    		int stringId;
    		String resourceName;
    		String leaderboardId;

    		resourceName = "leaderboard_score_" +key;
    		DLog.d("updateLeaderBoard stringName:" + resourceName);
        	
			try {
			 stringId = getResources().getIdentifier(resourceName, "string", getPackageName());
			 DLog.d("updateLeaderBoard stringId: " + stringId);
        	} catch (NumberFormatException e){
			  	e.printStackTrace();
			  	DLog.d("updateLeaderBoard getIdentifier Error.");
			  	return;
        	}
        	
			try{
  			 leaderboardId = getResources().getString(stringId); 
  			 DLog.d("getString leaderboardId:" + leaderboardId);
  			} catch (NotFoundException e){
  				e.printStackTrace();
  				DLog.d("updateLeaderBoard getString Error.");
  				return;
  			}

			// Sent only after both lookups succeed; a missing resource returns early and submits
			// nothing.
			Games.Leaderboards.submitScore(getApiClient(), leaderboardId, value );
    	} else {
    		DLog.d(TAG, "updateLeaderBoard isSignedIn Failure");
    	}
    }
    
    public static String getDeviceToken() {
    	String token = GcmController.getDeviceToken();
    	// A missing push token is returned as an empty string.
    	if (token == null) {
    		token = "";
    	}
    	return token;
    }
    
    public static String getAndroidId()
    {
    	// Needs _applicationContext from onCreate.
    	return Secure.getString(_applicationContext.getContentResolver(), Secure.ANDROID_ID);
    }
    
    public static void setUserId(int userId)
    {
    	_userId = userId;
    }
    
    public static int getUserId()
    {
    	return _userId;
    }
    
    public static void setDeviceId(String deviceId)
    {
    	_deviceId = deviceId;
    }
    
    public static void setDeviceIdFromNative()
    {
    	// After the native call, a null _deviceId is replaced by an empty string.
    	nativeSetDeviceId();
    	// デバイスIDが取れなかったら空文字にしておく
		if (_deviceId == null)
		{
	    	_deviceId = "";
		}
    }
    
    public static String getDeviceId_2()
    {
    	return _deviceId;
    }
    
	@Override
	public void onSignInSucceeded() {
		DLog.d(TAG, "onSignInSucceeded.");
		// Saving 1 makes the next onStart reconnect on its own; a failure saves 0.
		nativeSignSetSave(1);
	}

	@Override
	public void onSignInFailed() {
		DLog.d(TAG, "onSignInFailed.");
		nativeSignSetSave(0);
	}
	
	public static void setSceneId(int sceneId)
	{
		// Negative ids are ignored, so the last valid scene id stays in force.
		if(sceneId >= 0){
			_sceneId = sceneId;
		}
	}
	
	// ローカルプッシュ通知を設定
	public void reserveRecoveryNotificationIfNeeded() {
		DLog.d("reserveRecoveryNotificationIfNeeded");
		// Pending alarms are cancelled first, so only the times computed now can fire.
		cancelRecoveryNotification();
		if (nativeShouldNotifyOfSPRecovery()) {
			String message = LocalNotificationReceiver.SP_RECOVERY_MSG;
			// The native time is in seconds and cast down, so 125.9 gives 125.
			int sec = (int) nativeGetTimeUntilSPFullRecovery();
			int id = nativeGetRecoverSPId();
			
			DLog.d("SP rest %d sec", sec);
			
			reserveNotification(message, sec, id);
		}
		if (nativeShouldNotifyOfCPRecovery()) {
			String message = LocalNotificationReceiver.CP_RECOVERY_MSG;
			int sec = (int) nativeGetTimeUntilCPFullRecovery();
			int id = nativeGetRecoverCPId();
			
			DLog.d("CP rest %d sec", sec);
			
			reserveNotification(message, sec, id);
		}
	}
	
	public void reserveNotification(String message, int sec, int id) {
		// The alarm time is now plus sec; RTC_WAKEUP wakes the device at that moment.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, sec);
		
		Context context = getApplicationContext();
		PendingIntent sender = getPendingIntent(message, id);
		AlarmManager alarm = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		
		alarm.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
	}
	
	public void cancelRecoveryNotification() {
		DLog.d("cancelRecoveryNotification");
		AlarmManager am = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
		// The message is null here because a pending intent is matched by its request code and
		// target, not by extras, so cancelling still finds the alarm reserveNotification set.
		PendingIntent sender = getPendingIntent(null, nativeGetRecoverSPId());
		am.cancel(sender);
		sender = getPendingIntent(null, nativeGetRecoverCPId());
		am.cancel(sender);
	}
	
	private PendingIntent getPendingIntent(String message, int id) {
		Context context = getApplicationContext();
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		intent.putExtra(LocalNotificationReceiver.MESSAGE_KEY, message);
		intent.putExtra(LocalNotificationReceiver.ID_KEY, id);
		
		// The id is both the request code and an extra; FLAG_UPDATE_CURRENT swaps in the new
		// extras when a pending intent with that id already exists.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * One-shot receiver registered by onResume while the lock screen is up; on unlock it runs the
	 * deferred resume and unregisters itself.
	 */
	private class UnLockReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ロック解除の対策
			_customView.resetKeyDownPowerFlg();
			resumeTask();
			
			// 受信を終了
            unregisterReceiver(receiver);
            _isReceiverRegistered = false;
		}
	}
	
	/* cocos2dx native */
	/* 入力イベント後に音楽を自動進行させる */
	private static native void nativeAutoTap();

	/**
	 * Sent by resumeTask when no video resumes, and by hideVideoView when a video closes.
	 */
	private static native void nativeResumeCallback();
	
	private static native void nativeSuspendCallback();

	private static native void nativeInitializeOpenSL();
	
	private static native void nativeReleaseOpenSL();
	
	private static native int nativeGetMyPageMenuTableStatus();

	private static native void nativeWebViewSetDisable(boolean disable);
	
	private static native void nativeSetDeviceId();
	/**
	 * Stores the sign-in flag in the engine; 1 after success, 0 after failure or sign-out;
	 * nativeSignGetSave reads it back in onStart.
	 */
	private static native void nativeSignSetSave(int isSave);
	private static native int nativeSignGetSave();
	
	// スタミナとカリスマの回復周知処理
	private static native boolean	nativeShouldNotifyOfSPRecovery();
	private static native boolean	nativeShouldNotifyOfCPRecovery();
	/**
	 * Seconds until full recovery, cast to int by reserveRecoveryNotificationIfNeeded.
	 */
	private static native double	nativeGetTimeUntilSPFullRecovery();
	private static native double	nativeGetTimeUntilCPFullRecovery();
	/**
	 * These ids serve as both alarm request codes and notification ids, for scheduling and
	 * cancelling alike.
	 */
	private static native int		nativeGetRecoverSPId();
	private static native int		nativeGetRecoverCPId();
}
