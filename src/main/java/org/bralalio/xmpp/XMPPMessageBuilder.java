package org.bralalio.xmpp;

import org.bralalio.xmpp.model.XMPPContactBase;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Message.Type;

/**
 * XMPPMessageBuilder is a central place to create {@link Message} of XMPP.
 */
public class XMPPMessageBuilder {

	/**
	 * Only the chat type is set; the recipient, body and id are left to the caller.
	 */
	public static Message buildChatMessage() {
		Message message = new Message();
		message.setType(Type.chat);
		return message;
	}

	/**
	 * Build a standard message of XMPP but it contains a photo url.
	 * 
	 * @param jid
	 *          Jabber ID.
	 * @param photoUrl
	 *          A Photo's url.
	 * @param address
	 *          A current location.
	 * @param type
	 *          Message type: normal chat or conference.
	 * 
	 * @return A standard XMPP message with a photo.
	 */
	public static Message buildPhotoMessage(String jid, String photoUrl,
	    String address, XMPPContactBase.Type type) {
		// type must be NORMAL_CHAT or CONFERENCE for a message to be created.
		Message message = null;
		if (type == XMPPContactBase.Type.NORMAL_CHAT) {
			message = new Message(jid, Type.chat);
		} else if (type == XMPPContactBase.Type.CONFERENCE) {
			message = new Message(jid, Type.groupchat);
		}

		// The URL travels in a custom "photo" element, not in the body.
		DefaultExtensionElement ext = new DefaultExtensionElement("photo",
		    "http://bralalio.net");
		ext.setValue("url", photoUrl);
		message.addExtension(ext);

		// A non-empty address becomes the body and adds an empty geoloc element. Otherwise the
		// body is set to "" instead of being left unset.
		if (address != null && !address.isEmpty()) {
			message.setBody(address);
			DefaultExtensionElement locationExt = new DefaultExtensionElement(
			    "geoloc", "http://jabber.org/protocol/geoloc");
			message.addExtension(locationExt);
		} else {
			message.setBody("");
		}
		return message;
	}

	/**
	 * The body is a fixed label and the URL goes in a "voice" element. The video and file builders
	 * follow the same pattern with their own element names.
	 */
	public static Message buildVoiceMessage(String jid, String fileUrl,
	    XMPPContactBase.Type type) {
		Message message = null;
		if (type == XMPPContactBase.Type.NORMAL_CHAT) {
			message = new Message(jid, Type.chat);
			message.setBody("Voice Message");
		} else if (type == XMPPContactBase.Type.CONFERENCE) {
			message = new Message(jid, Type.groupchat);
			message.setBody("Group Voice Message");
		}

		DefaultExtensionElement ext = new DefaultExtensionElement("voice",
		    "http://bralalio.net");
		ext.setValue("url", fileUrl);
		message.addExtension(ext);
		return message;
	}

	public static Message buildVideoMessage(String jid, String fileUrl,
	    XMPPContactBase.Type type) {
		Message message = null;
		if (type == XMPPContactBase.Type.NORMAL_CHAT) {
			message = new Message(jid, Type.chat);
			message.setBody("Video Message");
		} else if (type == XMPPContactBase.Type.CONFERENCE) {
			message = new Message(jid, Type.groupchat);
			message.setBody("Group Video Message");
		}

		DefaultExtensionElement ext = new DefaultExtensionElement("video",
		    "http://bralalio.net");
		ext.setValue("url", fileUrl);
		message.addExtension(ext);
		return message;
	}

	public static Message buildFileMessage(String jid, String fileUrl,
	    XMPPContactBase.Type type) {
		Message message = null;
		if (type == XMPPContactBase.Type.NORMAL_CHAT) {
			message = new Message(jid, Type.chat);
			message.setBody("File Message");
		} else if (type == XMPPContactBase.Type.CONFERENCE) {
			message = new Message(jid, Type.groupchat);
			message.setBody("Group Video Message");
		}

		DefaultExtensionElement ext = new DefaultExtensionElement("file",
		    "http://bralalio.net");
		ext.setValue("url", fileUrl);
		message.addExtension(ext);
		return message;
	}

	/**
	 * Build a standard message of XMPP but it contains a geolocation.
	 * 
	 * @param jid
	 *          Jabber ID.
	 * @param locationAddress
	 *          A location address.
	 * @param messageType
	 *          Ordinal of the message type: normal chat or conference.
	 * 
	 * @return A standard XMPP message with a geolocation.
	 */
	public static Message buildLocationMessage(String jid,
	    String locationAddress, int messageType) {
		Message message = new Message(jid);
		// messageType is an ordinal of XMPPContactBase.Type. An out-of-range value throws
		// ArrayIndexOutOfBoundsException. Any constant other than these two leaves the type unset
		// here.
		switch (XMPPContactBase.Type.values()[messageType]) {
		case NORMAL_CHAT:
			message.setType(Type.chat);
			break;

		case CONFERENCE:
			message.setType(Type.groupchat);
			break;
		}
		message.setBody(locationAddress);

		DefaultExtensionElement ext = new DefaultExtensionElement("geoloc",
		    "http://jabber.org/protocol/geoloc");
		message.addExtension(ext);
		return message;
	}

	/**
	 * Build a standard message of XMPP.
	 * 
	 * @param jid
	 *          Jabber ID.
	 * @param body
	 *          A specific message.
	 * @param stanzaId
	 *          A specific stanza ID.
	 * @param messageType
	 *          Ordinal of the message type: normal chat or conference.
	 * 
	 * @return A standard XMPP message.
	 */
	public static Message buildChatMessage(String jid, String body,
	    String stanzaId, int messageType) {
		Message message = new Message(jid);
		switch (XMPPContactBase.Type.values()[messageType]) {
		case NORMAL_CHAT:
			message.setType(Type.chat);
			break;

		case CONFERENCE:
			message.setType(Type.groupchat);
			break;
		}
		message.setBody(body);
		// The caller's stanza id replaces any id the Message already carries.
		message.setStanzaId(stanzaId);
		return message;
	}

	/**
	 * Build a server log message of XMPP but it contains location information.
	 * 
	 * @param jid
	 *          Jabber ID.
	 * @param locationValue
	 *          The location information.
	 * @return Chat message with server log.
	 */
	public static Message buildServerLogLocationMessage(String jid, String locationValue) {
		// Always chat type. The "locations" element in its own namespace separates this from the
		// geoloc messages made by buildLocationMessage.
		Message message = new Message(jid, Type.chat);
		message.setBody(locationValue);

		DefaultExtensionElement ext = new DefaultExtensionElement("locations",
		    "http://bralalio.net/locations");
		ext.setValue("locations", "locations");
		message.addExtension(ext);
		return message;
	}

}
