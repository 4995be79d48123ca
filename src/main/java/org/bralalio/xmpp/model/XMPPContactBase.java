/*
 * Holds the JID and Type shared by roster and conference entries. The no-argument constructor
 * leaves jid null and starts as NORMAL_CHAT.
 */
package org.bralalio.xmpp.model;

/**
 * Common base of roster entries and conference rooms: the JID and the kind of contact.
 */
public class XMPPContactBase
{
    /**
     * Kind of contact. The ordinal is stored in the database, in parcels and in XMPPChatRoom,
     * so the order of the constants must not change.
     */
    public enum Type
    {
        NORMAL_CHAT, CONFERENCE, SYSTEM, SUBSCRIBING
    }

    /**
     * These fields are protected, so subclasses may set them directly; the setters also accept
     * null for jid or type.
     */
    protected String jid;
    protected Type type;

    public XMPPContactBase()
    {
        this.type = Type.NORMAL_CHAT;
    }

    public XMPPContactBase( String jid, Type type )
    {
        this.jid = jid;
        this.type = type;
    }

    public String getJid()
    {
        return jid;
    }

    public void setJid( String jid )
    {
        this.jid = jid;
    }

    public Type getType()
    {
        return type;
    }

    public void setType( Type type )
    {
        this.type = type;
    }
}
