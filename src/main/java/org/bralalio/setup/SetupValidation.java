/*
 * Validates setup form fields in place, and only isIPAddress can put an error message on the
 * field.
 */
package org.bralalio.setup;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import org.bralalio.R;

/**
 * Checks of the setup fields.
 */
public class SetupValidation {
    private final Context mContext;

    public SetupValidation(Context context) {
        mContext = context;
    }

    /** Whether the field holds an IPv4 address; if not and showError is set, the field shows why. */
    public boolean isIPAddress(EditText editText, boolean showError) {
        boolean valid = Patterns.IP_ADDRESS.matcher(editText.getText()).matches();
        if (!valid && showError) {
            editText.setError(mContext.getString(R.string.alert_vpn_server_ip_incorrect));
        }
        return valid;
    }

    public boolean isEmpty(EditText editText) {
        // Whitespace counts as content, so "  " is not empty.
        return TextUtils.isEmpty(editText.getText());
    }
}
