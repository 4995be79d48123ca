// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

/** Which side started a call. */
public enum CallDirection {
    Incoming,
    Outgoing
}
