package org.bralalio.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;

public class UserLocation implements ExtensionElement {
    public static final String NODE = "http://jabber.org/protocol/geoloc";

    public String getElementName() {
        return "item";
    }

    public String getNamespace() {
        return "http://jabber.org/protocol/pubsub";
    }

    public String getNode() {
        return NODE;
    }

    public String getItemDetailsXML() {
        return String.format("<geoloc xmlns='%s' />", NODE);
    }

    public CharSequence toXML() {
        return getItemDetailsXML();
    }
}
