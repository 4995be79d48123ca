// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/** Thrown when the engine refuses a request (bad address, unknown codec, wrong call state). */
public class LinphoneCoreException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Only the message constructor exists in this stub; liblinphone's class also has constructors
     * that take a cause.
     */
    public LinphoneCoreException(String message) {
        super(message);
    }
}
