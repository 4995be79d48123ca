// Stand-in for Firebase's FirebaseInstanceIdService (not to be had here: it is in no served
// version, and tokens come from a push service these machines can't reach). A Service that calls
// onTokenRefresh() when started with FirebaseInstanceId.ACTION_TOKEN_REFRESH, which
// FirebaseInstanceId sends when it has made this install's token.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseInstanceId.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && FirebaseInstanceId.ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when this install's token has been made. */
    public void onTokenRefresh() {
    }
}
