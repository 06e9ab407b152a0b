// Stand-in (a small working replacement) for Google Play services' GoogleApiAvailability, written
// for this project: there is nothing to repair here, so the error notification is only logged.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public class GoogleApiAvailability {

    private static final String TAG = "GoogleApiAvailability";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public void showErrorNotification(Context context, int errorCode) {
        Log.w(TAG, "showErrorNotification: " + GooglePlayServicesUtil.getErrorString(errorCode));
    }
}
