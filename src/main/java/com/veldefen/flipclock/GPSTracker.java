package com.veldefen.flipclock;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the last known fix from Android's LocationManager: the last location fallback of
 * WeatherServiceStart.
 */
public class GPSTracker {

    private final LocationManager mLocationManager;

    public GPSTracker(Context context) {
        // The cast relies on LOCATION_SERVICE always answering a LocationManager; no null check
        // follows.
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * True when the GPS or the network provider is enabled.
     */
    public boolean canGetLocation() {
        // Only says a provider is on, not that it holds a fix, so getLocaionObj can still return
        // null.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * The last known fix from GPS, else from the network provider, else null (a disabled provider
     * has none).
     */
    public Location getLocaionObj() {
        // GPS wins whenever it has any fix; the two fixes' ages are never compared.
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
}
