// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/**
 * One call held by the core. Its state is changed only by the core (and by the far-end methods of
 * LinphoneCore); every change is told to the core's listeners.
 */
public class LinphoneCall {

    /** The states a call goes through. */
    public enum State {
        /** A remote party calls in. */
        IncomingReceived,
        /** An outgoing call was just created. */
        OutgoingInit,
        /** The outgoing call is on its way. */
        OutgoingProgress,
        /** The remote party's phone rings. */
        OutgoingRinging,
        /** The call was answered. */
        Connected,
        /** The call is up (it would carry media). */
        StreamsRunning,
        /** Being put on hold here. */
        Pausing,
        /** On hold here. */
        Paused,
        /** Coming back from hold. */
        Resuming,
        /** Put on hold by the remote party. */
        PausedByRemote,
        /** The call is over. */
        CallEnd,
        /** The core has let go of the call; it is no longer in getCalls(). */
        Released
    }

    private final CallDirection mDirection;
    private final LinphoneAddress mRemote;
    private final LinphoneCallLog mLog;
    /**
     * A call here only ever takes the states listed above; liblinphone's call states also include
     * Error and early-media states, which never occur in this stub.
     */
    private State mState;
    private LinphoneCallParams mParams;
    boolean mInConference;
    boolean mWasConference;
    long mConnectedAt;
    long mEndedAt;
    private final StringBuilder mDtmfs = new StringBuilder();

    LinphoneCall(CallDirection direction, LinphoneAddress remote, LinphoneCallLog log, LinphoneCallParams params, State initial) {
        mDirection = direction;
        mRemote = remote;
        mLog = log;
        mParams = params;
        mState = initial;
    }

    public State getState() {
        return mState;
    }

    void setState(State state) {
        mState = state;
    }

    /** A copy of this call's params; changing it changes nothing until LinphoneCore.updateCall. */
    public LinphoneCallParams getCurrentParamsCopy() {
        return mParams.copy();
    }

    void setParams(LinphoneCallParams params) {
        mParams = params.copy();
    }

    public LinphoneAddress getRemoteAddress() {
        return mRemote;
    }

    public CallDirection getDirection() {
        return mDirection;
    }

    /** The call's log entry; its status and duration are final once the call has ended. */
    public LinphoneCallLog getCallLog() {
        return mLog;
    }

    public boolean isInConference() {
        return mInConference;
    }

    /** Seconds since the call was answered (until its end); 0 while not answered. */
    public int getDuration() {
        if (mConnectedAt == 0) {
            return 0;
        }
        long end = mEndedAt != 0 ? mEndedAt : System.currentTimeMillis();
        return (int) ((end - mConnectedAt) / 1000);
    }

    void addDtmf(char c) {
        mDtmfs.append(c);
    }

    /** For tests: the DTMF digits sent in this call so far, in order. */
    public String getSentDtmfs() {
        return mDtmfs.toString();
    }
}
