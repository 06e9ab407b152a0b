/*
 * Shows the on-watch configuration screen by inflating the activity_face_config layout; it
 * registers no listeners and makes no data-layer calls.
 */
package com.veldefen.flipclock;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

public class FlipClockWatchFaceWearableConfigActivity extends Activity {

    private static final String TAG = "FlipWatchFaceConfig";
    private GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_config);
    }

}
