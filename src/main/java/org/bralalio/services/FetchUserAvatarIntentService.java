/*
 * Runs on the IntentService worker thread, handling one intent at a time, so the vCard lookup does
 * not block the caller. The result always goes back through the ResultReceiver, with
 * SUCCESS_RESULT only when image bytes were found.
 */
package org.bralalio.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import org.bralalio.BralalioManager;

/**
 * Fetches the avatar of the vCard of an XMPP user (extra FRIEND_XMPP_JID) and sends it to the
 * ResultReceiver (extra RECEIVER) as byte[] XMPP_AVATAR, null when there is none.
 */
public class FetchUserAvatarIntentService extends IntentService {

    public FetchUserAvatarIntentService() {
        super("FetchUserAvatarIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent must carry RECEIVER, because send is called on it in every case.
        ResultReceiver receiver = intent.getParcelableExtra(ServiceConstants.RECEIVER);
        String jid = intent.getStringExtra(ServiceConstants.FRIEND_XMPP_JID);
        // When BralalioManager is not instantiated, no lookup is made and the receiver gets
        // FAILURE_RESULT with a null array.
        byte[] avatar = BralalioManager.isInstanciated() ? BralalioManager.getInstance().getVCardImage(jid) : null;

        Bundle bundle = new Bundle();
        bundle.putByteArray(ServiceConstants.XMPP_AVATAR, avatar);
        receiver.send(avatar != null ? ServiceConstants.SUCCESS_RESULT : ServiceConstants.FAILURE_RESULT, bundle);
    }
}
