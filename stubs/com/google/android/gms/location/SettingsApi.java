// Stand-in for Google Play services location (not to be had here: the served client needs the
// Google Play services app, which no machine here has).
// Checks the device's location settings through the platform LocationManager: SUCCESS when
// the GPS or network provider is enabled, RESOLUTION_REQUIRED (resolved by the system location
// settings screen) when neither is, SETTINGS_CHANGE_UNAVAILABLE when the device has neither.
package com.google.android.gms.location;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.List;

public final class SettingsApi {
    SettingsApi() {
    }

    /** Needs no connected client: the answer comes from the platform settings. */
    public PendingResult<LocationSettingsResult> checkLocationSettings(
            GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Status status;
        if (request.getLocationRequests().isEmpty()) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else {
            boolean present = false;
            boolean enabled = false;
            List<String> all = lm == null ? null : lm.getAllProviders();
            if (all != null) {
                for (String provider : FusedLocationProviderApi.PROVIDERS) {
                    if (all.contains(provider)) {
                        present = true;
                        enabled |= lm.isProviderEnabled(provider);
                    }
                }
            }
            if (enabled) {
                status = new Status(LocationSettingsStatusCodes.SUCCESS);
            } else if (present) {
                status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else {
                status = new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE);
            }
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }
}
