/*
 * Models an XMPP group chat room as a contact whose type is always set to CONFERENCE by the
 * constructors shown. It adds room name, subject, description, nickname and ownership, joined,
 * password and role values to the jid kept in XMPPContactBase. The room JID is that inherited jid
 * field, read and written through getRoomJID and setRoomJID. The object can be written to and
 * rebuilt from an Android Parcel. writeToParcel and readFromParcel use the same field order and
 * store booleans as 1 or 0.
 */
package org.bralalio.xmpp.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object representation of Conference Room (XMPP GroupChat)
 */
public class XMPPConference extends XMPPContactBase implements Parcelable {

    private String roomName;
    private String subject;
    private String description;
    private boolean isOwner;
    private boolean isJoined;
    private String nickname;
    private boolean isPasswordProtected;
    /**
     * Kept as a raw int. The no-argument and field constructors both start it at 0, and only the
     * parcel carries another value.
     */
    private int role;


    public XMPPConference(Parcel source) {
        super();
        readFromParcel(source);
    }

    /**
     * Must mirror writeToParcel field for field. type is not in the parcel, so it is set to
     * CONFERENCE after the reads.
     */
    private void readFromParcel(Parcel source) {
        this.roomName = source.readString();
        this.jid = source.readString();
        this.subject = source.readString();
        this.description = source.readString();
        // Booleans travel as ints, and only 1 reads back as true.
        this.isOwner = (source.readInt() == 1);
        this.isJoined = (source.readInt() == 1);
        this.nickname = source.readString();
        this.isPasswordProtected = (source.readInt() == 1);
        this.role = source.readInt();

        this.type = Type.CONFERENCE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The room JID goes second, straight from the inherited jid field, matching the second
        // read in readFromParcel.
        dest.writeString(roomName);
        dest.writeString(jid);
        dest.writeString(subject);
        dest.writeString(description);
        dest.writeInt(isOwner ? 1 : 0);
        dest.writeInt(isJoined ? 1 : 0);
        dest.writeString(nickname);
        dest.writeInt(isPasswordProtected ? 1 : 0);
        dest.writeInt(role);
    }

    /**
     * createFromParcel delegates to the Parcel constructor, so every parceled conference is
     * rebuilt through readFromParcel.
     */
    @SuppressWarnings("hiding")
    public static final Creator<XMPPConference> CREATOR = new Creator<XMPPConference>() {

        @Override
        public XMPPConference[] newArray(int size) {
            return new XMPPConference[size];
        }

        @Override
        public XMPPConference createFromParcel(Parcel in) {
            return new XMPPConference(in);
        }
    };

    /**
     * Starts a conference with no owner, no password, empty subject and description, and role 0.
     * roomName and nickname are left null, and isJoined is false.
     */
    public XMPPConference() {
        this.type = Type.CONFERENCE;
        isOwner = false;
        isPasswordProtected = false;
        description = "";
        subject = "";
        role = 0;
    }

    /**
     * Passes the room JID and CONFERENCE to the XMPPContactBase constructor rather than assigning
     * those fields here. role always starts at 0.
     */
    public XMPPConference(String _roomName, String _roomJID, String _subject,
                          String _description, boolean _isOwner, boolean _isJoinded,
                          boolean _isPasswordProtected,
                          String _nickname) {
        super(_roomJID, Type.CONFERENCE);
        this.roomName = _roomName;
        this.subject = _subject;
        this.description = _description;
        this.isOwner = _isOwner;
        this.isJoined = _isJoinded;
        this.nickname = _nickname;
        this.isPasswordProtected = _isPasswordProtected;
        this.role = 0;
    }

    /**
     * @return the isJoined
     */
    public boolean isJoined() {
        return isJoined;
    }

    /**
     * @param isJoined the isJoined to set
     */
    public void setJoined(boolean isJoined) {
        this.isJoined = isJoined;
    }

    /**
     * @return the roomName
     */
    public String getRoomName() {
        return roomName;
    }

    /**
     * @param roomName the roomName to set
     */
    public void setRoomName(String roomName) {
        this.roomName = roomName;
    }

    /**
     * @return the roomJID
     */
    public String getRoomJID() {
        return jid;
    }

    /**
     * @param roomJID the roomJID to set
     */
    public void setRoomJID(String roomJID) {
        this.jid = roomJID;
    }

    /**
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the isOwner
     */
    public boolean isOwner() {
        return isOwner;
    }

    /**
     * @param isOwner the isOwner to set
     */
    public void setOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    /**
     * @return the nickname
     */
    public String getNickname() {
        return nickname;
    }

    /**
     * @param nickname the nickname to set
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setPasswordProtected(boolean isPasswordProtected) {
        this.isPasswordProtected = isPasswordProtected;
    }

    public boolean isPasswordProtected() {
        return isPasswordProtected;
    }

}
