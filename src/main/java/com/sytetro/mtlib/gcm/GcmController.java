/*
 * Registers the device with Google Cloud Messaging and passes the resulting token and incoming
 * push messages across JNI to native code. init must run first: it records the activity, resets
 * the stored notification counter, clears the notification area and obtains the messaging
 * instance, once per process since nothing here resets _isInit. registerInBackground fetches a
 * registration id off the UI thread, keeps it in _deviceToken, saves it with the app version code
 * in preferences, then reports the token to native code on the UI thread.
 * getRegistrationIdFromPreference returns that saved id only while the app version still matches.
 */
package com.sytetro.mtlib.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sytetro.mtlib.MainActivity;
import com.sytetro.mtlib.PreferenceController;
import com.sytetro.mtlib.debug.DLog;

import java.io.IOException;

public class GcmController {


    /**
     * Modulus for notification ids in GcmIntentService: ids cycle 0, 1, 2, 0, so the fourth
     * notification posted replaces the first.
     */
    public static final int NOTIFICATION_MAX = 3;

    /**
     * Preference key holding the id for the next notification; init resets it to 0.
     */
    public static final String NOTIFICATION_PREFERENCE_KEY = "notification";

    /**
     * GCMのSenderID
     */
    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * 有効なRegistrationIDの保存名
     */
    private static final String PROPERTY_REG_ID = "registration_id";

    /**
     * 保存されているアプリケーションのバージョン
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";

    /**
     * Whether initialized.
     */
    private static boolean _isInit = false;

    /**
     * Instance of GoogleCloudMessaging.
     */
    private static GoogleCloudMessaging _gcm = null;
    
    private static Activity _activity;
    
    private static String _deviceToken;
    
    private static boolean _isRegist;
    
    /**
     * Register GCM asynchronously.
     */
    private static AsyncTask<Void, Void, Void> _registerTask;
    
    /**
     * 初期化します。
     */
    public static void init(Activity activity) {
    	// Later calls are ignored, so the activity and messaging instance from the first call stay
    	// in use.
    	if ( !_isInit ) {
    		_deviceToken = "";
    		_isRegist = false;
    		_activity = activity;
    		// 通知バー通知のカウンターを初期化
    		PreferenceController.commitInt(activity, NOTIFICATION_PREFERENCE_KEY, 0);
    		// 通知エリアのクリア
    		notifyClearAll(activity);
    		
    		_gcm = GoogleCloudMessaging.getInstance(MainActivity.getAppContext());
    		_isInit = true;
    	}
    }
    
    public static void initializeForNative() {
    	
    	
    }

    public static String getDeviceToken() {
    	return _deviceToken;
    }

	public static void setDeviceToken(String deviceToken) {
		_deviceToken = deviceToken;
	}

    /**
     * プッシュ通知エリアのクリア
     */
    @SuppressWarnings("deprecation")
    private static void notifyClearAll(Context context) {
    	// 通知をすべて削除
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
    
    public static void didRegisterForRemoteNotificationsWithDeviceToken(String deviceToken) {
    	nativeDidRegisterForRemoteNotificationsWithDeviceToken(deviceToken);
    	
    }
    
    /**
     * ネイティブ側にプッシュ通知が来たことを知らせる
     */
    public static void didReceiveRemoteNotification(String message) {
    	DLog.d("didReceiveRemoteNotification: " + message);
    	// Null messages, and messages arriving before init, are logged but not forwarded to native
    	// code.
    	if ( message != null ) {
    		// 初期化されている場合に発火
    		if ( _isInit ) {
    			DLog.d("call nativeDidReceiveRemoteNotification: " + message);
    			nativeDidReceiveRemoteNotification(message);
    		}
    	}
    }

    /**
     * Check that RegistrationID is saved and valid (app version is not changed).
     * Get RegisterID from preference.
     *
     * @return RegisterID.
     */
    public static String getRegistrationIdFromPreference() {
    	Context context = MainActivity.getAppContext();
        String registrationId = PreferenceController.getString(context,PROPERTY_REG_ID, "");
        // 登録IDを取得できない場合
        if (registrationId.isEmpty()) {
            DLog.d("Registration not found.");
            return "";
        }

        // アプリバージョンが変更された場合
        int registeredVersion = PreferenceController.getInt(context, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            DLog.d("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Get current application version.
     *
     * @param context Current context.
     * @return Application version.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // NameNotFoundException is rethrown unchecked, so callers such as storeRegistrationId
            // and getRegistrationIdFromPreference need not declare it.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Store RegistrationId and application version.
     *
     * @param context Current context.
     * @param regId   RegisterID.
     */
    private static void storeRegistrationId(Context context, String regId) {
        int appVersion = getAppVersion(context);
        DLog.d("Saving regId on app version " + appVersion);
        PreferenceController.commitString(context, PROPERTY_REG_ID, regId);
        // Saving the version code with the id lets getRegistrationIdFromPreference discard the id
        // after an app update.
        PreferenceController.commitInt(context, PROPERTY_APP_VERSION, appVersion);
    }

    /**
     * Register GCM asynchronously.
     */
    public static void registerInBackground() {
        // 別スレッドで登録処理
        _registerTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Covers registration started before init has set _gcm.
                if (_gcm == null) {
                	Context context = MainActivity.getAppContext();
                	_gcm = GoogleCloudMessaging.getInstance(context);
                }
                try {
                    String regId = _gcm.register(SENDER_ID);
                    // Written on the background thread and read in onPostExecute, which runs after
                    // doInBackground has finished.
                    _deviceToken = regId;
                    DLog.d("Device registered, registration ID=" + regId);
                    storeRegistrationId(MainActivity.getAppContext(), regId);
                } catch (IOException e) {
                    // If there is an error, don't just keep trying to register.
                    DLog.d("Error:" + e.getMessage());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs even when registration failed; native code then gets whatever _deviceToken
                // held before, the empty string after init.
                didRegisterForRemoteNotificationsWithDeviceToken(_deviceToken);
            }
        }; 
        _registerTask.execute(null, null, null);
    }

    /**
     * Close GCM.
     */
    public static void release() {
    	// Cancelling with true may interrupt a registration in progress, and a cancelled AsyncTask
    	// calls onCancelled instead of onPostExecute.
    	if ( _registerTask != null ) {
    		_registerTask.cancel(true);
    	}
        if (_gcm != null) {
            _gcm.close();
        }
    }

    // PUSH経由でデータを受信する
    static native void nativeDidReceiveRemoteNotification(final String message);

    // デバイストークン取得
    static native void nativeDidRegisterForRemoteNotificationsWithDeviceToken(final String deviceToken);
}
