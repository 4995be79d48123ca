/*
 * Reads a geoloc payload from a pull parser into a UserLocation by collecting the text of the lat
 * and lon child elements until the closing geoloc tag.
 */
package org.bralalio.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class UserLocationProvider {

    public static UserLocation parse(XmlPullParser parser) throws XmlPullParserException, IOException, SmackException {
        boolean done              = false;
        String  currentElement    = null;

        String  lat = "";
        String  lon = "";

        // The parser must be positioned inside a geoloc element, because the loop ends only on
        // that element's end tag. Text inside any child other than lat or lon is ignored.
        while (! done) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG) {
                currentElement = parser.getName();
            } else if (eventType == XmlPullParser.END_TAG) {
                if ( "geoloc".equals( parser.getName()) ) {
                    done = true;
                }
                currentElement = null;
            } else if (eventType == XmlPullParser.TEXT) {
                // parseDouble only checks the text: the value is assigned before the check, so
                // non-numeric text is still kept, and a missing element leaves the empty string.
                if ("lat".equals(currentElement) ) {
                    try {
                        lat = parser.getText();
                        Double.parseDouble(lat);
                    } catch (NumberFormatException e) {

                    }

                } else if ( "lon".equals(currentElement)) {
                    try {
                        lon = parser.getText();
                        Double.parseDouble(lon);
                    } catch (NumberFormatException e) {

                    }
                }
            }
        }

        return new UserLocation(lat, lon);
    }
}
