/*
 * Each start command builds and connects a Wearable client; once connected, onConnected packs a
 * DataMap holding only the unregister flag into bytes, sends it as one message on the config path
 * to each node the Node API lists as connected, and schedules stopSelf 5250 ms later. The sends
 * and the delayed stop happen only after a successful connection; the failure callbacks just log.
 * onDestroy disconnects the client if it is still connected.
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
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Started when the face is removed: asks every connected node to stop sending, then stops itself.
 */
public class SendUnregisterService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "FlipClock";
    private static final String KEY_UNREGISTER = "ping_to_companion_unregister";

    private GoogleApiClient mGoogleApiClient;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "Unregister onStart");
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this)
                .addApi(Wearable.API).build();
        mGoogleApiClient.connect();
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service to
        // run this again, so the message is not resent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is null when the service is destroyed before any start command, and disconnect
        // runs only on a connected client.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        DataMap config = new DataMap();
        config.putBoolean(KEY_UNREGISTER, true);
        // Serialized once, outside the node callback, and final so the anonymous callback can
        // capture it; every node receives the same bytes.
        final byte[] rawData = config.toByteArray();

        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult getConnectedNodesResult) {
                        for (Node node : getConnectedNodesResult.getNodes()) {
                            // The path is the same string as WatchFaceUtil.PATH_WITH_FEATURE; an
                            // empty node list sends nothing.
                            Wearable.MessageApi.sendMessage(mGoogleApiClient, node.getId(),
                                    "/watch_face_config/flip", rawData);
                            Log.v(TAG, "Send Unregister To " + node.getDisplayName());
                        }
                    }
                });

        // Stops once the sends have had time to go out, as RequestAnswer does.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // stopSelf() without a start id stops the service even if another start command
                // arrived in the meantime.
                stopSelf();
            }
        }, 5250);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "onConnectionSuspended: " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.d(TAG, "onConnectionFailed: " + result);
    }
}
