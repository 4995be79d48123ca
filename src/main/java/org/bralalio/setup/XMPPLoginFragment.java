/*
 * Shows a login form for an XMPP account (Jabber ID, password, domain) and validates it on every
 * text change. On Apply, a valid form is saved through XMPPSharedPreferences and SetupActivity is
 * asked to log in. In "QR" mode, onStart fills the fields from SetupActivity.QRInfo. The text
 * watchers are attached in onCreateView, so those setText calls run the same validation. The
 * static mIsFormValid flag carries the result of the latest validation to onClick.
 */
package org.bralalio.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.regex.Pattern;

import org.bralalio.LinphoneManager;
import org.bralalio.R;
import org.bralalio.XMPPSharedPreferences;

public class XMPPLoginFragment extends Fragment implements View.OnClickListener, TextWatcher {
    /**
     * Whole-string match of dotted labels that must end in a label of two or more lowercase
     * letters, e.g. "chat.example.com" and "xmpp-1.chat.example.info" pass.
     */
    private static final String DOMAIN_REGEX = "^([\\w-]+\\.)+[a-z]{2,}$";
    private static final String IP_REGEX = "\\b(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\b";
    /**
     * Set from the "MODE" argument. "QR" makes onStart prefill the form, and a null arguments
     * bundle gives "Default".
     */
    private String mMode;
    private EditText mETJabberID, mETPassword, mETDomain;
    private Button mBTApplyButton, mBTCancelButton;
    private XMPPSharedPreferences mXMPPPrefs;
    /**
     * Static, so one value is shared by every instance of this fragment. It is reset to false each
     * time a view is created and rewritten by afterTextChanged.
     */
    private static boolean mIsFormValid = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_xmpp_login, container, false);

        mMode = getArguments() != null ? getArguments().getString("MODE") : "Default";
        mXMPPPrefs = XMPPSharedPreferences.instance(LinphoneManager.getInstance().getContext());

        initView(view);
        setupView();
        // The new form starts invalid, so Apply does nothing until a text change has run
        // validation and passed.
        mIsFormValid = false;

        return view;
    }

    private void initView(View v) {
        mETJabberID = (EditText) v.findViewById(R.id.setup_xmpp_username);
        mETPassword = (EditText) v.findViewById(R.id.setup_xmpp_password);
        mETDomain = (EditText) v.findViewById(R.id.setup_xmpp_domain);

        mBTApplyButton = (Button) v.findViewById(R.id.setup_apply);
        mBTCancelButton = (Button) v.findViewById(R.id.setup_cancel);
    }

    private void setupView() {
        // The same watcher is on all three fields, so editing any of them revalidates the whole
        // form.
        mETJabberID.addTextChangedListener(this);
        mETPassword.addTextChangedListener(this);
        mETDomain.addTextChangedListener(this);

        mBTApplyButton.setOnClickListener(this);
        mBTCancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.setup_cancel) {
            SetupActivity.instance().cancelActivity();
        }

        if (id == R.id.setup_apply) {
            // When the form is invalid, Apply is ignored. The values saved are the raw field
            // texts, not the trimmed ones validation looked at.
            if(mIsFormValid) {
                mXMPPPrefs.saveNewAccount(
                        mETJabberID.getText().toString(),
                        mETPassword.getText().toString(),
                        mETDomain.getText().toString()
                );

                SetupActivity.instance().xmppAccountLogin();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    @Override
    public void afterTextChanged(Editable s) {
        // Checks the fields in a fixed order and stops at the first failure, so only one error is
        // set per pass. With both Jabber ID and password blank, only the Jabber ID shows an error.
        // Blank means the trimmed text is empty, so "   " counts as missing.
        mIsFormValid = true;

        if(mETJabberID.getText() == null || mETJabberID.getText().toString().trim().length() == 0) {
            mETJabberID.setError(getString(R.string.validation_required));
            mIsFormValid = false;
        } else if(mETPassword.getText() == null || mETPassword.getText().toString().trim().length() == 0) {
            mETPassword.setError(getString(R.string.validation_required));
            mIsFormValid = false;
        } else if(mETDomain.getText() == null || mETDomain.getText().toString().trim().length() == 0) {
            mETDomain.setError(getString(R.string.validation_required));
            mIsFormValid = false;
        } else if(mIsFormValid && !Pattern.matches(DOMAIN_REGEX, mETDomain.getText()) && !Pattern.matches(IP_REGEX, mETDomain.getText())) {
            mETDomain.setError(getString(R.string.validation_xmpp_domain));
            mIsFormValid = false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if(mMode.equals("QR")) {
            // Uses "vpnip" when "xmppvpn" is exactly "1", and "wanip" for any other value.
            String domain = SetupActivity.QRInfo.get("xmppvpn").equals("1") ? SetupActivity.QRInfo.get("vpnip") : SetupActivity.QRInfo.get("wanip");

            mETJabberID.setText(
                    SetupActivity.QRInfo.get("vAccount") + "@" + SetupActivity.QRInfo.get("xmppDomain")
            );
            mETPassword.setText(
                    SetupActivity.QRInfo.get("vPass")
            );
            mETDomain.setText(
                    domain
            );
        }
    }
}
