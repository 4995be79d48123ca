/*
 * Smack extension element describing a pubsub item for the geolocation node, with latitude and
 * longitude held as strings. toXML emits only an empty geoloc element in the geoloc namespace, so
 * the coordinates exist in the object's fields but not in its serialized form.
 */
package org.bralalio.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;

public class UserLocation implements ExtensionElement {
    public static final String NODE = "http://jabber.org/protocol/geoloc";

    private final String mLatitude;
    private final String mLongitude;

    public UserLocation(String latitude, String longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }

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
