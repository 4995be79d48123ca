/*
 * Groups the app's event callback contracts for roster load, roster change, incoming message,
 * conference change, connectivity change and UI notification, each one a sub-interface of a common
 * marker.
 */
package org.bralalio;

import org.bralalio.events.XMPPRosterEvent;
import org.bralalio.xmpp.model.XMPPChatMessage;

/**
 * The empty parent interface lets a listener of any of these kinds be held or passed under one
 * type.
 */
interface BralalioListener {

    interface XMPPOnRosterLoadedListener extends BralalioListener {
        void onXMPPRosterLoaded();
    }

    interface XMPPOnRosterChangedListener extends BralalioListener {
        /**
         * type says what kind of roster change happened. jid and name describe the affected
         * entry.
         */
        void onXMPPRosterChanged(XMPPRosterEvent.Type type, String jid, String name);
    }

    interface XMPPOnMessageReceivedListener extends BralalioListener {
        void onXMPPMessageReceived(XMPPChatMessage message, int request);
    }

    interface XMPPOnConferenceChangedListener extends BralalioListener {
        void onXMPPConferenceChanged(int conferenceEventType, String room, String participant);
    }

    interface ConnectivityChangedListener extends BralalioListener {
        void onConnectivityChanged(int status);
    }

    interface UiNotificationListener extends BralalioListener {
        void onNotify(int code);
    }
}
