/*
 * Pushes the phone's battery status and level to a connected Wear device. Each start reads two
 * ints from the intent and keeps them in fields. It then creates and connects a fresh Google API
 * client. Because connecting is asynchronous, onConnected usually does the sending later from
 * those fields. Once connected, the service takes the first connected node as peer, requests the
 * data item at the shared path, sends the values as a serialized DataMap message, then disconnects
 * and stops itself.
 */
package com.veldefen.flipclock;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

/**
 * Sends the battery status and level passed in the start intent to the watch.
 */
public class SendBatteryDataService extends Service
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        ResultCallback<DataApi.DataItemResult> {
	
	
	/**
	 * Used only for debug logs gated by Log.isLoggable; the battery logs use a separate tag
	 * unconditionally.
	 */
	private static final String TAG = "FlipClock";
	
	private static final String PATH_WITH_FEATURE = "/watch_face_config/flip";
	
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Node id of the target watch; null until the connected-nodes callback finds a node.
	 */
	private String mPeerId;

	/**
	 * The DataMap sent to the watch stores the status and level under these two keys.
	 */
	private static final String STATUS = "flip_key_status";
	private static final String BAT_LEVEL = "flip_key_level";
	/**
	 * Written by onStartCommand and read later by sendDataToWatch, possibly from the connection
	 * callback.
	 */
	private int mStatus,mLevel;
	
	
	public SendBatteryDataService() {
	}

	@Override  // Service
	public void onCreate() {
	}

	@Override  // Service
	public void onDestroy() {
		super.onDestroy();
		// A service stopped while its client still connects releases the client too.
		disconnectFromWear();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Bundle  b;
		
		
		Log.v("STM", "Found sent battery Sending to Watch");
		// Clears any peer from an earlier start so the new node lookup decides the target.
		mPeerId = null;
		
        // connect() returns before the connection is established; onConnected sends the values read
        // below once it is, unless the check below finds the client connected already.
        connectToWear();
        
        // getExtras returns null when the intent has no extras, so b.getInt throws and the catch
        // falls back to getIntExtra with default 0; a missing "level" key likewise yields 0 in
        // both paths.
        b = intent.getExtras();
        
        try
        {
	        mStatus = b.getInt("status");
			mLevel = b.getInt("level");
	
			
			Log.v("STM", "Found sent battery Sending to Watch = "+mLevel);


            // Just after connect() the client is normally still connecting, so this is usually
            // skipped and onConnected sends instead.
            if (mGoogleApiClient.isConnected()) {
                sendDataToWatch();
            }
        }
        catch(Exception e)
        {
			Log.v("STM", "Found sent battery Sending to Watch = "+e.getMessage());

			// Fall back to reading the values directly from the intent extras.
			try
			{
			
				mStatus = intent.getIntExtra("status",0);
				mLevel = intent.getIntExtra("level",0);
		
				
				Log.v("STM", "Found sent battery Sending to Watch 2 = "+mLevel);

	            if (mGoogleApiClient.isConnected()) {
	                sendDataToWatch();
	            }
			}
	        catch(Exception ee)
	        {
				Log.v("STM", "Found sent battery Sending to Watch 2 = "+ee.getMessage());
	        }
        
        }        
            
        
        
		
        // The client is disconnected and the service stopped once onConnected has sent the values.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service works only through start commands.
        return null;
    }
    
    /**
     * Packs the two ints into a DataMap, serializes it to bytes and sends it as a one-way message
     * to mPeerId; no result callback is set, so delivery is not checked.
     */
    private void sendDataToWatch() {
    	
    	if(mGoogleApiClient != null)
    	{
	        DataMap configKeysToOverwrite = new DataMap();
	        configKeysToOverwrite.putInt(STATUS, mStatus);
	        configKeysToOverwrite.putInt(BAT_LEVEL, mLevel);
	        byte[] rawData = configKeysToOverwrite.toByteArray();
	
	        Wearable.MessageApi.sendMessage(mGoogleApiClient, mPeerId, PATH_WITH_FEATURE,
	                rawData);
    	}
    

    }
    
    private void connectToWear() {
       // Every start builds a new client with this service as both connection and failure
       // listener.
       mGoogleApiClient = new GoogleApiClient.Builder( this )
               .addConnectionCallbacks( this )
               .addOnConnectionFailedListener( this )
               .addApi( Wearable.API )
               .build();
        mGoogleApiClient.connect();
        
    }
    private void disconnectFromWear()
    {
		// The null check covers onDestroy before any start; only a connected or connecting client
		// is disconnected.
		if ( mGoogleApiClient != null && (mGoogleApiClient.isConnected() || mGoogleApiClient.isConnecting()) ) 
		{
			
			mGoogleApiClient.disconnect();
		}    	
    }
    
    @Override  // GoogleApiClient.ConnectionCallbacks
    public void onConnected(Bundle connectionHint) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnected: " + connectionHint);
        }

        // The peer is the first connected node; the values go to it, then the service stops.
        Wearable.NodeApi.getConnectedNodes(mGoogleApiClient).setResultCallback(
                new ResultCallback<NodeApi.GetConnectedNodesResult>() {
                    @Override
                    public void onResult(NodeApi.GetConnectedNodesResult connectedNodes) {
                        if (!connectedNodes.getNodes().isEmpty()) {
                            // Only the first node in the returned list is used; any others are
                            // ignored.
                            mPeerId = connectedNodes.getNodes().get(0).getId();
                        }
                        if(mPeerId != null)
                        {
                            Uri.Builder builder = new Uri.Builder();

                            Uri uri = builder.scheme( "wear")
                                    .path( PATH_WITH_FEATURE )
                                    .authority( mPeerId )
                                    .build();

                            // The result is delivered to onResult below, which ignores it.
                            Wearable.DataApi.getDataItem( mGoogleApiClient, uri )
                                    .setResultCallback( SendBatteryDataService.this );
                            sendDataToWatch();
                        }
                        else
                        {
                            displayNoConnectedDeviceDialog();
                        }
                        // Runs whether or not a peer was found, so each start ends after a single
                        // node lookup.
                        disconnectFromWear();
                        stopSelf();
                    }
                });
    }
    
    
    
    /**
     * Receives the getDataItem result; the body is empty.
     */
    @Override
    public void onResult( DataApi.DataItemResult result) {
    }
    
    @Override  // GoogleApiClient.ConnectionCallbacks
    public void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionSuspended: " + cause);
        }
    }

    @Override  // GoogleApiClient.OnConnectionFailedListener
    public void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "onConnectionFailed: " + result);
        }
    }


    /**
     * Only loads the string resource and logs it; no UI is shown.
     */
    private void displayNoConnectedDeviceDialog() {
    	
        String msg =  this.getResources().getString( R.string.title_no_device_connected);
		Log.v("STM", "Found / Sent msg: "+msg);
    }    
    
    
    
}
