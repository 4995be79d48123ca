// Stand-in for the unavailable VoIP engine, written from the app's calls: in memory, no media.
package org.linphone.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A SIP address: optional display name, "sip:" or "sips:" scheme, optional user, a domain, an
 * optional port and ";name=value" URI parameters. Made by LinphoneCoreFactory.
 */
public class LinphoneAddress {

    /** The SIP transport, kept in the address as its "transport" URI parameter (none means UDP). */
    public enum TransportType {
        UDP("udp"),
        TCP("tcp"),
        TLS("tls");

        private final String mName;

        TransportType(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }

        /** Reads what toString() wrote; null or "" is UDP, the default transport. */
        public static TransportType fromString(String s) {
            if (s == null || s.trim().isEmpty()) {
                return UDP;
            }
            for (TransportType t : values()) {
                if (t.mName.equalsIgnoreCase(s.trim())) {
                    return t;
                }
            }
            throw new IllegalArgumentException("unknown transport: " + s);
        }
    }

    private String mScheme = "sip";
    private String mDisplayName;
    private String mUserName;
    private String mDomain;
    private int mPort;
    private final Map<String, String> mUriParams = new LinkedHashMap<>();

    LinphoneAddress(String userName, String domain, String displayName) {
        mUserName = emptyToNull(userName);
        mDomain = domain;
        mDisplayName = emptyToNull(displayName);
    }

    /** Parses '"Name" <sip:user@host:port;a=b>', 'sip:user@host' or 'user@host'. */
    static LinphoneAddress parse(String text) throws LinphoneCoreException {
        if (text == null || text.trim().isEmpty()) {
            throw new LinphoneCoreException("empty address");
        }
        String s = text.trim();
        String display = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            int gt = s.indexOf('>', lt);
            if (gt < 0) {
                throw new LinphoneCoreException("bad address: " + text);
            }
            display = s.substring(0, lt).trim();
            if (display.length() >= 2 && display.startsWith("\"") && display.endsWith("\"")) {
                display = display.substring(1, display.length() - 1);
            }
            s = s.substring(lt + 1, gt).trim();
        }
        String scheme = "sip";
        String lower = s.toLowerCase();
        if (lower.startsWith("sips:")) {
            scheme = "sips";
            s = s.substring(5);
        } else if (lower.startsWith("sip:")) {
            s = s.substring(4);
        } else if (s.indexOf('@') < 0) {
            throw new LinphoneCoreException("not a SIP address: " + text);
        }
        String params = null;
        int semi = s.indexOf(';');
        if (semi >= 0) {
            params = s.substring(semi + 1);
            s = s.substring(0, semi);
        }
        String user = null;
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            user = s.substring(0, at);
            s = s.substring(at + 1);
        }
        int port = 0;
        int colon = s.lastIndexOf(':');
        if (colon >= 0 && s.indexOf(']') < colon) {
            try {
                port = Integer.parseInt(s.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new LinphoneCoreException("bad port in address: " + text);
            }
            s = s.substring(0, colon);
        }
        if (s.isEmpty() || s.contains(" ") || (user != null && user.isEmpty())) {
            throw new LinphoneCoreException("bad address: " + text);
        }
        LinphoneAddress a = new LinphoneAddress(user, s, display);
        a.mScheme = scheme;
        a.mPort = port;
        if (params != null) {
            for (String p : params.split(";")) {
                if (p.isEmpty()) {
                    continue;
                }
                int eq = p.indexOf('=');
                if (eq < 0) {
                    a.mUriParams.put(p, null);
                } else {
                    a.mUriParams.put(p.substring(0, eq), p.substring(eq + 1));
                }
            }
        }
        return a;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String name) {
        mDisplayName = emptyToNull(name);
    }

    public String getUserName() {
        return mUserName;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public void setPort(int port) {
        mPort = port;
    }

    public TransportType getTransport() {
        return TransportType.fromString(getUriParam("transport"));
    }

    public void setTransport(TransportType transport) {
        if (transport == null || transport == TransportType.UDP) {
            removeUriParam("transport");
        } else {
            setUriParam("transport", transport.toString());
        }
    }

    public boolean hasUriParam(String name) {
        return mUriParams.containsKey(name);
    }

    /** The value, or null when the parameter is absent or has no value. */
    public String getUriParam(String name) {
        return mUriParams.get(name);
    }

    public void setUriParam(String name, String value) {
        mUriParams.put(name, value);
    }

    public void removeUriParam(String name) {
        mUriParams.remove(name);
    }

    /** The URI alone, e.g. "sip:alice@example.org:5060;transport=tcp". */
    public String asStringUriOnly() {
        StringBuilder sb = new StringBuilder(mScheme).append(':');
        if (mUserName != null) {
            sb.append(mUserName).append('@');
        }
        sb.append(mDomain);
        if (mPort > 0) {
            sb.append(':').append(mPort);
        }
        for (Map.Entry<String, String> p : mUriParams.entrySet()) {
            sb.append(';').append(p.getKey());
            if (p.getValue() != null) {
                sb.append('=').append(p.getValue());
            }
        }
        return sb.toString();
    }

    /** With a display name: '"Name" <uri>'; without one, the URI alone. */
    public String asString() {
        if (mDisplayName == null) {
            return asStringUriOnly();
        }
        return "\"" + mDisplayName + "\" <" + asStringUriOnly() + ">";
    }

    @Override
    public String toString() {
        return asString();
    }
}
