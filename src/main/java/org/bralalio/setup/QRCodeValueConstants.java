/*
 * Holds the string keys for entries in the QR code data. GenericLoginFragment reads three of them
 * from SetupActivity.QRInfo: the SIP account, the SIP password and the VPN IP.
 */
package org.bralalio.setup;

/**
 * This class defines the QR Code object keys for parsing.
 */

public class QRCodeValueConstants {
    public final static String WAN_IP = "wanip";
    public final static String VPN_ACCOUNT = "vAccount";
    public final static String VPN_PASSWORD = "vPass";
    /**
     * In QR mode, GenericLoginFragment puts the value stored under this key into its domain field.
     */
    public final static String VPN_IP = "vpnip";
    public final static String SIP_ACCOUNT = "sAccount";
    public final static String SIP_PASSWORD = "sPass";
    public final static String EMAIL = "email";
    public final static String G729 = "g729";
    public final static String H264 = "h264";
    public final static String XMPP = "xmpp";
    public final static String XMPP_File_SHARING = "xmppFile";
    public final static String XMPP_DOMAIN = "xmppDomain";
    public final static String XMPP_VPN = "xmppvpn";
    public final static String VOICE_MAIL = "sVoiceMail";
    public final static String GPS_LOCATION = "gpsloc";
}
