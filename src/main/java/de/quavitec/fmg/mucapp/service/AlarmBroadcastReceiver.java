/*
 * Receives broadcasts and retargets the same intent, with its action and extras kept, at
 * MucService. It then starts the service under a wake lock that is held until
 * completeWakefulIntent is called for that intent.
 */
package de.quavitec.fmg.mucapp.service;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class AlarmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context, MucService.class);

        // give the intent the wakelock
        startWakefulService(context, (intent.setComponent(comp)));

        setResultCode(Activity.RESULT_OK);
    }
}
