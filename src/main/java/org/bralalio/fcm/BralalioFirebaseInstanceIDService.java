package org.bralalio.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import timber.log.Timber;

/**
 *
 * Service for receiving FCM token
 */
public class BralalioFirebaseInstanceIDService extends FirebaseInstanceIdService{

    /**
     * This method will be invoked when current token is refresh.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        FirebaseInstanceId.getInstance().getToken();
        // Only the refresh itself is logged; the token value is kept out of the log.
        Timber.i("Refreshed FCM token");
    }

}
