/*
 * Keys for intent extras and result bundles, prefixed with the package name so they do not clash
 * with other apps' keys, plus result and service status codes.
 */
package org.bralalio.services;

public class ServiceConstants {
    public static final String PACKAGE_NAME = "org.bralalio";

    // Result codes delivered to the receiver
    public static final int SUCCESS_RESULT = 0;
    /**
     * FetchLocationAddressIntentService sends these as the ResultReceiver result code; success
     * carries the address, failure an error message.
     */
    public static final int FAILURE_RESULT = 1;

    // Services running status
    public static final int SERVICE_RUNNING = 1;
    public static final int SERVICE_STOPPED = 2;
    public static final int SERVICE_FINISHED = 3;
    public static final int SERVICE_ERROR = 4;

    /**
     * FetchLocationAddressIntentService stores its message under this key and reads its
     * ResultReceiver from the RECEIVER extra.
     */
    public static final String RESULT_DATA_KEY =  PACKAGE_NAME + ".RESULT_DATA_KEY";
    public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";


    // Passing & receiving Address's GPS coordination
    public static final String LOCATION_DATA_LATITUDE = PACKAGE_NAME + ".LOCATION_DATA_LATITUDE";
    /**
     * Read as double extras; a missing one defaults to 0, which FetchLocationAddressIntentService
     * treats as no location given.
     */
    public static final String LOCATION_DATA_LONGITUDE = PACKAGE_NAME + ".LOCATION_DATA_LONGITUDE";
    public static final String LOCATION_DATA_EXTRA = PACKAGE_NAME + ".LOCATION_DATA_EXTRA";


    public static final String XMPP_CONNECTION_STATE = PACKAGE_NAME + ".XMPP_CONNECTION_STATE";

    public static final String CALLER = PACKAGE_NAME + ".CALLER";

    public static final String PING_INTERVAL_TIME = PACKAGE_NAME + ".PING_INTERVAL_TIME";

    public static final String XMPP_AVATAR = PACKAGE_NAME + ".XMPP_AVATAR";

    public static final String FRIEND_XMPP_JID = PACKAGE_NAME + ".FRIEND_XMPP_JID";

    public static final String SERVICE_FINAL_STATUS = PACKAGE_NAME + ".SERVICE_FINAL_STATUS";
}
