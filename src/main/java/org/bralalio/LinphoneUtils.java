/*
 * Static helpers: the app version, a fast or slow verdict on the active network, whether a call is
 * live, SIP or tel URIs turned into display text, and splitting stored numbers into dialing
 * prefix, number and extension. The prefix and extension helpers each look only at the first
 * occurrence of their separator and treat a null address as "".
 */
package org.bralalio;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.linphone.core.LinphoneCall;

/**
 * Helpers on addresses, calls and the app itself.
 *
 * A stored number may carry a dialing prefix and an extension:
 * prefix + getPrefixSeparator() + number + getExtensionSeparator() + extension.
 */
public final class LinphoneUtils {

    private static final String PREFIX_SEPARATOR = "|";
    private static final String EXTENSION_SEPARATOR = ",";

    private LinphoneUtils() {
    }

    public static String getVersionName(Context context) {
        try {
            // versionName of this package as declared in its manifest.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // "" rather than null, so callers can show or concatenate the result without checking.
            return "";
        }
    }

    /** Wi-Fi, Ethernet, or a mobile network faster than EDGE. */
    public static boolean isHighBandwidthConnection(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not fully connected (still connecting counts too), is
        // treated as slow.
        if (info == null || !info.isConnected())
            return false;
        // Any non-mobile type is fast, VPN and WiMAX included.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE)
            return true;
        // Only these 2G-class subtypes count as slow; every other subtype, unknown ones included,
        // is treated as fast.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            default:
                return true;
        }
    }

    public static boolean isCallRunning(LinphoneCall call) {
        if (call == null)
            return false;
        LinphoneCall.State state = call.getState();
        // A call that is ringing, dialing, paused or ending gives false; only these three states
        // count as running.
        return state == LinphoneCall.State.Connected
                || state == LinphoneCall.State.StreamsRunning
                || state == LinphoneCall.State.Resuming;
    }

    /** "Alice <sip:alice@host;transport=tcp>" gives "alice@host"; "tel:123" gives "123". */
    public static String stripUriToHumanText(String uri) {
        String text = uri;
        // "Alice <sip:alice@host;transport=tcp>" has '<' at 6, so the text becomes everything up
        // to '>', "sip:alice@host;transport=tcp"; without a '>' it runs to the end.
        int open = text.indexOf('<');
        if (open >= 0) {
            text = text.substring(open + 1, text.indexOf('>', open) < 0 ? text.length() : text.indexOf('>', open));
        }
        // Removes one leading "sip:", "sips:" or "tel:"; a scheme in the middle of the text is
        // left as it is.
        text = text.replaceFirst("^(sips?|tel):", "");
        int params = text.indexOf(';');
        // Drops the URI parameters: "alice@host;transport=tcp" becomes "alice@host".
        return params >= 0 ? text.substring(0, params) : text;
    }

    public static String getPrefixSeparator() {
        return PREFIX_SEPARATOR;
    }

    public static String getExtensionSeparator() {
        return EXTENSION_SEPARATOR;
    }

    /** The prefix of the address, or "" when it has none. */
    public static String getPrefixFromAddress(String address) {
        if (address == null)
            return "";
        int index = address.indexOf(PREFIX_SEPARATOR);
        // For "0|123,45" the index is 1, giving "0"; the extension is not removed here.
        return index < 0 ? "" : address.substring(0, index);
    }

    public static String stripPrefixFromAddress(String address) {
        if (address == null)
            return "";
        int index = address.indexOf(PREFIX_SEPARATOR);
        // "0|123,45" becomes "123,45", so call stripExtensionFromAddress as well to get the bare
        // number.
        return index < 0 ? address : address.substring(index + PREFIX_SEPARATOR.length());
    }

    /** The extension of the address, or "" when it has none. */
    public static String getExtensionFromAddress(String address) {
        if (address == null)
            return "";
        int index = address.indexOf(EXTENSION_SEPARATOR);
        // "0|123,45" gives "45"; an address ending in "," gives "".
        return index < 0 ? "" : address.substring(index + EXTENSION_SEPARATOR.length());
    }

    public static String stripExtensionFromAddress(String address) {
        if (address == null)
            return "";
        int index = address.indexOf(EXTENSION_SEPARATOR);
        // "0|123,45" becomes "0|123", with the prefix still on.
        return index < 0 ? address : address.substring(0, index);
    }
}
