package com.veldefen.flipclock;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * Reads the last known fix from Android's LocationManager: the last location fallback of
 * WeatherServiceStart.
 */
public class GPSTracker {

    private static final String TAG = "FlipGPSTracker";

    private final LocationManager mLocationManager;

    public GPSTracker(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when the GPS or the network provider is enabled.
     */
    public boolean canGetLocation() {
        return isEnabled(LocationManager.GPS_PROVIDER) || isEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The last known fix from GPS, else from the network provider, else null. The name keeps the
     * caller's spelling.
     */
    public Location getLocaionObj() {
        Location location = lastKnown(LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = lastKnown(LocationManager.NETWORK_PROVIDER);
        }
        Log.d(TAG, "last known location: " + location);
        return location;
    }

    private boolean isEnabled(String provider) {
        if (mLocationManager == null) {
            return false;
        }
        try {
            return mLocationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            Log.e(TAG, "provider check failed: " + provider + " " + e.getMessage());
            return false;
        }
    }

    @SuppressWarnings("MissingPermission")
    private Location lastKnown(String provider) {
        if (!isEnabled(provider)) {
            return null;
        }
        try {
            return mLocationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            // Location permission not granted.
            Log.e(TAG, "no permission for " + provider + " " + e.getMessage());
            return null;
        }
    }
}
