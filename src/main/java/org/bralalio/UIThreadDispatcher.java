/*
 * Posts runnables to a handler on the main looper, so they run later on the main thread even when
 * dispatch is called from the main thread itself.
 */
package org.bralalio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread, from any thread.
 */
public class UIThreadDispatcher {
    private static final Handler mHandler = new Handler(Looper.getMainLooper());

    public static void dispatch(Runnable runnable) {
        mHandler.post(runnable);
    }
}
