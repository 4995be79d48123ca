// Stand-in for Google Play services location (not to be had here: the served client needs the
// Google Play services app, which no machine here has).
// Receives fixes requested through FusedLocationProviderApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
