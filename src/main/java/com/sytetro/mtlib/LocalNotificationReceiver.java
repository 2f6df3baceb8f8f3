/*
 * Turns a broadcast into a status-bar notification whose text comes from the MESSAGE extra and
 * whose title is the app name. Tapping it opens MainActivity with a fixed action and dismisses the
 * notification, and the message is then also passed to GcmController.
 */
package com.sytetro.mtlib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.sytetro.mtlib.gcm.GcmController;

import jp.ne.cybenex.t7s.R;

public class LocalNotificationReceiver extends BroadcastReceiver {
	private static final String ACTION_NAME = "jp.ne.cybenex.7th.intent.action";
	
	public static final String MESSAGE_KEY = "MESSAGE";
	public static final String ID_KEY = "ID";
	
	// カリスマ,スタミナの全回復通知メッセージ
	public static final String CP_RECOVERY_MSG = "カリスマが全回復しました！";
	public static final String SP_RECOVERY_MSG = "スタミナが全回復しました！";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = intent.getStringExtra(MESSAGE_KEY);
		String title = context.getString(R.string.app_name);
		// The ID extra defaults to 0, and a later notification with the same id replaces the one
		// shown.
		int nId = intent.getIntExtra(ID_KEY, 0);
		
		Intent startIntent = new Intent(context, MainActivity.class);
		startIntent.setAction(ACTION_NAME);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
		// PendingIntent.
		PendingIntent appIntent = PendingIntent.getActivity(context, 0, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
	    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	    	.setSmallIcon(R.drawable.ic_stat_notification)
	    	.setTicker(msg)
	    	.setContentTitle(title)
	    	.setContentText(msg)
	    	.setWhen(System.currentTimeMillis())
	    	.setDefaults(Notification.DEFAULT_VIBRATE|Notification.DEFAULT_LIGHTS)
	    	.setAutoCancel(true)
	    	.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
	    
	    builder.setContentIntent(appIntent);
	    
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Vibration and lights are the only defaults requested, so no default sound plays.
		mNotificationManager.notify(nId, builder.build());
		
	    // GCM 側にも通知の受信を伝える
	    GcmController.didReceiveRemoteNotification(msg);
	}
}
