/*
 * Carries one latitude and longitude pair as an immutable value, set by the constructor and read
 * back unchanged; no range check is made on either coordinate.
 */
package org.bralalio.events;

/**
 * A location fix, posted through EventBus.
 */
public class LocationEvent {
    private final double latitude;
    private final double longitude;

    public LocationEvent(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
