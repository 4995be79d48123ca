/*
 * Drives account setup from a menu that is visible only while the fragment back stack is empty.
 * Each menu choice pushes a setup fragment through display. A QR code is parsed into the static
 * QRInfo, then displayVPNConnectWithArgument, displayXMPPLoginOnQRMode, xmppAccountLogin and
 * genericLogIn carry the flow from screen to screen, each reading QRInfo. The static instance lets
 * other code call these steps on the running activity. success ends with RESULT_OK, while
 * cancelActivity ends without setting a result, so the caller sees RESULT_CANCELED.
 */
package org.bralalio.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.util.HashMap;

import org.bralalio.BralalioManager;
import org.bralalio.LinphoneManager;
import org.bralalio.LinphonePreferences;
import org.bralalio.R;
import org.bralalio.XMPPSharedPreferences;
import org.linphone.core.LinphoneCoreException;

/**
 * Sets the accounts up. It starts on a menu of the ways to do it: scan a QR code, fetch a VPN key,
 * log in to SIP, to XMPP, or to both. A QR code leads through the VPN key, the XMPP login and the
 * SIP login in turn, each filled from the code. Back returns to the previous screen.
 * The result is RESULT_OK once an account is set up.
 */
public class SetupActivity extends FragmentActivity implements View.OnClickListener {
    /**
     * Matched in onActivityResult to recognise the scanner's reply.
     */
    private static final int QRCODE_SCAN_REQUEST = 1;

    /**
     * Non-null only between onCreate and onDestroy.
     */
    private static SetupActivity instance;
    /** What the scanned QR code holds, by the keys of QRCodeValueConstants. */
    public static HashMap<String, String> QRInfo;

    private View mMenu;

    public static SetupActivity instance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup);

        mMenu = findViewById(R.id.setup_menu);
        // All five menu buttons share onClick, which tells them apart by id.
        for (int id : new int[] { R.id.setup_menu_qrcode, R.id.setup_menu_vpn, R.id.setup_menu_sip,
                R.id.setup_menu_xmpp, R.id.setup_menu_sip_xmpp }) {
            findViewById(id).setOnClickListener(this);
        }
        final FragmentManager fm = getSupportFragmentManager();
        // Popping back to an empty stack, for example with Back, shows the menu again.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                mMenu.setVisibility(fm.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        // Also covers a recreated activity whose restored back stack already holds a setup screen.
        mMenu.setVisibility(fm.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setup_menu_qrcode:
                // The scanner returns its text in the "SCAN_RESULT" extra, read in
                // onActivityResult.
                startActivityForResult(new Intent(this, CaptureActivity.class), QRCODE_SCAN_REQUEST);
                break;
            case R.id.setup_menu_vpn:
                // A null mode key gives the fragment no arguments, which marks the manual path as
                // opposed to a QR registration.
                display(new SetupVPNFragment(), SetupFragmentsEnum.VPN_CONNECT, null);
                break;
            case R.id.setup_menu_sip:
                display(new GenericLoginFragment(), SetupFragmentsEnum.GENERIC_LOGIN, null);
                break;
            case R.id.setup_menu_xmpp:
                display(new XMPPLoginFragment(), SetupFragmentsEnum.XMPP_LOGIN, null);
                break;
            case R.id.setup_menu_sip_xmpp:
                display(new SetupSIPAndXMPP(), SetupFragmentsEnum.SIP_XMPP, null);
                break;
        }
    }

    /** Shows the fragment over the menu; with a mode key, the fragment gets that key set to "QR". */
    private void display(Fragment fragment, SetupFragmentsEnum which, String modeKey) {
        // Callers pass "mode" for the VPN screen and "MODE" for the XMPP and SIP screens;
        // xmppAccountLogin checks "MODE".
        if (modeKey != null) {
            Bundle args = new Bundle();
            args.putString(modeKey, "QR");
            fragment.setArguments(args);
        }
        // Each screen goes on the back stack under its enum name, so Back returns to the previous
        // screen and finally to the menu.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.setup_fragment_container, fragment)
                .addToBackStack(which.name())
                .commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns something other than RESULT_OK and is ignored.
        if (requestCode == QRCODE_SCAN_REQUEST && resultCode == RESULT_OK) {
            QRInfo = SetupUtils.qrcodeStringParser(data.getStringExtra("SCAN_RESULT"));
            // A parse failure, whether null or empty, only shows a toast and leaves the menu up.
            if (QRInfo == null || QRInfo.isEmpty()) {
                displayToast(getString(R.string.setup_qrcode_invalid));
            } else {
                RegistrationInfoDialog.getInstance().show(getSupportFragmentManager(), RegistrationInfoDialog.TAG);
            }
        }
    }

    /** Registration with the QR code: keeps its settings, then fetches the VPN key. */
    public void displayVPNConnectWithArgument() {
        // Requires QRInfo, which onActivityResult sets after a successful scan.
        XMPPSharedPreferences prefs = XMPPSharedPreferences.instance(this);
        prefs.updateAccountConfig(isOn(QRCodeValueConstants.XMPP), isOn(QRCodeValueConstants.G729), isOn(QRCodeValueConstants.H264));
        prefs.setXMPPFileSharingEnabled(isOn(QRCodeValueConstants.XMPP_File_SHARING));
        prefs.setGPSLocationEnabled(isOn(QRCodeValueConstants.GPS_LOCATION));
        // The voicemail URI is changed only when the code carries one; otherwise the current
        // setting stays.
        if (QRInfo.get(QRCodeValueConstants.VOICE_MAIL) != null) {
            LinphonePreferences.instance().setVoiceMailUri(QRInfo.get(QRCodeValueConstants.VOICE_MAIL));
        }
        display(new SetupVPNFragment(), SetupFragmentsEnum.VPN_CONNECT, "mode");
    }

    private boolean isOn(String key) {
        // Only the exact text "1" turns a flag on; "0", "true" or a missing key all give false.
        return "1".equals(QRInfo.get(key));
    }

    /** After the VPN key of a QR registration: the XMPP login, filled from the code. */
    public void displayXMPPLoginOnQRMode() {
        // The push token goes to the code's server with its VPN account, off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // QRInfo is static, so the thread still reads the scanned values after this method
                // returns.
                BralalioManager.getInstance().registerFCM(QRInfo.get(QRCodeValueConstants.WAN_IP), QRInfo.get(QRCodeValueConstants.VPN_ACCOUNT),
                        QRInfo.get(QRCodeValueConstants.VPN_PASSWORD), QRInfo.get(QRCodeValueConstants.SIP_ACCOUNT));
            }
        }).start();
        display(new XMPPLoginFragment(), SetupFragmentsEnum.XMPP_LOGIN, "MODE");
    }

    /**
     * Logs in to XMPP with the account just saved. From the XMPP login screen this ends the setup,
     * or, in a QR registration, goes on to the SIP login.
     */
    public void xmppAccountLogin() {
        // The reconnect is skipped when the manager does not exist yet, but the screen flow still
        // goes on.
        if (BralalioManager.isInstanciated()) {
            BralalioManager.getInstance().reconnectToXMPPServer();
        }
        // The top of the back stack, which is the screen that asked for the login.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container);
        // From any other screen, such as the combined SIP and XMPP one, the activity stays open.
        if (fragment instanceof XMPPLoginFragment) {
            if (fragment.getArguments() != null && "QR".equals(fragment.getArguments().getString("MODE"))) {
                display(new GenericLoginFragment(), SetupFragmentsEnum.GENERIC_LOGIN, "MODE");
            } else {
                success();
            }
        }
    }

    /** Creates the SIP account, which the engine registers, and ends the setup. */
    public void genericLogIn(String username, String password, String domain) {
        try {
            // The account is built on the engine's core; a failure to save leaves the user on the
            // form with the error shown.
            new LinphonePreferences.AccountBuilder(this, LinphoneManager.getLc())
                    .setUsername(username)
                    .setPassword(password)
                    .setDomain(domain)
                    .saveNewAccount();
        } catch (LinphoneCoreException e) {
            displayToast(e.getMessage());
            return;
        }
        success();
    }

    private void success() {
        // The result is set before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    public void displayToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void cancelActivity() {
        finish();
    }
}
