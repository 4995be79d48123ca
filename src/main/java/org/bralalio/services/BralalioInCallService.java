/*
 * Receives call events from the Android telecom framework and drives the app's call screens from
 * them. For each new call, onCallAdded attaches one shared static callback, then opens the
 * incoming-call screen for a ringing call or the main activity otherwise. Later state changes
 * reach that callback, which refreshes or closes the activities through their static instances.
 * onCallRemoved detaches the callback and tells CallManager the call ended. The static instance is
 * set in onCreate and cleared in onDestroy, so instance() returns null while the service is not
 * running.
 */
package org.bralalio.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.List;

import org.bralalio.CallManager;
import org.bralalio.InCallActivity;
import org.bralalio.IncomingCallActivity;
import org.bralalio.LinphoneActivity;
import org.bralalio.LinphoneService;

/**
 * Service must implement the abstract new Telecom In-call service
 */

@TargetApi(Build.VERSION_CODES.M)
public class BralalioInCallService extends InCallService{
    /**
     * Set in onCreate and cleared in onDestroy; read by the static accessors and by the callback's
     * active-state branch.
     */
    private static BralalioInCallService instance;
    /**
     * A single callback object serves every call, so it keeps no per-call state and works only
     * from the Call and state it is handed. Only state changes and post-dial waits do any work;
     * the other overrides just call super.
     */
    private static Call.Callback callback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            super.onStateChanged(call, state);
            switch (state) {
                // A call moved to hold: the in-call screen, if open, redraws its action buttons
                // and its call list.
                case Call.STATE_HOLDING:
                    if (InCallActivity.isInstanciated()) {
                        InCallActivity.instance().refreshInCallActions();
                        InCallActivity.instance().refreshCallList();
                    }
                    break;
                // A call became active, for example after it was answered. The incoming-call
                // screen is closed, then either the open in-call screen is re-enabled and
                // refreshed, or the main activity is started through the running service.
                case Call.STATE_ACTIVE:
                    if (IncomingCallActivity.isInstanciated()) {
                        IncomingCallActivity.instance().finish();
                    }
                    if (InCallActivity.isInstanciated()) {
                        InCallActivity.instance().enableAndRefreshInCallActions();
                        InCallActivity.instance().refreshCallList();
                    } else {
                        BralalioInCallService.instance().startInCallActivity();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onParentChanged(Call call, Call parent) {
            super.onParentChanged(call, parent);
        }

        @Override
        public void onChildrenChanged(Call call, List<Call> children) {
            super.onChildrenChanged(call, children);
        }

        @Override
        public void onDetailsChanged(Call call, Call.Details details) {
            super.onDetailsChanged(call, details);
        }

        @Override
        public void onCannedTextResponsesLoaded(Call call, List<String> cannedTextResponses) {
            super.onCannedTextResponsesLoaded(call, cannedTextResponses);
        }

        // The call paused on a wait point in the dialed string; the rest of the sequence is handed
        // to the in-call screen's extension dialog.
        @Override
        public void onPostDialWait(Call call, String remainingPostDialSequence) {
            super.onPostDialWait(call, remainingPostDialSequence);
            if (InCallActivity.isInstanciated()) {
                InCallActivity.instance().showDialExtensionDialog(remainingPostDialSequence);
            }
        }

        @Override
        public void onVideoCallChanged(Call call, InCallService.VideoCall videoCall) {
            super.onVideoCallChanged(call, videoCall);
        }

        @Override
        public void onCallDestroyed(Call call) {
            super.onCallDestroyed(call);
        }

        @Override
        public void onConferenceableCallsChanged(Call call, List<Call> conferenceableCalls) {
            super.onConferenceableCallsChanged(call, conferenceableCalls);
        }
    };

    /**
     * Compares the system's default dialer package with this app's own package name.
     */
    public static boolean isDefaultDialerPackage(Context context) {
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return (tm.getDefaultDialerPackage().equals(context.getPackageName()));
    }


    /**
     * Ready means the service is running and the app is still the default dialer; the dialer check
     * is repeated on every call, so a change of default dialer is seen at once.
     */
    public static synchronized boolean isReady() {
        return instance != null && isDefaultDialerPackage(instance);
    }

    public static synchronized BralalioInCallService instance() {
        return instance;
    }

    @Override
    public synchronized void onCreate() {
        super.onCreate();

        // Call handling relies on LinphoneService, so it is started here if it is not yet running,
        // before the instance is published.
        if (!LinphoneService.isReady()) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setClass(this, LinphoneService.class);
            startService(intent);
        }
        instance = this;
    }

    @Override
    public synchronized void onDestroy() {
        // Cleared before the superclass shuts down, so static callers stop reaching a service that
        // is being destroyed.
        instance = null;
        super.onDestroy();
    }

    private void startLinphoneActivity() {
        Intent intent = new Intent(this, LinphoneActivity.class);
        // A new-task flag is needed because a service has no activity task of its own to start
        // into.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startIncomingCallActivity() {
        Intent intent = new Intent(this, IncomingCallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Opens the main activity rather than InCallActivity itself.
     */
    private void startInCallActivity() {
        startLinphoneActivity();
    }

    @Override
    public void onBringToForeground(boolean showDialPad) {
        Log.d("org.bralalio", String.format("onBringToForeground Show_Dial_Pad: %s", showDialPad ? "True" : "False"));
    }

    @Override
    public void onCallAdded(Call call) {
        // Registering first ensures later state changes of this call reach the shared callback; it
        // is unregistered again in onCallRemoved.
        call.registerCallback(callback);
        // Only a ringing call opens the incoming-call screen; every other state goes to the main
        // activity.
        if (call.getState() == Call.STATE_RINGING) {
            startIncomingCallActivity();
        } else {
            startInCallActivity();
        }
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        // Mute or the audio route may have changed, so the in-call screen, if shown, re-reads
        // both.
        if (InCallActivity.isInstanciated()) {
            InCallActivity.instance().updateMicroState();
            InCallActivity.instance().updateAudioRouteState();
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        // Unregistering stops the shared callback from receiving events for a call that is gone.
        call.unregisterCallback(callback);
        CallManager.getInstance().notifyOnCallEnded();
    }

    @Override
    public void onCanAddCallChanged(boolean canAddCall) {
        Log.d("org.bralalio", String.format("onCanAddCallChanged Can_Add_Call: %s", canAddCall ? "True" : "False"));
    }
}
