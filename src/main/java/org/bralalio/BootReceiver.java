/*
 * Runs on the broadcasts it is registered for, reads the app's Linphone configuration file and
 * starts LinphoneService only when that configuration's auto_start flag is on.
 */
package org.bralalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LpConfig;

import timber.log.Timber;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String basePath = context.getFilesDir().getAbsolutePath();
        String linphoneConfigPath = basePath + "/.linphonerc";
        // The config is read from the same .linphonerc path inside the app's private files
        // directory; a missing key or file falls back to false, so the service is not started.
        LpConfig config = LinphoneCoreFactory.instance().createLpConfig(linphoneConfigPath);

        if (config.getBool("app", "auto_start", false)) {
            Timber.i("+++Start Service After Reboot+++");
            Intent serviceIntent = new Intent(Intent.ACTION_MAIN);
            serviceIntent.setClass(context, LinphoneService.class);
            // start service here
            context.startService(serviceIntent);
        }
    }
}
