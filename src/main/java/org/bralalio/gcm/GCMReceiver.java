/*
 * Tells the GCM broadcast receiver, by fully qualified class name, which intent service handles
 * incoming messages.
 */
package org.bralalio.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class GCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        return  "org.linphone.gcm.GCMService";
    }
}
