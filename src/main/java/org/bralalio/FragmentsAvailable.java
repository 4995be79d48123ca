/*
 * One constant per screen; LinphoneActivity switches on them and uses each constant's name as the
 * fragment tag and the back-stack entry name.
 */
package org.bralalio;

/**
 * The screens shown in the main activity's fragment container.
 */
public enum FragmentsAvailable {
    CHATLIST,
    CHAT,
    CONTACTS,
    CONTACT,
    DIALER,
    SETTINGS
}
