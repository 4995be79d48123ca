package org.bralalio.setup;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

/**
 * Setup UI Utilities class.
 *
 */

public class SetupUtils {

    /**
     * Parse the QR code information to a HashMap object.
     *
     * @param qrCodeInfoStr QR Code String.
     * @return QR Code Object in HashMap format.
     */
    public static HashMap<String, String> qrcodeStringParser(String qrCodeInfoStr) {
        // Empty input yields an empty map. Any line without ":" makes the result null, and entries
        // gathered so far are discarded.
        HashMap<String, String> hashmapQrInfo = new HashMap<String, String>();

        // "." excludes line terminators, so each match is one non-empty line. Blank lines produce
        // no match.
        String pattern = "(.+)";

        Pattern pat = Pattern.compile(pattern);
        Matcher matcher = pat.matcher(qrCodeInfoStr);

        // Loop through qrCodeInfoStr, one line per key-value pair
        while (matcher.find()) {
            // After trimming, a line of only spaces contains no ":" and makes the whole result
            // null.
            String tmpValue = matcher.group().trim();
            String key, value;

            // A line without ":" can't be parsed
            if (!tmpValue.contains(":")) {
                // Return NULL, no valid record
                hashmapQrInfo = null;
                break;
            } else {
                // Find the position of ":" in key-value pair
                int tmpPosition = tmpValue.indexOf(":");
                key = tmpValue.substring(0, tmpPosition).trim();
                value = tmpValue.substring(tmpPosition + 1).trim();

                Timber.d("Parse: %s", key);

                // A repeated key overwrites the earlier value.
                hashmapQrInfo.put(key, value);
            }
        }

        return hashmapQrInfo;
    }

}
