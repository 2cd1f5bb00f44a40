package de.quavitec.fmg.mucapp.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives intents from Google Cloud Messaging and hands them over to the MucService.
 * The wakelock will route over from GcmBroadcastReceiver to the MucService.
 *
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {	
	@Override
    public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context, MucService.class);
		
        // give the intent the wakelock
        startWakefulService(context, (intent.setComponent(comp)));

		setResultCode(Activity.RESULT_OK);
	}

}
