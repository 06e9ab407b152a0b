/*
 * Handles Wearable messages on the "/watch_face_config/flip" path by decoding the payload as a
 * DataMap of boolean flags. Before acting, it makes sure a GoogleApiClient is connected, blocking
 * up to 30 seconds and dropping the message on failure. An unregister flag stops weather
 * downloads, BatteryService, the request-from-watch alarms and AfterBootCheck. Otherwise, a ping
 * flag records the ping, starts BatteryService and stops those alarms, and a weather flag may
 * start a weather download. The client lives in a field across messages and is disconnected in
 * onDestroy.
 */
package com.veldefen.flipclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MessagesListenerService extends WearableListenerService
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    public static final String KEY_ENABLE_WEATHER = "flip_is_weather_enabled";
    private static final String PATH_WITH_FEATURE = "/watch_face_config/flip";
    private static final String WEATHER_HOUR = "flip_weather_hour";
    private static final String KEY_PING = "ping_to_companion";
    private static final String KEY_UNREGISTER = "ping_to_companion_unregister";
    private static final String KEY_WEATHER = "ping_to_companion_weather";
    /**
     * Same value as Context.MODE_PRIVATE, passed to getSharedPreferences below.
     */
    public static final int MODE_PRIVATE = 0;

    /**
     * Built on the first matching message and reused for later ones.
     */
    private GoogleApiClient mGoogleApiClient ;

    private static final String TAG = "FlipListenerService";



    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        boolean runService = false;
        boolean runServiceWeather = false;
        // Messages on any other path are ignored entirely.
        if (messageEvent.getPath().equals(PATH_WITH_FEATURE)) {

            final byte[] rawData = messageEvent.getData();

            final DataMap configKeysToOverwrite = DataMap.fromByteArray(rawData);


            Log.d(TAG, "Received watch face config message: " + configKeysToOverwrite);

            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wearable.API)
                        .build();
            }
            if (!mGoogleApiClient.isConnected()) {
                // Blocks the calling thread for up to 30 seconds; if the connection fails, none of
                // the flags below are acted on.
                ConnectionResult connectionResult =
                        mGoogleApiClient.blockingConnect(30, TimeUnit.SECONDS);
                if (!connectionResult.isSuccess()) {
                    Log.e(TAG, "Failed to connect to GoogleApiClient.");
                    return;
                }
            }

            //Retrieve msg (?) if it wants to unregister
            boolean unregister = false;
            try {
                // A missing key reads as false; any exception is logged and leaves unregister
                // false, so the link branch runs.
                unregister = configKeysToOverwrite.getBoolean(KEY_UNREGISTER, false);
            } catch (Exception e) {
                Log.v(TAG, "KEY_UNREGISTER " + e.getMessage());
            }
            Log.v(TAG, "MSG Received pingToCompanion unregister = " + unregister);
            if (unregister){
                AlarmsHelper.stopWeatherDownloading(getApplicationContext());

                Intent i = new Intent(getApplicationContext(), BatteryService.class);
                getApplicationContext().stopService(i);
                //stop alarm
                AlarmsHelper.stopRequestFromWatchAlarms(getApplicationContext());


                if(Tools.isMyServiceRunning(AfterBootCheck.class, true, getApplicationContext())) {
                    Intent ia = new Intent(getApplicationContext(), AfterBootCheck.class);
                    getApplicationContext().stopService(ia);
                }

                Log.v(TAG, "sending stopService BatteryService");
            }
            else{
                //Retrieving msg (?) if it wants to link
                try {
                    // If this read throws, the weather read is skipped and both flags stay false.
                    runService = configKeysToOverwrite.getBoolean(KEY_PING, false);
                    runServiceWeather = configKeysToOverwrite.getBoolean(KEY_WEATHER, false);
                } catch (Exception e) {
                    Log.v(TAG, "runService " + e.getMessage());
                }
                Log.v(TAG, "MSG Received pingToCompanion runService = " + runService + " runServiceWeather = " + runServiceWeather);

                if(runService) {
                    // The ping is recorded before BatteryService is started.
                    Tools.savePingReceived(getApplicationContext(), true);
                    Intent i = new Intent(getApplicationContext(), BatteryService.class);
                    getApplicationContext().startService(i);
                    //stop alarm
                    AlarmsHelper.stopRequestFromWatchAlarms(getApplicationContext());
                }

                SharedPreferences p = getApplicationContext().getSharedPreferences("flip_settings", MODE_PRIVATE);
                boolean isWeatherOn = p.getBoolean(KEY_ENABLE_WEATHER, true);
                // -9 marks no stored hour; because it is negative there is no wrap, so hoursPassed
                // is the current hour plus 9, e.g. 9 at midnight, which downloads whenever the
                // interval is below 9.
                int hourOfDay = p.getInt(WEATHER_HOUR, -9);
                int alarmInterval = p.getInt("flip_interval_wea_key", Tools.DEF_INTERVAL_INT);

                // Downloads only when more hours than the interval have passed since the stored
                // hour, counted across midnight. Example: stored 22, now 1 gives 3 > 2, so it
                // downloads; stored 23, now 0 gives 1, so it does not.
                int hoursPassed = getHourOfDay() - hourOfDay;
                if (hoursPassed < 0 && hourOfDay >= 0) {
                    hoursPassed += 24;
                }
                // All three conditions must hold; the weather flag alone does nothing when weather
                // is disabled in "flip_settings".
                if (runServiceWeather && isWeatherOn && hoursPassed > alarmInterval) {
                    AlarmsHelper.startWeatherDownloading(getApplicationContext());
                }
            }

            //AFTER BOOT CHECK IF RUNNING KILL IT
            if(Tools.isMyServiceRunning(AfterBootCheck.class, true, getApplicationContext())){
                // Runs after either branch; in the unregister branch this repeats the earlier
                // stop, and any exception from stopService is ignored.
                try{
                    Intent i = new Intent(getApplicationContext(), AfterBootCheck.class);
                    getApplicationContext().stopService(i);
                    Log.e(TAG,    "DISABLED AfterBootCheck (from listener)");
                } catch (Exception e){}
            }

        }

    }

    @Override
    public void onDestroy() {
        // The client connected for a message is released with the service.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    /**
     * These callbacks only log; this service checks the connection directly through isConnected
     * and the result of blockingConnect.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }

    }

    @Override
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + result);
        }
    }

    /**
     * Hour 0 to 23 in the device's default time zone.
     */
    private int getHourOfDay(){
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.HOUR_OF_DAY);
    }
}
