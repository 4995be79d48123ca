/*
 * Holds one chat message as plain fields. It also keeps an optional image as a Bitmap or as a URL.
 * Each constructor fills a different subset, and skipped fields keep the Java defaults 0, false or
 * null, so which getters are meaningful depends on how the object was built. The status is kept as
 * a raw int and converted to BralalioXMPPChatMessage.State only when read. isConferenceMessage
 * classifies the chat from its jid alone.
 */
package org.bralalio.xmpp.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.bralalio.xmpp.BralalioXMPPChatMessage;

public class XMPPChatMessage {

    private int id;
    private String jid;
    private String message;
    private String logString;
    private String timestamp;
    private String pid;
    private String url;
    private boolean incoming;
    private boolean isRead;
    private int type;
    private int deliveryStatus;
    private int priority;
    private Bitmap image = null;

    /**
     * setStatus stores the int unchanged, and getStatus converts it through State.formInt on every
     * call.
     */
    private int status;

    public XMPPChatMessage() {

    }


    /**
     * Decodes the raw bytes into a Bitmap at construction. A null array leaves image null, and
     * BitmapFactory also returns null for bytes it cannot decode. id, pid, type and isRead keep
     * their defaults.
     */
    public XMPPChatMessage(String _Jid,
                           String _message,
                           String _logString,
                           byte[] _rawImage,
                           String _timestamp,
                           boolean _incoming,
                           int status,
                           int deliveryStatus) {
        super();
        this.jid = _Jid;
        this.message = _message;
        this.logString = _logString;
        this.timestamp = _timestamp;
        this.incoming = _incoming;
        this.status = status;
        this.image = _rawImage != null ? BitmapFactory.decodeByteArray(_rawImage, 0, _rawImage.length) : null;
        this.deliveryStatus = deliveryStatus;
    }


    /**
     * Takes an already decoded Bitmap plus the read flag. deliveryStatus, id, pid and type keep
     * their defaults.
     */
    public XMPPChatMessage(String _jid, String _message, String _logString, Bitmap _image, String _timestamp, boolean _incoming,
                           int status, boolean isRead) {
        super();
        this.jid = _jid;
        this.message = _message;
        this.logString = _logString;
        this.timestamp = _timestamp;
        this.incoming = _incoming;
        this.status = status;
        this.image = _image;
        this.isRead = isRead;
    }

    /**
     * Sets the numeric id and pid but leaves status, image, url, type and isRead unset. getStatus
     * therefore converts the default 0.
     */
    public XMPPChatMessage(int _id,
                           String _jid,
                           String _message,
                           String _logString,
                           String _timestamp,
                           boolean _incoming,
                           int _delivery_status,
                           String _pid) {
        super();
        this.id = _id;
        this.jid = _jid;
        this.message = _message;
        this.logString = _logString;
        this.timestamp = _timestamp;
        this.incoming = _incoming;
        this.deliveryStatus = _delivery_status;
        this.pid = _pid;
    }

    /**
     * Carries an image URL instead of a Bitmap, along with the message type. id, status and isRead
     * keep their defaults.
     */
    public XMPPChatMessage(String _jid, String _message, String _logString, String _timestamp, boolean _incoming,
                           int _delivery_status, String _pid, int _type, String _imageUrl) {
        super();
        this.jid = _jid;
        this.message = _message;
        this.logString = _logString;
        this.timestamp = _timestamp;
        this.incoming = _incoming;
        this.deliveryStatus = _delivery_status;
        this.pid = _pid;
        this.url = _imageUrl;
        this.type = _type;
    }

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLogString() {
        // A null log string is returned as "", so callers need no null check.
        return logString == null ? "" : logString;
    }

    public void setLogString(String logString) {
        this.logString = logString;
    }

    /**
     * @return the timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the timestamp to set
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the incoming
     */
    public boolean isIncoming() {
        return incoming;
    }

    /**
     * @param incoming the incoming to set
     */
    public void setIncoming(boolean incoming) {
        this.incoming = incoming;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * @return the status
     */
    public BralalioXMPPChatMessage.State getStatus() {
        return BralalioXMPPChatMessage.State.formInt(status);
    }


    /**
     * @return the image
     */
    public Bitmap getImage() {
        return image;
    }


    public boolean isRead() {
        return isRead;
    }


    public String getUrl() {
        return url;
    }


    public void setUrl(String url) {
        this.url = url;
    }


    @Override
    public String toString() {
        // Fields are concatenated as they are, so a null message or url prints as "null", and
        // status prints as its raw int.
        return id + " : " + message + " (" + url + ") " + "@ " + timestamp
                + ", read= " + isRead + ", incoming= " + incoming + ", status = " + status + ", type = " + this.getType();
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    public String getPid() {
        return pid;
    }


    public void setPid(String pid) {
        this.pid = pid;
    }


    public int getDeliveryStatus() {
        return deliveryStatus;
    }


    public void setDeliveryStatus(int deliveryStatus) {
        this.deliveryStatus = deliveryStatus;
    }

    public boolean isConferenceMessage() {
        return jid.contains("@conference");
    }
}
