// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/** A codec the core offers: its MIME name, clock rate and whether it is enabled. */
public class PayloadType {
    private final String mMime;
    private final int mRate;
    private boolean mEnabled;

    PayloadType(String mime, int rate, boolean enabled) {
        mMime = mime;
        mRate = rate;
        mEnabled = enabled;
    }

    public String getMime() {
        return mMime;
    }

    boolean isEnabled() {
        return mEnabled;
    }

    void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public String toString() {
        return mMime + "/" + mRate;
    }
}
