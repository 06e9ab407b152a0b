// Stand-in (a small working replacement) for Google Play services' GooglePlayServicesUtil, written
// for this project: the stand-in data layer is part of the app, so it is always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static String getErrorString(int errorCode) {
        // Every nonzero code reads as unknown here, unlike the library, which names its known
        // codes.
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }
}
