/*
 * Counts the app's started activities to tell whether any of them is visible. The first get
 * creates the single instance and registers it with the Application of the given activity. After
 * that, the framework's start and stop callbacks raise and lower the count, and isInBackground is
 * true exactly when the count is zero. The other lifecycle callbacks are needed by the interface
 * but do nothing.
 */
package org.bralalio;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells whether the app is in the background: no activity of the app is started. Only activities
 * started after the first get are counted, so the first get belongs in LinphoneActivity.onCreate.
 */
public class BackgroundManager implements Application.ActivityLifecycleCallbacks {
    private static BackgroundManager instance;

    /**
     * Volatile, so that isInBackground called from another thread sees the latest count written by
     * the lifecycle callbacks.
     */
    private volatile int mStartedActivities;

    public static synchronized BackgroundManager get(Activity activity) {
        if (instance == null) {
            instance = new BackgroundManager();
            // Registration happens only once, through the first caller's activity; on later calls
            // the argument is not used.
            activity.getApplication().registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public boolean isInBackground() {
        return mStartedActivities == 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mStartedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count never goes below zero. An activity started before registration is stopped
        // without a matching start; without this floor the count would become -1 and
        // isInBackground would stay false for good.
        if (mStartedActivities > 0) {
            mStartedActivities--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
