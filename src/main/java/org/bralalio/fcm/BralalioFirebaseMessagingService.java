package org.bralalio.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import timber.log.Timber;

/**
 *
 * Service for receiving/process all incoming FCM messages.
 */
public class BralalioFirebaseMessagingService extends FirebaseMessagingService{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Messages without a data payload are ignored, and only the arrival is logged, never
            // the payload content.
            Timber.i("Received data message from FCM");
        }
    }
}
