// Stand-in for Google Play services location (not to be had here: the served client needs the
// Google Play services app, which no machine here has).
// What a location update request asks for; FusedLocationProviderApi carries it out with the
// platform LocationManager.
package com.google.android.gms.location;

public final class LocationRequest {
    /** Fixes from every provider at hand, GPS included. The only priority served. */
    public static final int PRIORITY_HIGH_ACCURACY = 1;

    private long interval = 60 * 1000L;
    private long fastestInterval = 0;
    private int numUpdates = Integer.MAX_VALUE;
    private long expirationDuration = Long.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Every request is served from all providers at hand, whatever the priority. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("numUpdates must be positive: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    /** Updates stop this long after the request is made. */
    public LocationRequest setExpirationDuration(long millis) {
        expirationDuration = millis;
        return this;
    }

    long getInterval() {
        return interval;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    int getNumUpdates() {
        return numUpdates;
    }

    long getExpirationDuration() {
        return expirationDuration;
    }
}
