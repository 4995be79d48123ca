// Stand-in for the old GCM client library's GCMBroadcastReceiver (not to be had here: no Maven
// coordinate serves it, and its messages come from a push service these machines can't reach).
// Hands every broadcast it receives on to the service named by getGCMIntentServiceClassName().
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GCMBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        Intent forward = new Intent(intent).setClassName(context.getPackageName(), className);
        ComponentName started = null;
        try {
            // Starts the service without holding a wake lock, whereas the library's receiver takes
            // one so the device stays awake until the service has run.
            started = context.startService(forward);
        } catch (RuntimeException e) { // e.g. background start not allowed
            Log.w(TAG, "Cannot start " + className, e);
        }
        if (started == null) {
            Log.w(TAG, "No service " + className + " to hand the broadcast to");
        }
        if (isOrderedBroadcast()) {
            setResult(Activity.RESULT_OK, null, null);
        }
    }

    /** The class name of the service that handles the broadcasts. */
    protected abstract String getGCMIntentServiceClassName(Context context);
}
