/*
 * On boot completion, flags a battery resend, schedules the four RequestAnswer alarms, starts
 * AfterBootCheck and schedules AfterBootCheckStop to stop it 3 minutes later. The preferences are
 * committed before any service starts, so BatteryInfo reads the new values.
 */
package com.veldefen.flipclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    public static final String KEY_ENABLE_WEATHER = "flip_is_weather_enabled";
    public static final int MODE_PRIVATE = 0;



    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.v("FlipClock", "OnBoot Received: ACTION_BOOT_COMPLETED");


            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("flip_settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // f_isab forces BatteryInfo to send on its next reading; -2 differs from every
            // percentage, so the second check in checkBattery also passes.
            editor.putBoolean("f_isab", true);
            editor.putInt("Bat_Lev_Min", -2);
            editor.commit();

            AlarmsHelper.startRequestFromWatchAlarms(context.getApplicationContext());

            Intent bindIntent = new Intent(context.getApplicationContext(), AfterBootCheck.class);
            context.getApplicationContext().startService(bindIntent);

            AlarmsHelper.startAfterBootCheckStopQuick(context.getApplicationContext());
        }
    }


}
