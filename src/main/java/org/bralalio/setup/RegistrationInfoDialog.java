/*
 * Confirmation dialog showing VPN, SIP and XMPP registration text views with cancel and register
 * buttons, kept as one static instance. getInstance creates the dialog on demand and onStop clears
 * the static field, so a request made after the dialog stops gets a fresh fragment. Register asks
 * SetupActivity to show its VPN connect step and then dismisses; cancel only dismisses.
 */
package org.bralalio.setup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import org.bralalio.R;

public class RegistrationInfoDialog extends DialogFragment {
    public static final String TAG = "register_info_dialog";
    public static RegistrationInfoDialog instance;

    private TextView mVpn;
    private TextView mSip;
    private TextView mXmpp;

    private Button mCancel;
    private Button mRegister;

    public static RegistrationInfoDialog getInstance() {
        if( instance == null ) {
            instance = new RegistrationInfoDialog();
        }
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_qrcode_confirm_dialog, container);

        Dialog dialog = getDialog();
        getDialog().getWindow();
        // The title bar is removed here, before the dialog's content view is set, because window
        // features cannot be requested after that.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        initView(view);
        setupView();

        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        return view;
    }


    @Override
    public void onStop() {
        super.onStop();
        // Clearing the reference makes getInstance build a new dialog next time instead of
        // returning one that has already stopped.
        instance = null;
    }

    private void initView( View view ) {
        mVpn      = (TextView) view.findViewById(R.id.vpn_register);
        mSip      = (TextView) view.findViewById(R.id.sip_register);
        mXmpp     = (TextView) view.findViewById(R.id.xmpp_register);
        mCancel   = (Button  ) view.findViewById(R.id.cancel_btn);
        mRegister = (Button  ) view.findViewById(R.id.register_btn);
    }

    private void setupView() {
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetupActivity.instance().displayVPNConnectWithArgument();
                getDialog().dismiss();
            }
        });
    }
}
