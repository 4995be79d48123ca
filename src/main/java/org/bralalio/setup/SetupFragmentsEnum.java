/*
 * Names each setup screen as a constant, with no fields or behavior.
 */
package org.bralalio.setup;

public enum SetupFragmentsEnum {

    WELCOME,
    MENU,
    WIZARD,
    WIZARD_CONFIRM,
    LINPHONE_LOGIN,
    GENERIC_LOGIN,
    REMOTE_PROVISIONING,
    ECHO_CANCELLER_CALIBRATION,
    XMPP_LOGIN,
    VPN_CONNECT,
    SIP_XMPP,

}
