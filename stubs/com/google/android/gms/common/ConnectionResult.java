// Stand-in for Google Play services' ConnectionResult (not to be had here: the served client needs
// the Google Play services app, which no machine here has). The outcome of connecting a client.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    /** The platform location service is missing on this device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** No failure of this stand-in can be fixed by the user. */
    public boolean hasResolution() {
        // The library's ConnectionResult answers true when it carries a resolution PendingIntent.
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("connection error " + errorCode + " has no resolution");
    }
}
