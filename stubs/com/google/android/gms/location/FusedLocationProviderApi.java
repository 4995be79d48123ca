// Stand-in for Google Play services location (not to be had here: the served client needs the
// Google Play services app, which no machine here has).
// Serves last known locations and location updates from the platform LocationManager's GPS
// and network providers. Updates arrive on the main thread and honour the request's interval,
// fastest interval, number of updates and expiry.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, Relay> relays = new HashMap<>();

    FusedLocationProviderApi() {
    }

    /** The newest last known fix of the GPS and network providers, or null if there is none. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = locationManager(client);
        List<String> all = lm.getAllProviders();
        Location best = null;
        for (String provider : PROVIDERS) {
            if (!all.contains(provider)) {
                continue;
            }
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        return best;
    }

    /** Replaces any earlier request of the same listener. */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        // Like removeLocationUpdates, this returns nothing, whereas the library's methods return a
        // PendingResult of Status.
        LocationManager lm = locationManager(client);
        removeLocationUpdates(client, listener);
        Relay relay = new Relay(lm, request, listener);
        synchronized (relays) {
            relays.put(listener, relay);
        }
        try {
            relay.start();
        } catch (RuntimeException e) {
            relay.stop();
            throw e;
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Relay relay;
        synchronized (relays) {
            relay = relays.remove(listener);
        }
        if (relay != null) {
            relay.stop();
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Hands platform fixes on to one app listener within the limits of its request. */
    private final class Relay implements android.location.LocationListener {
        private final LocationManager lm;
        private final LocationListener target;
        private final long interval;
        private final long fastestInterval;
        private final long expiresAt;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable expire = new Runnable() {
            @Override
            public void run() {
                stop();
            }
        };
        private int remaining;
        private long lastDelivered;
        private boolean delivered;
        private boolean stopped;

        Relay(LocationManager lm, LocationRequest request, LocationListener target) {
            this.lm = lm;
            this.target = target;
            interval = request.getInterval();
            fastestInterval = request.getFastestInterval();
            remaining = request.getNumUpdates();
            long duration = request.getExpirationDuration();
            long now = SystemClock.elapsedRealtime();
            expiresAt = duration >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + duration;
        }

        void start() {
            List<String> all = lm.getAllProviders();
            for (String provider : PROVIDERS) {
                // GPS and network are both used whenever they are enabled, whatever priority the
                // request asks for; the library chooses its sources by priority.
                if (all.contains(provider) && lm.isProviderEnabled(provider)) {
                    // Passes 0 metres, so the request's smallest displacement is never applied,
                    // unlike in the library.
                    lm.requestLocationUpdates(provider, interval, 0f, this, Looper.getMainLooper());
                }
            }
            if (expiresAt != Long.MAX_VALUE) {
                handler.postDelayed(expire, Math.max(0, expiresAt - SystemClock.elapsedRealtime()));
            }
        }

        void stop() {
            synchronized (relays) {
                if (relays.get(target) == this) {
                    relays.remove(target);
                }
            }
            stopped = true;
            handler.removeCallbacks(expire);
            lm.removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            if (stopped) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (now >= expiresAt) {
                stop();
                return;
            }
            if (delivered && now - lastDelivered < fastestInterval) {
                return;
            }
            delivered = true;
            lastDelivered = now;
            if (--remaining <= 0) {
                stop();
            }
            target.onLocationChanged(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
