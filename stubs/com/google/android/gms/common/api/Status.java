// Stand-in for Google Play services' Status (not to be had here: the served client needs the
// Google Play services app, which no machine here has). A status code, and optionally an Intent
// for a screen where the user can fix the problem.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;

public final class Status {
    private final int statusCode;
    private final Intent resolution;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, Intent resolution) {
        this.statusCode = statusCode;
        this.resolution = resolution;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** Opens the resolution screen; its answer comes back to activity.onActivityResult. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        // With no resolution this throws, whereas the library's Status returns quietly; the
        // library's resolution is also a PendingIntent, not an Intent.
        if (resolution == null) {
            throw new IntentSender.SendIntentException("status " + statusCode + " has no resolution");
        }
        try {
            activity.startActivityForResult(resolution, requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
