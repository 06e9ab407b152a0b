/*
 * Receives configuration and image updates from other nodes over the Wearable data layer. A
 * message on /watch_face_config/flip is unpacked into a DataMap and handed to WatchFaceUtil after
 * a blocking connect. A data item on /watch_face_img/Flip may carry a world string, which is saved
 * to shared preferences, and an image asset, which a worker thread decodes and writes to external
 * storage. The two volatile flags coordinate these paths so that the img_received broadcast goes
 * out once the text is stored or once the image thread finishes.
 */
package com.veldefen.flipclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Listens for configuration changes to alter watch face.
 */
public class FlipClockWatchFaceConfigListenerService extends WearableListenerService implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener {

    private static final String TAG = "FlipListenerService";
    /**
     * This value is in milliseconds, because loadBitmapFromAsset passes it with
     * TimeUnit.MILLISECONDS.
     */
    private static final int TIMEOUT_MS = 50;

    /**
     * Whichever path needs the client first builds it, and both the message handler and the image
     * loader reuse it; the worker thread reads it as well.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Set after a world string is stored and cleared by whichever path sends the broadcast; it is
     * volatile because the image thread reads and clears it.
     */
    volatile boolean isRefresh = false;
    /**
     * Stays true while an image load is pending, from before the thread starts until the thread
     * broadcasts or the connect fails.
     */
    volatile boolean isRefreshImg = false;

    @Override // WearableListenerService
    public void onMessageReceived(MessageEvent messageEvent) {
        // Messages on any other path are ignored.
        if (messageEvent.getPath().equals("/watch_face_config/flip")) {
            final byte[] rawData = messageEvent.getData();
            // The payload is a serialized DataMap that holds only the keys to change.
            DataMap configKeysToOverwrite = DataMap.fromByteArray(rawData);

            if (mGoogleApiClient == null) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(Wearable.API)
                        .build();
            }

            // blockingConnect waits up to 30 seconds on the calling thread; if the connect fails,
            // this message's keys are dropped and not retried.
            if (!mGoogleApiClient.isConnected()) {
                ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(
                        30, TimeUnit.SECONDS);

                if (!connectionResult.isSuccess()) {
                    Log.e(TAG, "Failed to connect to GoogleApiClient.");
                    return;
                }
            }
            // Passes the connected client and the received keys to WatchFaceUtil, which does the
            // overwrite.
            WatchFaceUtil.overwriteKeysInConfigDataMap(mGoogleApiClient, configKeysToOverwrite);
        }
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }
    }

    @Override // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }
    }

    @Override // GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + result);
        }
    }

    @Override  // DataListener
    public void onDataChanged(DataEventBuffer dataEvents) {
        try {
            for (DataEvent event : dataEvents) {

                // Deletion events are skipped, so removing the data item leaves the stored world
                // and image in place.
                if (event.getType() != DataEvent.TYPE_CHANGED) {
                    continue;
                }

                DataItem dataItem = event.getDataItem();
                Uri uri = dataItem.getUri();
                // An item without a URI yields a null path and is ignored.
                String path = uri != null ? uri.getPath() : null;

                if (path != null && path.equals("/watch_face_img/Flip")) {
                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap appDataMap = dataMapItem.getDataMap();

                    Set<String> keys = appDataMap.keySet();
                    for (String k : keys) {
                        if("flip_lw_ic_v21".equals(k)){
                            // commit writes synchronously, so the string is stored before any
                            // broadcast below asks listeners to reload.
                            storeWorld(appDataMap.getString(k));
                            isRefresh = true;
                        } else if(k.equals("flip_key_img_world_v2")){
                            Asset imageAsset = appDataMap.getAsset(k);
                            // Set before the image thread starts, which reads it when done.
                            isRefreshImg = true;
                            loadBitmapFromAsset(imageAsset);
                        }
                    }
                    // For a text-only update the broadcast goes out here; when an image is
                    // pending, the worker thread sends it after writing the image.
                    if(isRefresh && !isRefreshImg){
                        isRefresh = false;
                        Intent startIntent = new Intent("com.veldefen.flip.img_received");
                        getApplicationContext().sendBroadcast(startIntent);
                    }
                }
            }
        } finally {
            // Closing in finally releases the buffered data items on every exit path, including
            // exceptions.
            dataEvents.close();
        }
    }

    /**
     * Stores the string under littleWorld in the private flipFacePrefs preferences, replacing any
     * earlier value.
     */
    private void storeWorld(String world) {
        SharedPreferences sharedPref = getSharedPreferences(
                "flipFacePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("littleWorld", world);
        editor.commit();
    }


    /**
     * Connects with only a 50 ms wait, unlike the 30 second wait for messages; if that fails the
     * image is skipped, and its flag is cleared so that world names still broadcast.
     */
    public void loadBitmapFromAsset(final Asset asset) {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(Wearable.API)
                    .build();
        }

        // If the client is still connecting, the wait is skipped and the thread starts straight
        // away.
        if (!mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()){
            ConnectionResult result = mGoogleApiClient.blockingConnect(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            if (!result.isSuccess()) {
                Log.e(TAG, "Failed to connect to GoogleApiClient, image skipped.");
                isRefreshImg = false;
                return;
            }
        }
        new Thread(){
            @Override
            public void run() {

                // await blocks only this worker thread until the asset's descriptor is returned.
                DataApi.GetFdForAssetResult result =
                        Wearable.DataApi.getFdForAsset(mGoogleApiClient, asset).await();


                InputStream assetInputStream = result.getInputStream();

                BitmapFactory.Options options=new BitmapFactory.Options();
                // Full 32-bit ARGB keeps the image's alpha channel.
                options.inPreferredConfig= Bitmap.Config.ARGB_8888;
                options.inJustDecodeBounds=false;
                options.inPreferQualityOverSpeed=true;
                // decodeStream returns null for undecodable data; compress then throws and the
                // catch below swallows it, the file closed.
                Bitmap fsBitmap= BitmapFactory.decodeStream(assetInputStream, null, options);
                try {
                    assetInputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // PNG-encoded bytes go to ftlw_flip.jpg at the external storage root, and
                // FileOutputStream truncates the previous image each time.
                String fPath = Environment
                        .getExternalStorageDirectory() + "/ftlw_flip.jpg";
                try (BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(fPath))) {
                    // The quality argument of 100 has no effect on PNG, which is lossless.
                    fsBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // This runs even when decoding or writing failed, so listeners are told to reload
                // either way; clearing both flags resets the state for the next data item.
                if(isRefresh || isRefreshImg) {
                    isRefresh = false;
                    isRefreshImg = false;
                    Intent startIntent = new Intent("com.veldefen.flip.img_received");
                    getApplicationContext().sendBroadcast(startIntent);
                }
            }
        }.start();
    }
}
