// Stand-in for Google Play services' ResultCallback (not to be had here: the served client needs
// the Google Play services app, which no machine here has). Receives a PendingResult's result.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
