/*
 * A started service that asks connected wearable nodes for a response. Each start builds and
 * connects a new GoogleApiClient. Once connected, the service sends a DataMap holding the "f_rean"
 * flag and a random integer to every node returned by NodeApi, then schedules stopSelf about 5.25
 * seconds later. A failed connection stops the service at once, and onDestroy disconnects the
 * client.
 */
package com.veldefen.flipclock;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class RequestAnswer extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<DataApi.DataItemResult> {

    /**
     * Replaced on every start; sending and disconnecting both use whichever client is current.
     */
    private GoogleApiClient mGoogleApiClient;
    private static final String TAG = "FlipClock";

    @Override
    public void onCreate() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Request onDestroy");
        disconnectFromWear();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Request onStart");
        connectToWear();
        // If the system kills the service before it stops itself, it is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendRequesrToWatch(){
        Log.v(TAG, "Sending Request To Watch");
        // Without a client nothing is sent and no stop is scheduled.
        if(mGoogleApiClient == null){
            Log.e(TAG, "mGoogleApiClient null");
        }
        else {

            DataMap config = new DataMap();
            config.putBoolean("f_rean", true);
            // Math.random is in [0, 1), so the cast gives 0 to 999, and consecutive payloads
            // usually differ.
            config.putInt("RNDINT", (int) (Math.random() * 1000));
            final byte[] rawData = config.toByteArray();

            // Get nodes and send the request
            Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(

                    new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                        @Override
                        public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                            List<Node> nodes = getConnectedNodesResult.getNodes();

                            for (Node node : nodes) {
                                Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                        "/watch_face_config/flip", rawData);
                                Log.v(TAG, "Send Request To " + node.getDisplayName());

                            }
                        }
                    }
            );
            // The stop is scheduled at once rather than after the sends finish, so sends still
            // pending after 5250 ms run against a service that is stopping.
            Runnable r = new Runnable() {

                public void run() {
                    stopMyService();
                }
            };
            // A Handler created without arguments posts to the Looper of the thread running
            // onConnected.
            Handler h = new Handler();
            h.postDelayed(r, 5250);
        }

    }

    /**
     * Each start builds a new client; the one from an earlier start is disconnected first.
     */
    private void connectToWear(){
        // Only a connected client is disconnected; a client still connecting is simply replaced.
        disconnectFromWear();
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(Wearable.API).build();
        mGoogleApiClient.connect();
    }

    private void disconnectFromWear(){
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
            mGoogleApiClient.disconnect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The request goes out only after a successful connect.
        Log.d(TAG, "Request onConnected: " + connectionHint);
        // The request goes out only on connect; if connecting fails, onConnectionFailed stops the
        // service.
        sendRequesrToWatch();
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
        // stopSelf leads to onDestroy, which disconnects the client if it is connected.
        stopMyService();
    }

    @Override
    public void onResult(DataApi.DataItemResult dataItemResult) {

    }

    private void stopMyService(){
        // Without a startId, this stops the service even if newer start requests have arrived.
        stopSelf();
    }



}
