package com.sytetro.mtlib.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sytetro.mtlib.MainActivity;
import com.sytetro.mtlib.PreferenceController;
import com.sytetro.mtlib.debug.DLog;

import jp.ne.cybenex.t7s.R;

/**
 * GCMサービス制御用クラス.
 *
 */
public class GcmIntentService extends IntentService {

    public static final String ACTION_RECEIVE_DIALOG = ".RECEIVE_DIALOG";
    public static final String ACTION_RECEIVE_PUSH = ".RECEIVE_PUSH";

    /**
     * Constructor.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * Method that receive GCM.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                DLog.d("Send error: " + extras.toString());
                String msg = "Send error: " + extras.toString();
                sendNotification(msg);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                DLog.d("Deleted messages on server: " + extras.toString());
                String msg = "Deleted messages on server: " + extras.toString();
                sendNotification(msg);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                DLog.d( "Received: " + extras.toString());
                String msg = intent.getStringExtra("message");
                sendNotification(msg);
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * メッセージを通知エリアへ送信します。
     *
     * @param msg body of message.
     */
    private void sendNotification(String msg) {
    	if ( msg != null ) {
    		Context context = MainActivity.getAppContext();
    		// 1.通知エリアへ送信
    		sendToNotificationArea(context, msg);
    		// 2.アプリ内通知へ送信
    		sendToApplicationNotification(context, msg);
    	}
    }
    
    /**
     * 通知エリアへメッセージを送信
     * 
     * @param context
     * @param message
     */
    private void sendToNotificationArea(Context context, String message) {
    	String appName = getString(R.string.app_name);
        Intent sendIntent = new Intent(this, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, sendIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setTicker(message)
                        .setContentTitle(appName)
                        .setContentText(message)
                        .setWhen(System.currentTimeMillis())
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setAutoCancel(true);

        // Set the intent that will fire when the user taps the notification
        mBuilder.setContentIntent(contentIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // SharedPreferenceから通知IDを取得する
        int id = PreferenceController.getInt(this, GcmController.NOTIFICATION_PREFERENCE_KEY, 0);

        notificationManager.notify(id, mBuilder.build());

        // 3通知まで上書きする
        PreferenceController.commitInt(this, GcmController.NOTIFICATION_PREFERENCE_KEY, (id + 1) % GcmController.NOTIFICATION_MAX);
    }

    /**
     * アプリケーションへメッセージを送信
     * 
     * @param context
     * @param message
     */
    private void sendToApplicationNotification(Context context, String message) {
        GcmController.didReceiveRemoteNotification(message); // プッシュで通知メッセージがきたことを知らせる
    }
}
