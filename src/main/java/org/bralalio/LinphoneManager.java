/*
 * Keeps one process-wide SIP engine core, built from a config file in the app's private files
 * directory, and reacts to that core's call events. createAndStart builds the single instance and
 * its core, destroy tears both down, and the static getters hand out the instance or core under
 * the class lock. restartCore swaps in a fresh core while registered listeners are told in three
 * phases: before anything changes, just before the old core goes down, and once the new core is
 * up. An incoming call either opens the incoming-call screen or is ended while a GSM call is
 * flagged busy.
 */
package org.bralalio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.provider.Settings;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Holds the SIP engine core for the whole app. Created and destroyed by LinphoneService.
 */
public class LinphoneManager implements LinphoneCoreListener {

    /**
     * The phases run in declared order across all listeners: every listener gets
     * onCoreRestartBegin, then every listener gets onCorePreDown while the old core still stands,
     * then every listener gets onCoreRestartEnd once getLc returns the new core.
     */
    public interface CoreRestartListener {
        void onCoreRestartBegin();
        void onCorePreDown();
        void onCoreRestartEnd();
    }

    private static LinphoneManager instance;
    /**
     * Set from outside and read on each incoming SIP call; it starts true, so calls get through
     * until something reports the GSM line as busy.
     */
    private static boolean sGsmIdle = true;

    private final Context mServiceContext;
    private final String mConfigFile;
    private LinphoneCore mLc;
    private final List<CoreRestartListener> mCoreRestartListeners = new ArrayList<>();

    private LinphoneManager(Context c) {
        mServiceContext = c;
        // The same path goes to every startCore call, so a restarted core is built from the same
        // file.
        mConfigFile = c.getFilesDir().getAbsolutePath() + "/.linphonerc";
    }

    /**
     * A second call throws instead of replacing the instance, so destroy must run first; the core
     * exists before the instance is returned.
     */
    static synchronized LinphoneManager createAndStart(Context c) {
        if (instance != null)
            throw new RuntimeException("Linphone Manager has already initialized");

        instance = new LinphoneManager(c);
        instance.startCore();
        return instance;
    }

    /**
     * Does nothing when no manager exists; the core is destroyed before the instance is cleared,
     * and getLc returns null afterwards.
     */
    static synchronized void destroy() {
        if (instance == null)
            return;

        instance.stopCore();
        instance = null;
    }

    public static synchronized boolean isInstanciated() {
        return instance != null;
    }

    public static synchronized LinphoneManager getInstance() {
        if (instance == null)
            throw new RuntimeException("LinphoneManager should be created before accessed!");

        return instance;
    }

    /**
     * Returns null instead of throwing when no manager exists, unlike getInstance.
     */
    public static synchronized LinphoneCore getLc() {
        return instance == null ? null : instance.mLc;
    }

    public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
        return getLc();
    }

    public static void setGsmIdle(boolean gsmIdle) {
        sGsmIdle = gsmIdle;
    }

    public Context getContext() {
        return mServiceContext;
    }

    private void startCore() {
        // The manager passes itself as the core's listener, which is how call events reach
        // callState.
        mLc = LinphoneCoreFactory.instance().createLinphoneCore(this, mConfigFile);
    }

    private void stopCore() {
        if (mLc != null) {
            // Clearing mLc after destroy makes a repeated stopCore call do nothing.
            mLc.destroy();
            mLc = null;
        }
    }

    public void addCoreRestartListener(CoreRestartListener listener) {
        // Duplicates are ignored, so each listener is told only once per phase.
        if (!mCoreRestartListeners.contains(listener)) {
            mCoreRestartListeners.add(listener);
        }
    }

    public void removeCoreRestartListener(CoreRestartListener listener) {
        mCoreRestartListeners.remove(listener);
    }

    /**
     * Destroys the core and creates it again from the saved configuration, telling the restart
     * listeners before, while the old core still stands, and after. Listeners may remove
     * themselves while they are told.
     */
    void restartCore() {
        for (CoreRestartListener listener : new ArrayList<>(mCoreRestartListeners)) {
            listener.onCoreRestartBegin();
        }
        for (CoreRestartListener listener : new ArrayList<>(mCoreRestartListeners)) {
            listener.onCorePreDown();
        }
        // Stop must come before start: startCore overwrites mLc, so the reverse order would
        // destroy the new core and leave the old one running.
        stopCore();
        startCore();
        for (CoreRestartListener listener : new ArrayList<>(mCoreRestartListeners)) {
            listener.onCoreRestartEnd();
        }
    }

    public void acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
        try {
            mLc.acceptCallWithParams(call, params);
        } catch (LinphoneCoreException e) {
            Timber.e(e, "Accepting the call failed");
        }
    }

    public void routeAudioToSpeaker() {
        mLc.enableSpeaker(true);
    }

    public void routeAudioToReceiver() {
        mLc.enableSpeaker(false);
    }

    /**
     * Plays the key's tone on this phone when the system setting for dial pad tones is on.
     */
    public void playDtmf(ContentResolver r, char dtmf) {
        // A missing setting counts as on, through the default of 1.
        if (Settings.System.getInt(r, Settings.System.DTMF_TONE_WHEN_DIALING, 1) == 0)
            return;

        // The key's position in this string is its tone number; for example '5' gives 5, '*' gives
        // 10 and '#' gives 11, and any other character plays nothing.
        int tone = "0123456789*#".indexOf(dtmf);
        if (tone < 0)
            return;

        // 80 is the volume on ToneGenerator's 0 to 100 scale; the tone started below lasts 150 ms.
        ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
        // The DTMF tones of ToneGenerator are numbered in this same order.
        generator.startTone(tone, 150);
    }

    @Override
    public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
        // States other than IncomingReceived are ignored.
        if (state == LinphoneCall.State.IncomingReceived && !sGsmIdle) {
            // Busy in a GSM call: the SIP call is declined.
            lc.terminateCall(call);
        } else if (state == LinphoneCall.State.IncomingReceived) {
            Intent intent = new Intent(mServiceContext, IncomingCallActivity.class);
            // NEW_TASK is needed to start an activity from a context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mServiceContext.startActivity(intent);
        }
    }
}
