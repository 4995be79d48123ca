/*
 * Runs a two-step form in one view: the SIP username, password and server first, then the XMPP
 * credentials. On the SIP step, Apply trims and checks the fields, sets mIsSetupSIP and swaps the
 * SIP section for the XMPP section. On the XMPP step, Apply saves and logs in the XMPP account,
 * then the SIP account, and closes setup. The XMPP step's Cancel logs in SIP alone, but only after
 * the SIP step has passed. The SIP step's Cancel closes setup without logging in.
 */
package org.bralalio.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.bralalio.LinphoneManager;
import org.bralalio.R;
import org.bralalio.XMPPSharedPreferences;

public class SetupSIPAndXMPP extends Fragment implements View.OnClickListener {
    //SIP
    private EditText mSipUsername, mSipPassword, mSipServer;
    private Button mSipApply, mSipCancel;
    //XMPP
    private EditText mXMPPUsername, mXMPPPassword, mXMPPServer;
    private Button mXMPPApply, mXMPPCancel;
    //Layout
    private LinearLayout mSipWrapper, mXMPPWrapper;

    //Variables
    private String txtSipUsername, txtSipPassword, txtSipServer;
    private String txtXMPPUsername, txtXMPPPassword, txtXMPPServer;
    /**
     * Becomes true only after the SIP values pass validation, so the XMPP-step Cancel never
     * submits SIP strings that were never read.
     */
    private boolean mIsSetupSIP = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_sip_xmpp, container, false);
        initView(view);
        // Listeners are attached after initView has looked up the buttons; in the reverse order
        // the button fields would still be null.
        setupView();
        return view;
    }

    private void initView(View v) {
        //SIP
        mSipWrapper = (LinearLayout) v.findViewById(R.id.sip_wrapper);
        mSipUsername = (EditText) v.findViewById(R.id.setup_sip_username);
        mSipPassword = (EditText) v.findViewById(R.id.setup_sip_password);
        mSipServer = (EditText) v.findViewById(R.id.setup_sip_domain);

        mSipApply = (Button) v.findViewById(R.id.sip_setup_apply);
        mSipCancel = (Button) v.findViewById(R.id.sip_setup_cancel);

        //XMPP
        mXMPPWrapper = (LinearLayout) v.findViewById(R.id.xmpp_wrapper);
        mXMPPUsername = (EditText) v.findViewById(R.id.setup_xmpp_username);
        mXMPPPassword = (EditText) v.findViewById(R.id.setup_xmpp_password);
        mXMPPServer = (EditText) v.findViewById(R.id.setup_xmpp_domain);

        mXMPPApply = (Button) v.findViewById(R.id.xmpp_setup_apply);
        mXMPPCancel = (Button) v.findViewById(R.id.xmpp_setup_cancel);
    }

    private void setupView() {
        mSipApply.setOnClickListener(this);
        mSipCancel.setOnClickListener(this);

        mXMPPApply.setOnClickListener(this);
        mXMPPCancel.setOnClickListener(this);
    }

    /**
     * Nothing in this class shows the SIP section again, so the SIP step cannot be revisited from
     * the XMPP step.
     */
    private void changeSetupXMPP() {
        mSipWrapper.setVisibility(View.GONE);
        mXMPPWrapper.setVisibility(View.VISIBLE);
    }

    /**
     * Validation and login use these trimmed copies, so "  alice " is sent as "alice", and a field
     * holding only spaces counts as empty.
     */
    private void saveSIPInfo() {
        txtSipUsername = mSipUsername.getText().toString().trim();
        txtSipPassword = mSipPassword.getText().toString().trim();
        txtSipServer = mSipServer.getText().toString().trim();
    }

    private void saveXMPPInfo() {
        txtXMPPUsername = mXMPPUsername.getText().toString().trim();
        txtXMPPPassword = mXMPPPassword.getText().toString().trim();
        txtXMPPServer = mXMPPServer.getText().toString().trim();
    }

    /**
     * Stops at the first empty field and marks only that one, in the order username, password,
     * server. For example, with username and server both empty, only username gets an error. This
     * must follow saveSIPInfo, because the text fields stay null until then.
     */
    private boolean isSipInfoValid() {
        boolean isValid = false;
        if (txtSipUsername.isEmpty()) {
            mSipUsername.setError(getString(R.string.validation_required));
        } else if (txtSipPassword.isEmpty()) {
            mSipPassword.setError(getString(R.string.validation_required));
        } else if (txtSipServer.isEmpty()) {
            mSipServer.setError(getString(R.string.validation_required));
        } else {
            isValid = true;
        }
        return isValid;
    }

    /**
     * Same first-empty-field rule as the SIP check, applied to the trimmed XMPP values.
     */
    private boolean isXMPPInfoValid() {
        boolean isValid = false;
        if (txtXMPPUsername.isEmpty()) {
            mXMPPUsername.setError(getString(R.string.validation_required));
        } else if (txtXMPPPassword.isEmpty()) {
            mXMPPPassword.setError(getString(R.string.validation_required));
        } else if (txtXMPPServer.isEmpty()) {
            mXMPPServer.setError(getString(R.string.validation_required));
        } else {
            isValid = true;
        }
        return isValid;
    }

    private void loginSIP() {
        SetupActivity.instance().genericLogIn(txtSipUsername, txtSipPassword, txtSipServer);
    }

    /**
     * The account is saved only when LinphoneManager exists, because the preferences need its
     * context; xmppAccountLogin is called either way.
     */
    private void loginXMPP() {
        if (LinphoneManager.isInstanciated()) {
            XMPPSharedPreferences prefs = XMPPSharedPreferences.instance(LinphoneManager.getInstance().getContext());
            prefs.saveNewAccount(txtXMPPUsername, txtXMPPPassword, txtXMPPServer);
        }
        SetupActivity.instance().xmppAccountLogin();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.sip_setup_cancel:
                SetupActivity.instance().cancelActivity();
                break;
            case R.id.sip_setup_apply:
                saveSIPInfo();
                if (isSipInfoValid()) {
                    mIsSetupSIP = true;
                    changeSetupXMPP();
                }
                break;
            // Before the SIP step has passed, this button does nothing.
            case R.id.xmpp_setup_cancel:
                if (mIsSetupSIP) {
                    loginSIP();
                    SetupActivity.instance().cancelActivity();
                }
                break;
            case R.id.xmpp_setup_apply:
                saveXMPPInfo();
                if (isXMPPInfoValid()) {
                    // XMPP is saved and logged in before SIP, and setup closes only after both
                    // calls.
                    loginXMPP();
                    loginSIP();
                    SetupActivity.instance().cancelActivity();
                }
                break;
        }
    }
}
