// Stand-in (a small working replacement) for Google Play services' GoogleApiClient, written for
// this project. There is no remote service to reach: connect() reports onConnected(null) to the
// callbacks in a later turn of the main looper; blockingConnect() connects at once (on any thread)
// and reports onConnected the same way.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /** The stand-in serves every API, so there is nothing to record. */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        /** Nothing can fail here, so the listener would never be called and is not kept. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private int mState = DISCONNECTED;

    GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<>(builder.mCallbacks);
    }

    /** The application context the client was built with; the stand-in APIs keep their state by it. */
    public Context getContext() {
        Context app = mContext.getApplicationContext();
        return app != null ? app : mContext;
    }

    public synchronized void connect() {
        if (mState != DISCONNECTED) {
            return;
        }
        mState = CONNECTING;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (GoogleApiClient.this) {
                    if (mState != CONNECTING) {
                        return; // disconnected meanwhile, or blockingConnect already reported it
                    }
                    mState = CONNECTED;
                }
                notifyConnected();
            }
        });
    }

    /**
     * The timeout and unit are ignored here, since connecting takes no time.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        synchronized (this) {
            if (mState == CONNECTED) {
                return new ConnectionResult(ConnectionResult.SUCCESS);
            }
            mState = CONNECTED;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    notifyConnected();
                }
            }
        });
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public synchronized boolean isConnected() {
        return mState == CONNECTED;
    }

    public synchronized boolean isConnecting() {
        return mState == CONNECTING;
    }

    public synchronized void disconnect() {
        mState = DISCONNECTED;
    }

    private void notifyConnected() {
        for (ConnectionCallbacks callbacks : mCallbacks) {
            callbacks.onConnected(null);
        }
    }
}
