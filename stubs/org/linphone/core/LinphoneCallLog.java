// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/** The record of one finished call, kept by the core (LinphoneCore.getCallLogs). */
public class LinphoneCallLog {

    /** How a call ended. */
    public enum CallStatus {
        /** It was answered. */
        Success,
        /** The caller gave up before it was answered. */
        Aborted,
        /** An incoming call nobody answered. */
        Missed,
        /** The callee refused it. */
        Declined
    }

    private final String mCallId;
    private final CallDirection mDirection;
    private final LinphoneAddress mFrom;
    private final LinphoneAddress mTo;
    private final long mTimestamp;
    private CallStatus mStatus = CallStatus.Aborted;
    private int mDuration;
    private boolean mWasConference;

    LinphoneCallLog(String callId, CallDirection direction, LinphoneAddress from, LinphoneAddress to, long timestamp) {
        mCallId = callId;
        mDirection = direction;
        mFrom = from;
        mTo = to;
        mTimestamp = timestamp;
    }

    void finish(CallStatus status, int durationSeconds, boolean wasConference) {
        mStatus = status;
        mDuration = durationSeconds;
        mWasConference = wasConference;
    }

    public CallDirection getDirection() {
        return mDirection;
    }

    public LinphoneAddress getFrom() {
        return mFrom;
    }

    public LinphoneAddress getTo() {
        return mTo;
    }

    public CallStatus getStatus() {
        return mStatus;
    }

    /** Seconds from the answer to the end; 0 for a call never answered. */
    public int getCallDuration() {
        return mDuration;
    }

    public String getCallId() {
        return mCallId;
    }

    /** When the call started, in milliseconds since 1970. */
    public long getTimestamp() {
        return mTimestamp;
    }

    public boolean wasConference() {
        return mWasConference;
    }
}
