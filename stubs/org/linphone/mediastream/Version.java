// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.mediastream;

import android.os.Build;

/** Android API level checks. */
public final class Version {
    public static final int API11_HONEYCOMB_30 = 11;

    private Version() {
    }

    /** True when the running Android API level is lower than the given one. */
    public static boolean sdkStrictlyBelow(int level) {
        return Build.VERSION.SDK_INT < level;
    }
}
