/*
 * Keeps the SIP and XMPP managers alive for as long as this started, unbound service runs, and
 * routes connectivity broadcasts to NetworkManager. onCreate starts LinphoneManager, then
 * publishes the static instance, then starts BralalioManager, registers the phone account on API
 * 23+ and registers the receiver. onDestroy undoes this in reverse order and clears the instance.
 * Because of that order, instance() already succeeds while BralalioManager.createAndStart runs,
 * but still throws while LinphoneManager.createAndStart runs. displayMessageNotification can be
 * called on the live instance to post chat notifications.
 */
package org.bralalio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import org.bralalio.services.BralalioConnectionService;

/**
 * The app's background service: it holds the SIP engine (LinphoneManager) and the XMPP engine
 * (BralalioManager) for as long as it runs, and tells the XMPP engine about network changes.
 */
public class LinphoneService extends Service {

    /**
     * Notification channel id for chat messages; on API 26+ the channel is created again on every
     * displayMessageNotification call before the builder is given this id.
     */
    private static final String MESSAGE_CHANNEL = "messages";
    /**
     * Non-null only from the middle of onCreate until onDestroy, which is what isReady reports.
     */
    private static LinphoneService instance;

    private NetworkManager mNetworkManager;

    public static boolean isReady() {
        return instance != null;
    }

    public static LinphoneService instance() {
        if (isReady()) return instance;

        // Callers that can run before onCreate or after onDestroy must check isReady first rather
        // than expect null.
        throw new RuntimeException("LinphoneService not instantiated yet");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LinphoneManager.createAndStart(this);
        instance = this;
        BralalioManager.createAndStart(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BralalioConnectionService.registerPhoneAccount(this);
        }

        mNetworkManager = new NetworkManager();
        // Only CONNECTIVITY_ACTION is delivered; the receiver has to stay registered until
        // onDestroy, which unregisters it first.
        registerReceiver(mNetworkManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts the service after killing it and may then pass a null intent, which
        // is harmless because the intent is never read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mNetworkManager);
        BralalioManager.destroy();
        LinphoneManager.destroy();
        // Cleared before super.onDestroy, so isReady turns false once the managers are gone.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Tells of a message received while the app is in the background. Tapping it opens the app.
     */
    public void displayMessageNotification(String jid, String name, String body) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, LinphoneActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with the same intent every time, so all message notifications share one
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes it.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(MESSAGE_CHANNEL, getString(R.string.notification_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(this, MESSAGE_CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder.setSmallIcon(R.drawable.chat_notification)
                .setContentTitle(name != null ? name : jid)
                .setContentText(body)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // The id comes from the jid, so a new message from the same jid replaces that sender's
        // earlier notification; jid must be non-null here.
        nm.notify(jid.hashCode(), notification);
    }
}
