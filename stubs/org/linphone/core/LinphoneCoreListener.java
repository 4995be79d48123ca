// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/** Told of registration and call state changes, on the thread that caused them. */
public interface LinphoneCoreListener {

    /**
     * The empty default bodies let a listener leave out these callbacks here, whereas in
     * liblinphone's Java API the listener methods are abstract, so an implementation must define
     * them all.
     */
    default void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
    }

    default void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
    }
}
