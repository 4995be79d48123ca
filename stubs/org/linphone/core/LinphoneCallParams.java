// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/** Settings of one call: video on or off, low-bandwidth mode. */
public class LinphoneCallParams {
    private boolean mVideoEnabled;
    private boolean mLowBandwidth;

    LinphoneCallParams() {
    }

    LinphoneCallParams copy() {
        LinphoneCallParams p = new LinphoneCallParams();
        p.mVideoEnabled = mVideoEnabled;
        p.mLowBandwidth = mLowBandwidth;
        return p;
    }

    public boolean getVideoEnabled() {
        return mVideoEnabled;
    }

    public void setVideoEnabled(boolean enabled) {
        mVideoEnabled = enabled;
    }

    public void enableLowBandwidth(boolean enable) {
        // Only stored here; liblinphone lowers the call's bitrate for it.
        mLowBandwidth = enable;
    }
}
