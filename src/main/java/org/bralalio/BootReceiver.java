package org.bralalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LpConfig;

import timber.log.Timber;

/**
 * At boot, starts LinphoneService only if the saved configuration enables auto start.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String basePath = context.getFilesDir().getAbsolutePath();
        // Reads the same .linphonerc file the app keeps in its private files directory.
        String mLinphoneRootCaPath = basePath + "/.linphonerc";
        LpConfig mConfig = LinphoneCoreFactory.instance().createLpConfig(mLinphoneRootCaPath);

        // The default is false, so a missing file or key leaves the service stopped.
        if (mConfig.getBool("app", "auto_start", false)) {
            Timber.i("+++Start Service After Reboot+++");
            Intent sServiceIntent = new Intent(Intent.ACTION_MAIN);
            sServiceIntent.setClass(context, LinphoneService.class);
            // start service here
            context.startService(sServiceIntent);
        }
    }
}
