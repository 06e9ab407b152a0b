/*
 * Sticky service that keeps one BatteryInfo receiver registered for battery-change broadcasts
 * while it runs, and holds the alarm constants AlarmsHelper uses. Registration state is static, so
 * repeated starts do not register twice and onDestroy unregisters only what was registered.
 */
package com.veldefen.flipclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class BatteryService extends Service {

    /**
     * 60 * 60 * 1000 = 3,600,000 ms; AlarmsHelper multiplies the stored hour count by it.
     */
    public static final long DEF_INTERVAL_FOR_ALARMS = 60 * 60 * 1000; //1h default
    /**
     * With FLAG_CANCEL_CURRENT, each getService call cancels an existing matching PendingIntent
     * and returns a new one.
     */
    public static final int FLAG_FOR_APINTENT = PendingIntent.FLAG_CANCEL_CURRENT;
    /**
     * Base request code 668; AlarmsHelper offsets it by -7 to -3 and +1, giving codes 661 to 665
     * and 669.
     */
    public static final int ID_FOR_START_ALARM = 666 + 2;
    private static Intent aiStartIntent;
    private static PendingIntent piStartIntent;

    private static AlarmManager alarm;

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
        Log.v("STM", "MSG R BatteryService - isRegistered = " + isRegistered);
        if (!isRegistered){
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            if (receiver == null) receiver = new BatteryInfo();
            registerReceiver(receiver, ifilter);
            Log.v("STM", "MSG R - Found sent REGISTERED");
            isRegistered = true;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("STM", "MSG R - onDestroy isRegistered = " + isRegistered);
        if (isRegistered) {
            unregisterReceiver(receiver);
            isRegistered = false;
        }
    }


}
