/*
 * Stops the AfterBootCheck service if it is running, then stops itself 1250 ms later. AlarmsHelper
 * schedules this service to start 180 seconds or 12 hours after BootReceiver or ChangesReceiver
 * fires.
 */
package com.veldefen.flipclock;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class AfterBootCheckStop extends Service {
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
        if (Tools.isMyServiceRunning(AfterBootCheck.class, true, getApplicationContext())) {
            Intent bindIntent = new Intent(this.getApplicationContext(), AfterBootCheck.class);
            getApplicationContext().stopService(bindIntent);
            Log.v("FlipClock", "Stopping AfterBootCheck service");
        }

        final Runnable r = new Runnable() {
            public void run() {
                stopSelf();
            }
        };
        new Handler().postDelayed(r, 1250);

        // START_NOT_STICKY means the system does not recreate this service if its process is
        // killed before stopSelf runs.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v("FlipClock", "AfterBootCheckStop - destroyed");
    }
}
