/*
 * Stand-in for Google Play services location's com.google.android.gms.location.LocationRequest,
 * written for this project (Play services are not served by the registries here). It holds the
 * parts of the request that ReactiveLocationProvider (also a stand-in) reads.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private int numUpdates = Integer.MAX_VALUE;
    private long fastestInterval = 10L * 60L * 1000L;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        this.numUpdates = numUpdates;
        return this;
    }

    /**
     * The interval is ignored in this stub; the Play services request stores it.
     */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public int getNumUpdates() {
        return numUpdates;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }
}
