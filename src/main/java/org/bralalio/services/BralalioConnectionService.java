/*
 * Bridges the engine's SIP calls and the Android telecom framework in both directions. Engine
 * events reach the service through mCoreListener, which onCreate adds. An incoming call is
 * announced with addNewIncomingCall, and an outgoing one starts with onOutgoingSipCall calling
 * placeCall. In both cases telecom then calls onCreateIncomingConnection or
 * onCreateOutgoingConnection, which wraps the call saved in mPendingCall. Telecom's requests on a
 * SipConnection only change its state, and onStateChanged turns each state into the matching
 * CallManager action. The static instance is non-null only between onCreate and onDestroy, and the
 * static helpers depend on it.
 */
package org.bralalio.services;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Conference;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import org.bralalio.CallManager;
import org.bralalio.LinphoneManager;
import org.bralalio.R;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;

/**
 * Hands the SIP calls of the engine to the Android telecom framework (API 23), through a SIP phone
 * account that the app's service registers when it starts. Each call is a Connection; what telecom
 * does to a connection (answer, hold, hang up) is done to its SIP call through CallManager.
 */
@TargetApi(Build.VERSION_CODES.M)
public class BralalioConnectionService extends ConnectionService {
    /**
     * Set at the end of onCreate and cleared first in onDestroy, so null means telecom has not
     * bound the service or has released it.
     */
    private static BralalioConnectionService instance;

    /**
     * Built in onCreate with the same component and id "sip" as registerPhoneAccount uses, so
     * getPhoneAccount and the call extras refer to the registered account.
     */
    private PhoneAccountHandle mPhoneAccountHandle;
    /** The SIP call for which telecom is about to ask a connection. */
    private LinphoneCall mPendingCall;

    private final LinphoneCoreListener mCoreListener = new LinphoneCoreListener() {
        @Override
        public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
            // When the account is missing or disabled, telecom is not told of the incoming call at
            // all.
            if (state == LinphoneCall.State.IncomingReceived && isSipAccountEnabled()) {
                mPendingCall = call;
                // mPendingCall is set before this call because telecom later answers it with
                // onCreateIncomingConnection, which reads that field.
                getTelecomManager().addNewIncomingCall(mPhoneAccountHandle, new Bundle());
            } else if (state == LinphoneCall.State.StreamsRunning && call.getDirection() == CallDirection.Outgoing) {
                // For an outgoing call, streams running means the remote side has answered.
                CallManager.getInstance().informOutgoingCallAnswered(call);
            } else if (state == LinphoneCall.State.CallEnd) {
                if (call.getCallLog().getStatus() == LinphoneCallLog.CallStatus.Missed) {
                    CallManager.getInstance().informMissedCall(call);
                }
                // A connection already disconnected (hung up here, missed) keeps its cause.
                for (Connection connection : getAllConnections()) {
                    // The cast holds because both connection factories of this service return only
                    // SipConnection. Calls are matched by identity, and connections already
                    // disconnected are skipped so their LOCAL or REJECTED cause stays.
                    if (((SipConnection) connection).mCall == call && connection.getState() != Connection.STATE_DISCONNECTED) {
                        // REMOTE because the end came from the engine and not from a telecom
                        // request on this connection.
                        connection.setDisconnected(new DisconnectCause(DisconnectCause.REMOTE));
                    }
                }
            }
        }
    };

    public static boolean isReady() {
        return instance != null;
    }

    public static BralalioConnectionService instance() {
        return instance;
    }

    /** Whether the SIP phone account is registered with telecom and enabled by the user. */
    public static boolean isSipAccountEnabled() {
        if (instance == null) {
            return false;
        }
        // getPhoneAccount gives null for a handle that was never registered, which counts as not
        // enabled.
        PhoneAccount account = instance.getTelecomManager().getPhoneAccount(instance.mPhoneAccountHandle);
        return account != null && account.isEnabled();
    }

    /**
     * Registers the SIP phone account, when the app's service starts: telecom binds this service
     * only for a registered account, once the user has enabled it in the device's calling accounts.
     */
    public static void registerPhoneAccount(Context context) {
        ((TelecomManager) context.getSystemService(TELECOM_SERVICE)).registerPhoneAccount(PhoneAccount.builder(
                new PhoneAccountHandle(new ComponentName(context, BralalioConnectionService.class), "sip"), context.getString(R.string.app_name))
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
                .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The id "sip" must match the one in registerPhoneAccount, or the lookups in
        // isSipAccountEnabled find no account.
        mPhoneAccountHandle = new PhoneAccountHandle(new ComponentName(this, BralalioConnectionService.class), "sip");
        // With no engine available here, no listener is added, and engine events never reach
        // telecom for the life of this service instance.
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.addListener(mCoreListener);
        }
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before the listener is removed, so isSipAccountEnabled reports false from this
        // point on.
        instance = null;
        LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (lc != null) {
            lc.removeListener(mCoreListener);
        }
        super.onDestroy();
    }

    private TelecomManager getTelecomManager() {
        return (TelecomManager) getSystemService(TELECOM_SERVICE);
    }

    /** Asks telecom to place the outgoing SIP call the engine has just started. */
    public void onOutgoingSipCall(LinphoneCall call) {
        // Stored before placeCall, since telecom's later onCreateOutgoingConnection builds its
        // connection from this field.
        mPendingCall = call;
        Bundle extras = new Bundle();
        // The account extra routes the call to this service's SIP account instead of the device's
        // default calling account.
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mPhoneAccountHandle);
        getTelecomManager().placeCall(Uri.parse(call.getRemoteAddress().asStringUriOnly()), extras);
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        // The handle and request are not read; the connection always wraps the last call stored in
        // mPendingCall.
        SipConnection connection = new SipConnection(mPendingCall);
        connection.setDialing();
        return connection;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        // Starts in the ringing state; telecom's answer or reject then arrives through onAnswer or
        // onReject.
        SipConnection connection = new SipConnection(mPendingCall);
        connection.setRinging();
        return connection;
    }

    /** Merges the SIP calls into the engine's conference and the two connections into one telecom conference. */
    @Override
    public void onConference(Connection connection1, Connection connection2) {
        // The engine-side merge is done first through CallManager, then telecom's view is built to
        // match it.
        CallManager.getInstance().createOrJoinConference();
        // Conference is abstract, so an empty anonymous subclass is enough to instantiate it.
        Conference conference = new Conference(mPhoneAccountHandle) {
        };
        conference.addConnection(connection1);
        conference.addConnection(connection2);
        conference.setActive();
        // Registers the conference with telecom; without this the merged call is not shown as one.
        addConference(conference);
    }

    /** One SIP call; every state telecom gives it is carried out on the call. */
    private class SipConnection extends Connection {
        private final LinphoneCall mCall;

        SipConnection(LinphoneCall call) {
            mCall = call;
            // Telecom shows the remote SIP URI as the call's address.
            setAddress(Uri.parse(call.getRemoteAddress().asStringUriOnly()), TelecomManager.PRESENTATION_ALLOWED);
            String name = call.getRemoteAddress().getDisplayName();
            // Falls back to the user part of the remote address when no display name is set.
            setCallerDisplayName(name != null ? name : call.getRemoteAddress().getUserName(), TelecomManager.PRESENTATION_ALLOWED);
            setConnectionCapabilities(CAPABILITY_HOLD | CAPABILITY_SUPPORT_HOLD | CAPABILITY_MUTE);
            // Marks the audio as VoIP, so telecom does not treat it as a cellular call.
            setAudioModeIsVoip(true);
        }

        @Override
        public void onStateChanged(int state) {
            // The on-callbacks below only set a state, and the action on the SIP call is taken
            // here. For example, onHold calls setOnHold, which arrives here as STATE_HOLDING,
            // which then calls holdCall.
            switch (state) {
                case STATE_ACTIVE:
                    // Only one of the two applies: answering a ringing call, resuming a held one.
                    CallManager.getInstance().answerCall(mCall);
                    CallManager.getInstance().unholdCall(mCall);
                    break;
                case STATE_HOLDING:
                    CallManager.getInstance().holdCall(mCall);
                    break;
                case STATE_DISCONNECTED:
                    CallManager.getInstance().disconnectCall(mCall);
                    // Releases the connection from telecom once its SIP call has been ended.
                    destroy();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onAnswer() {
            setActive();
        }

        @Override
        public void onReject() {
            // Leads to STATE_DISCONNECTED, and so to disconnectCall, with REJECTED as the cause
            // telecom reports.
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
        }

        @Override
        public void onDisconnect() {
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
        }

        @Override
        public void onHold() {
            setOnHold();
        }

        @Override
        public void onUnhold() {
            setActive();
        }

        @Override
        public void onPlayDtmfTone(char c) {
            CallManager.getInstance().playDtmf(getContentResolver(), c);
        }

        @Override
        public void onStopDtmfTone() {
            CallManager.getInstance().stopDtmf();
        }

        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            // Only the mute flag is carried over; audio route changes in the new state are
            // ignored.
            CallManager.getInstance().muteCall(state.isMuted());
        }
    }
}
