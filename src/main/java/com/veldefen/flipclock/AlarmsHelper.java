/*
 * Schedules and cancels AlarmManager alarms that start three services: a repeating
 * WeatherServiceStart download, four one-shot RequestAnswer starts and a one-shot
 * AfterBootCheckStop. Each alarm's Intent and PendingIntent are cached in static fields, built on
 * first use by whichever start or stop method runs first, with a distinct request code offset from
 * BatteryService.ID_FOR_START_ALARM. Every start method cancels before setting, so calling it
 * again replaces the pending alarm instead of adding one. The AlarmManager and application context
 * are cached statically as well and shared by all methods.
 */
package com.veldefen.flipclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

public class AlarmsHelper {
    private static final String TAG = "flipWatchFaceService";

    /**
     * Shared by every method; the two request-alarm methods fill it from the passed context, while
     * the others use the cached application context.
     */
    private static AlarmManager alarm;

    //WEATHER DOWNLOADING
    private static Context aContext;

    //WEATHER DOWNLOADING ALARMS
    private static Intent aiStartWeather;
    /**
     * Request code ID_FOR_START_ALARM + 1, used identically by the start and stop methods.
     */
    private static PendingIntent piStartWeather;


    //REQUEST FROM WATCH ALARMS
    private static Intent aiStartRequest1;
    private static Intent aiStartRequest2;
    private static Intent aiStartRequest3;
    private static Intent aiStartRequest4;
    /**
     * Request codes ID_FOR_START_ALARM - 7 through - 4, one each, so the four PendingIntents for
     * the same RequestAnswer intent stay separate and FLAG_CANCEL_CURRENT does not make one
     * replace another.
     */
    private static PendingIntent piStartRequest1;
    private static PendingIntent piStartRequest2;
    private static PendingIntent piStartRequest3;
    private static PendingIntent piStartRequest4;

    //STOPPING SERVICE ALARMS
    private static Intent aiAfterCheckStop;
    /**
     * Request code ID_FOR_START_ALARM - 3; the quick and long schedules share this single
     * PendingIntent, so setting either one replaces the other.
     */
    private static PendingIntent piAfterCheckStop;



    /**
     * Builds the same PendingIntent as startWeatherDownloading when none is cached in this
     * process, then cancels the repeating alarm; the immediate service start made by
     * startWeatherDownloading is not undone.
     */
    public static void stopWeatherDownloading(Context context) {
        if (aContext == null) {
            aContext = context.getApplicationContext();
        }

        if (aiStartWeather == null) {
            aiStartWeather = new Intent(aContext, WeatherServiceStart.class);
        }

        if (alarm == null) {
            alarm = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        }

        if (piStartWeather == null) {
            piStartWeather = PendingIntent.getService(aContext, BatteryService.ID_FOR_START_ALARM + 1, aiStartWeather, BatteryService.FLAG_FOR_APINTENT);
        }

        alarm.cancel(piStartWeather);

    }

    public static void startWeatherDownloading(Context context) {
        if (aContext == null) {
            aContext = context.getApplicationContext();
        }

        if (aiStartWeather == null) {
            aiStartWeather = new Intent(aContext, WeatherServiceStart.class);
        }

        if (alarm == null) {
            alarm = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        }

        if (piStartWeather == null) {
            piStartWeather = PendingIntent.getService(aContext, BatteryService.ID_FOR_START_ALARM + 1, aiStartWeather, BatteryService.FLAG_FOR_APINTENT);
        }

        // interval preference is stored in hours
        long interval =  aContext.getSharedPreferences("flip_settings", Context.MODE_PRIVATE).getInt("flip_interval_wea_key", Tools.DEF_INTERVAL_INT) * BatteryService.DEF_INTERVAL_FOR_ALARMS;
        // Cancelling first drops the earlier repeating schedule, so a changed interval takes
        // effect on this call.
        alarm.cancel(piStartWeather);
        // First trigger is one interval from now, e.g. 2 h * 3,600,000 ms = 7,200,000 ms; an
        // immediate run comes from the startService below.
        alarm.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval, interval, piStartWeather);
        Log.v(TAG, "WEA weather download started each " + interval + "ms");

        Intent bindIntent = new Intent(aContext, WeatherServiceStart.class);
        aContext.startService(bindIntent);

    }

    /**
     * Schedules four one-shot RequestAnswer starts at 30,000, 90,000, 240,000 and 1,200,000 ms (20
     * minutes) from now on the elapsed-realtime clock, which counts time asleep and wakes the
     * device. Each is cancelled before being set, so calling this again restarts all four timers
     * from the current time.
     */
    public static void startRequestFromWatchAlarms(Context context) {
        Log.v("FlipClock", "startRequestFromWatchAlarms");

        // BootReceiver and ChangesReceiver pass the application context here.
        if(alarm == null) {
            alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        if(aiStartRequest1 == null) {
            aiStartRequest1 = new Intent(context, RequestAnswer.class);
        }

        if(piStartRequest1 == null) {
            piStartRequest1 = PendingIntent.getService(context, BatteryService.ID_FOR_START_ALARM - 7, aiStartRequest1, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piStartRequest1);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 30*1000, piStartRequest1);





        if(aiStartRequest2 == null) {
            aiStartRequest2 = new Intent(context, RequestAnswer.class);
        }

        if(piStartRequest2 == null) {
            piStartRequest2 = PendingIntent.getService(context, BatteryService.ID_FOR_START_ALARM - 6, aiStartRequest2, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piStartRequest2);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 90*1000, piStartRequest2);



        if(aiStartRequest3 == null) {
            aiStartRequest3 = new Intent(context, RequestAnswer.class);
        }

        if(piStartRequest3 == null) {
            piStartRequest3 = PendingIntent.getService(context, BatteryService.ID_FOR_START_ALARM - 5, aiStartRequest3, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piStartRequest3);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 240*1000, piStartRequest3);




        if(aiStartRequest4 == null) {
            aiStartRequest4 = new Intent(context, RequestAnswer.class);
        }

        if(piStartRequest4 == null) {
            piStartRequest4 = PendingIntent.getService(context, BatteryService.ID_FOR_START_ALARM - 4, aiStartRequest4, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piStartRequest4);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1200*1000, piStartRequest4);





    }

    /**
     * Rebuilds any missing PendingIntent exactly as startRequestFromWatchAlarms does (same class,
     * request code and flag) and cancels all four; the cached Intent and PendingIntent fields are
     * left in place.
     */
    public static void stopRequestFromWatchAlarms(Context context) {

        if(alarm == null) {
            alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        if(aiStartRequest1 == null) {
            aiStartRequest1 = new Intent(context, RequestAnswer.class);
        }

        if(piStartRequest1 == null) {
            piStartRequest1 = PendingIntent.getService(context, BatteryService.ID_FOR_START_ALARM - 7, aiStartRequest1, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piStartRequest1);



        if(aiStartRequest2 == null) {
            aiStartRequest2 = new Intent(context, RequestAnswer.class);
        }

        if(piStartRequest2 == null) {
            piStartRequest2 = PendingIntent.getService(context, BatteryService.ID_FOR_START_ALARM - 6, aiStartRequest2, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piStartRequest2);



        if(aiStartRequest3 == null) {
            aiStartRequest3 = new Intent(context, RequestAnswer.class);
        }

        if(piStartRequest3 == null) {
            piStartRequest3 = PendingIntent.getService(context, BatteryService.ID_FOR_START_ALARM - 5, aiStartRequest3, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piStartRequest3);




        if(aiStartRequest4 == null) {
            aiStartRequest4 = new Intent(context, RequestAnswer.class);
        }

        if(piStartRequest4 == null) {
            piStartRequest4 = PendingIntent.getService(context, BatteryService.ID_FOR_START_ALARM - 4, aiStartRequest4, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piStartRequest4);



    }

    /**
     * Sets one AfterBootCheckStop start 180 * 1000 = 180,000 ms (3 minutes) from now; cancelling
     * the shared PendingIntent first replaces any pending long schedule.
     */
    public static void startAfterBootCheckStopQuick(Context context) {

        if(aContext == null) {
            aContext = context.getApplicationContext();
        }

        if(aiAfterCheckStop == null) {
            aiAfterCheckStop = new Intent(aContext, AfterBootCheckStop.class);
        }

        if(alarm == null) {
            alarm = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        }

        if(piAfterCheckStop == null) {
            piAfterCheckStop = PendingIntent.getService(aContext, BatteryService.ID_FOR_START_ALARM - 3, aiAfterCheckStop, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piAfterCheckStop);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180*1000, piAfterCheckStop);



    }

    /**
     * Sets one AfterBootCheckStop start 43200 * 1000 = 43,200,000 ms (12 hours) from now; that int
     * product is below Integer.MAX_VALUE (2,147,483,647), so it does not overflow before being
     * added to the long clock value. It replaces any pending quick schedule.
     */
    public static void startAfterBootCheckStopLong(Context context) {

        if(aContext == null) {
            aContext = context.getApplicationContext();
        }

        if(aiAfterCheckStop == null) {
            aiAfterCheckStop = new Intent(aContext, AfterBootCheckStop.class);
        }

        if(alarm == null) {
            alarm = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        }

        if(piAfterCheckStop == null) {
            piAfterCheckStop = PendingIntent.getService(aContext, BatteryService.ID_FOR_START_ALARM - 3, aiAfterCheckStop, BatteryService.FLAG_FOR_APINTENT);

        }

        alarm.cancel(piAfterCheckStop);
        alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 43200*1000, piAfterCheckStop);



    }


    /**
     * Cancels the single shared AfterBootCheckStop alarm, so a long schedule is cancelled too; an
     * exception from cancel is logged and swallowed.
     */
    public static void stopAfterBootCheckStopQuick(Context context) {

        if(aContext == null) {
            aContext = context.getApplicationContext();
        }

        if(aiAfterCheckStop == null) {
            aiAfterCheckStop = new Intent(aContext, AfterBootCheckStop.class);
        }

        if(alarm == null) {
            alarm = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        }

        if(piAfterCheckStop == null) {
            piAfterCheckStop = PendingIntent.getService(aContext, BatteryService.ID_FOR_START_ALARM - 3, aiAfterCheckStop, BatteryService.FLAG_FOR_APINTENT);

        }
        try {
            alarm.cancel(piAfterCheckStop);
        } catch (Exception e) {
            Log.e("FlipClock", "alarm Q not existing");
        }


    }

    /**
     * Same effect as stopAfterBootCheckStopQuick: both cancel the one shared alarm, whichever
     * delay set it.
     */
    public static void stopAfterBootCheckStopLong(Context context) {

        if(aContext == null) {
            aContext = context.getApplicationContext();
        }

        if(aiAfterCheckStop == null) {
            aiAfterCheckStop = new Intent(aContext, AfterBootCheckStop.class);
        }

        if(alarm == null) {
            alarm = (AlarmManager) aContext.getSystemService(Context.ALARM_SERVICE);
        }

        if(piAfterCheckStop == null) {
            // Same code as the quick and long starts, so this cancel finds their alarm.
            piAfterCheckStop = PendingIntent.getService(aContext, BatteryService.ID_FOR_START_ALARM - 3, aiAfterCheckStop, BatteryService.FLAG_FOR_APINTENT);

        }
        try {
            alarm.cancel(piAfterCheckStop);
        } catch (Exception e) {
            Log.e("FlipClock", "alarm L not existing");
        }


    }



}
