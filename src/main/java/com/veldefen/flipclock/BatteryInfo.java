/*
 * Receives battery broadcasts, turns the raw level into a percentage and, when it has changed or a
 * resend is flagged, opens a Wearable API connection and sends status and level as a DataMap
 * message. Control runs onReceive, checkBattery, connectToWear, onConnected, sendDataToWatch, the
 * connected-nodes callback and finally disconnectFromWear. The "flip_settings" preferences carry
 * state shared with other classes: "f_isab" forces a resend and is cleared here, and "Bat_Lev_Min"
 * holds the last level a send was made for, with 0 making other broadcasts read the battery. A
 * send through the node list also stops AfterBootCheck if it is running.
 */
package com.veldefen.flipclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class BatteryInfo extends BroadcastReceiver implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String PATH_WITH_FEATURE = "/watch_face_config/flip";
    private static final String STATUS = "flip_key_status";
    private static final String LEVEL = "flip_key_level";
    private static final String TAG = "FlipWatchFaceService";

    private Context mContext;



    /**
     * Values put in the message: mStatus is the BatteryManager status, mLevel the percentage.
     */
    private int mStatus;
    private int mLevel;
    /**
     * mPreviousLevel holds the raw level extra from the last checkBattery call on this instance,
     * not the scaled mLevel; mPreviousLevelPrefs is the Bat_Lev_Min value last read.
     */
    private int mPreviousLevel;
    private int mPreviousLevelPrefs;

    private int status;
    private int level;
    private int scale;

    private GoogleApiClient mGoogleApiClient;

    private String mPeerId;

    /**
     * Set during checkBattery and read later by the asynchronous node callback; disconnectFromWear
     * nulls both 650 ms after a send.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;


    @Override

    public void onReceive(Context context, Intent intent) {
        // Kept for the node callback, which needs a context to stop AfterBootCheck.
        mContext = context;
        try {


            if(intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                checkBattery(context, intent);
            } else {
                // For any other action the battery is read only while Bat_Lev_Min is 0.
                prefs = context.getSharedPreferences("flip_settings", Context.MODE_PRIVATE);

                mPreviousLevelPrefs = prefs.getInt("Bat_Lev_Min", 0);

                if(mPreviousLevelPrefs == 0){
                    // Such an intent has no battery extras; the sticky battery broadcast has them.
                    Intent battery = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                    if (battery != null) {
                        checkBattery(context, battery);
                    }
                }
            }





        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads level, status and scale extras, normalises the level, and connects to the watch when
     * the level differs from the last reading and the last sent value, when f_isab requests a
     * resend, or when Bat_Lev_Min is 0.
     */
    private void checkBattery(Context context, Intent intent) {
        try {
            level = intent.getIntExtra("level", 0);
        } catch (Throwable Err) {
            Err.printStackTrace();
        }
        try {
            status = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
        } catch (Throwable Err) {
            Err.printStackTrace();
        }
        try {
            scale = intent.getIntExtra("scale", 100);
        } catch (Throwable Err) {
            scale = 100;
            Err.printStackTrace();
        }

        mStatus = status;

        // Levels up to 100 are taken as percentages already; larger ones are scaled with rounding,
        // e.g. level 150 on scale 200 gives 150 * 100 / 200 + 0.5 = 75.5, cast to 75.
        if(level<=100){
            mLevel = level;
        }else{
            mLevel = (int) (level * 100.0f / scale + 0.5f);
        }

        prefs = context.getSharedPreferences("flip_settings", Context.MODE_PRIVATE);
        boolean isAfterBoot = prefs.getBoolean("f_isab", false);

        // A new instance starts with both previous fields at 0, so its first reading passes this
        // gate.
        if ((mLevel != mPreviousLevel) || (isAfterBoot == true) || (mPreviousLevelPrefs == 0)) {

            mPreviousLevelPrefs = prefs.getInt("Bat_Lev_Min", 0);

            Log.v(TAG, "BatteryInfo onReceive prev = " + mPreviousLevel + " curr = " + mLevel + " prevPrefs = " + mPreviousLevelPrefs);

            // The flags are cleared with a synchronous commit before connecting, so a later
            // broadcast does not resend because of them.
            editor = prefs.edit();
            editor.putBoolean("f_isab", false);
            editor.putBoolean("f_change", false);
            editor.commit();
            // Compares against the stored sent level, so a reading that returns to it does not
            // reconnect: sent 80, undelivered 79, now 80 passes the first gate but fails here
            // unless f_isab was set.
            if ((mLevel != mPreviousLevelPrefs) || (isAfterBoot == true) || mPreviousLevelPrefs == 0) {
                // With no peer id, sendDataToWatch looks up connected nodes instead of sending
                // directly.
                mPeerId = null;
                connectToWear(context);
            }


        }

        mPreviousLevel = level;
    }

    /**
     * Builds a DataMap with the status and level keys and sends its bytes on PATH_WITH_FEATURE,
     * directly to mPeerId when set, otherwise to each connected node from an asynchronous
     * callback.
     */
    private void sendDataToWatch() {
        if (mGoogleApiClient != null) {
            DataMap config = new DataMap();
            config.putInt(STATUS, mStatus);
            config.putInt(LEVEL, mLevel);
            byte[] rawData = config.toByteArray();

            if (mPeerId != null) {
                Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, PATH_WITH_FEATURE, rawData);
                disconnectFromWear();
            } else {
                Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                        new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                            @Override
                            public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                                List<Node> nodes = getConnectedNodesResult.getNodes();
                                boolean isSent = false;
                                // Send a message to each of the connected nodes.

                                DataMap config = new DataMap();
                                config.putInt(STATUS, mStatus);
                                config.putInt(LEVEL, mLevel);
                                byte[] rawData = config.toByteArray();


                                if (nodes != null) {
                                    try {
                                        // An exception stops the loop, but isSent stays true if an
                                        // earlier node was already sent to.
                                        for (Node node : nodes) {
                                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(), PATH_WITH_FEATURE, rawData);
                                            Log.v(TAG, "Sent battery to the node = " + node.getDisplayName());
                                            isSent = true;
                                        }
                                    } catch (Exception e) {
                                        Log.e(TAG, "sending error: " + e.getMessage());
                                    }
                                }

                                // isSent means a sendMessage call returned without throwing, not
                                // that the watch confirmed receipt; the stored level is what the
                                // second gate in checkBattery compares against.
                                if (isSent == true) {
                                    editor = prefs.edit();
                                    editor.putInt("Bat_Lev_Min", mLevel);
                                    editor.commit();
                            }

                                // Stopping AfterBootCheck runs its onDestroy, which unregisters
                                // its receiver and checks the ping flag.
                                if (isSent == true) {
                                    if (Tools.isMyServiceRunning(AfterBootCheck.class, true, mContext.getApplicationContext())) {

                                        try {

                                            Intent bindIntent = new Intent(mContext.getApplicationContext(), AfterBootCheck.class);
                                            mContext.getApplicationContext().stopService(bindIntent);
                                            Log.e(TAG, "DISABLED AfterBootCheck");
                                        } catch (Exception e) {

                                        }
                                    }
                                }

                                // Torn down only once the callback has used the client.
                                disconnectFromWear();
                            }


                        });
            }

        }
    }


    /**
     * Builds a new client on each call, replacing the field; this instance receives onConnected,
     * which starts the send.
     */
    private void connectToWear(Context c) {
        mGoogleApiClient = new GoogleApiClient.Builder(c)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Wearable.API)
                .build();
        mGoogleApiClient.connect();
    }

    /**
     * The disconnect is deferred 650 ms on a Handler for the calling thread, leaving the
     * just-issued sendMessage time on a connected client.
     */
    private void disconnectFromWear() {
        final Runnable r = new Runnable() {
            public void run() {
                if ((mGoogleApiClient != null) && mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
                // Also clears prefs and editor; it runs after the node callback has used them.
                mGoogleApiClient = null;
                editor = null;
                prefs = null;
            }
        };
        new Handler().postDelayed(r, 650);


    }

    @Override  // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "onConnected: " + connectionHint);
        sendDataToWatch();
    }

    /**
     * Suspension is only logged; no retry is made, so Bat_Lev_Min keeps its old value until a
     * later broadcast passes the gates.
     */
    @Override  // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }

    }

    /**
     * Failure is only logged as well; nothing is sent and no flag is restored.
     */
    @Override  // GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + result);
        }

    }




}
