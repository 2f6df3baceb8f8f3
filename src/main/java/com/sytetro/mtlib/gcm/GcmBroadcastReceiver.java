/*
 * Receives a GCM broadcast and hands its intent on to GcmIntentService through
 * startWakefulService, which keeps the device awake until that service releases the wake lock.
 */
package com.sytetro.mtlib.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * GCMメッセージの受信. GcmIntentService に処理を渡し、終わるまで端末を起こしておく.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Naming this package and the service class turns the received intent into an explicit
        // intent for the service.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        // Reports the broadcast as handled to its sender.
        setResultCode(Activity.RESULT_OK);
    }
}
