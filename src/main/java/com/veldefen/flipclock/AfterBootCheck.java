/*
 * Keeps a battery-change receiver registered while this sticky service runs, and when the service
 * is destroyed starts the RequestAnswer service unless Tools reports a ping was received. The
 * receiver and its registration flag are static, so repeated start commands register it once and a
 * later instance reuses the same BatteryInfo object.
 */
package com.veldefen.flipclock;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class AfterBootCheck extends Service {

    private static BroadcastReceiver receiver;
    private static boolean isRegistered = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start commands can arrive many times; the static flag keeps the same receiver from being
        // registered twice.
        if (!isRegistered){
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            if (receiver == null) receiver = new BatteryInfo();
            registerReceiver(receiver, ifilter);
            Log.v("FlipClock", "AfterBootCheck - ONE TIME BAT - REGISTERED");
            isRegistered = true;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("FlipClock", "AfterBootCheck - ONE TIME BAT - UNREGISTERED");

        boolean pingReceived = Tools.isPingReceived(this.getApplicationContext());

        if(!pingReceived) {
            Intent bindIntent = new Intent(this.getApplicationContext(), RequestAnswer.class);
            getApplicationContext().startService(bindIntent);
        }


        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // flag guards the call.
        if (isRegistered) {
            unregisterReceiver(receiver);
            isRegistered = false;
        }
    }
}
