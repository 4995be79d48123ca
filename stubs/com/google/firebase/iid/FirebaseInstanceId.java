// Stand-in for Firebase's FirebaseInstanceId (not to be had here: tokens come from a push service
// these machines can't reach). The token is a random UUID made once per install and kept in the
// application's SharedPreferences. The stand-in learns the application context from init(Context),
// which the FirebaseInitProvider stand-in calls as the app starts, and the FirebaseInstanceIdService
// and FirebaseMessagingService stand-ins in onCreate; until then getToken() answers null.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.UUID;

public final class FirebaseInstanceId {
    /** Started on the app's services that declare it when a token has been made. */
    public static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final String TAG = "FirebaseInstanceId";
    private static final String PREFS = "firebase_instance_id";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private volatile Context appContext;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        INSTANCE.appContext = app != null ? app : context;
    }

    /** This install's token, made on first use; null while no context is known. */
    public String getToken() {
        Context context = appContext;
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token;
        boolean made = false;
        synchronized (this) {
            token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_TOKEN, token).commit();
                made = true;
            }
        }
        if (made) {
            announceNewToken(context);
        }
        return token;
    }

    private static void announceNewToken(Context context) {
        Intent intent = new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            try {
                context.startService(new Intent(intent)
                        .setClassName(info.serviceInfo.packageName, info.serviceInfo.name));
            } catch (RuntimeException e) { // e.g. background start not allowed
                Log.w(TAG, "Cannot start " + info.serviceInfo.name, e);
            }
        }
    }
}
