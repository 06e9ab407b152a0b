/*
 * For every broadcast it receives, flags a battery resend, records no ping, schedules the four
 * RequestAnswer alarms and starts AfterBootCheck; only the delay of the AfterBootCheckStop alarm
 * depends on the action.
 */
package com.veldefen.flipclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class ChangesReceiver extends BroadcastReceiver {



    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("flip_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("f_isab", true);
        editor.commit();

        Tools.savePingReceived(context.getApplicationContext(), false);

        // intern() returns the canonical string and literals are interned, so != is false exactly
        // when the action equals this literal; other actions get the 12-hour stop, this one the
        // 3-minute stop.
        if(intent.getAction().intern()!="android.intent.action.AIRPLANE_MODE") {


            Log.v("FlipClock", "2) ChangesReceiver Received: " + intent.getAction());
            AlarmsHelper.startRequestFromWatchAlarms(context.getApplicationContext());

            Intent bindIntent = new Intent(context.getApplicationContext(), AfterBootCheck.class);
            context.getApplicationContext().startService(bindIntent);


            AlarmsHelper.startAfterBootCheckStopLong(context.getApplicationContext());
        }else{
            Log.v("FlipClock", "1) ChangesReceiver Received: " + intent.getAction());
            AlarmsHelper.startRequestFromWatchAlarms(context.getApplicationContext());

            Intent bindIntent = new Intent(context.getApplicationContext(), AfterBootCheck.class);
            context.getApplicationContext().startService(bindIntent);

            AlarmsHelper.startAfterBootCheckStopQuick(context.getApplicationContext());
        }

    }
}
