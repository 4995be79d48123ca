package org.bralalio;

import org.bralalio.events.XMPPRosterEvent;
import org.bralalio.xmpp.model.XMPPChatMessage;

/**
 * Marker base type. Each nested interface carries exactly one callback, so a class implements only
 * the events it needs.
 */
interface BralalioListener {

    interface XMPPOnRosterLoadedListener extends BralalioListener {
        void onXMPPRosterLoaded();
    }

    interface XMPPOnRosterChangedListener extends BralalioListener {
        /**
         * type says what kind of roster change happened. address and status describe the affected
         * entry.
         */
        void onXMPPRosterChanged(XMPPRosterEvent.Type type, String address, String status);
    }

    interface XMPPOnMessageReceivedListener extends BralalioListener {
        void onXMPPMessageReceived(XMPPChatMessage message, int notificationId);
    }

    interface XMPPOnConferenceChangedListener extends BralalioListener {
        void onXMPPConferenceChanged(int conferenceEventType, String sender, String message);
    }

    interface ConnectivityChangedListener extends BralalioListener {
        void onConnectivityChanged(int newNetworkType);
    }

    interface UiNotificationListener extends BralalioListener {
        void onNotify(int incomingState);
    }
}
