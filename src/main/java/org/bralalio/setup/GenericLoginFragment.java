/*
 * Shows a login form with username, password and domain fields, and hands the three values to
 * SetupActivity.genericLogIn once all are filled; Cancel asks SetupActivity to close setup. A
 * "MODE" argument of "QR" makes onStart fill the fields from SetupActivity.QRInfo. Any other mode
 * value, or no value, leaves the fields for the user to type.
 */
package org.bralalio.setup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.bralalio.R;

public class GenericLoginFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onCreateView and read in onStart, which the fragment lifecycle runs later, so it is
     * never null when onStart compares it.
     */
    private String mMode; // "Defaults" or "QR"
    private EditText login;
    private EditText password;
    private EditText domain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mMode = "Defaults";
        // Both the arguments bundle and the "MODE" entry may be absent; either case keeps
        // "Defaults".
        if (getArguments() != null && getArguments().getString("MODE") != null) {
            mMode = getArguments().getString("MODE");
        }
        View view = inflater.inflate(R.layout.setup_generic_login, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        login = (EditText) view.findViewById(R.id.setup_username);
        password = (EditText) view.findViewById(R.id.setup_password);
        domain = (EditText) view.findViewById(R.id.setup_domain);

        Button apply = (Button) view.findViewById(R.id.setup_apply);
        apply.setOnClickListener(this);
        Button cancel = (Button) view.findViewById(R.id.setup_cancel);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.setup_apply) {
            // Only zero length blocks the login, so a field holding just spaces passes and is sent
            // as typed.
            if (login.getText() == null || login.length() == 0
                    || password.getText() == null || password.length() == 0
                    || domain.getText() == null || domain.length() == 0) {
                Toast.makeText(getActivity(), getString(R.string.first_launch_no_login_password), Toast.LENGTH_LONG).show();
            } else {
                // The values are passed untrimmed, unlike the trimmed values SetupSIPAndXMPP sends
                // through the same call.
                SetupActivity.instance().genericLogIn(login.getText().toString(), password.getText().toString(), domain.getText().toString());
            }
        } else if (id == R.id.setup_cancel) {
            SetupActivity.instance().cancelActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // This runs on every start, so in QR mode any edits the user made are replaced by the QR
        // values when the fragment starts again.
        if (mMode.equals("QR")) {

            login.setText(SetupActivity.QRInfo.get(QRCodeValueConstants.SIP_ACCOUNT));
            password.setText(SetupActivity.QRInfo.get(QRCodeValueConstants.SIP_PASSWORD));
            domain.setText(SetupActivity.QRInfo.get(QRCodeValueConstants.VPN_IP));
        }
    }
}
