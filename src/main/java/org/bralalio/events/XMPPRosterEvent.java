/*
 * Immutable roster event that pairs a Type with a JID string and an alias string, all fixed in the
 * constructor and returned unchanged by the getters.
 */
package org.bralalio.events;

/**
 * Event for posting XMPP Roster
 */
public class XMPPRosterEvent {
    public enum Type{
        SUBSCRIBED, UNSUBSCRIBED,
        PRESENCE_CHANGED,
        ROSTER_ADDED, ROSTER_UPDATED,
        ROSTER_DELETED
    }

    private final Type mEventType;
    private final String mRosterJid;
    private final String mRosterAlias;

    /**
     * Stores the arguments as given, with no null or format checks.
     */
    public XMPPRosterEvent(Type type, String jid, String alias){
        mEventType = type;
        mRosterJid = jid;
        mRosterAlias = alias;
    }
    public Type getEventType(){
        return mEventType;
    }
    public String getRosterJid(){
        return mRosterJid;
    }
    public String getRosterAlias(){
        return mRosterAlias;
    }
}
