/*
 * Drives the setup from a scanned code, end to end. A scan goes through the CaptureActivity and
 * returns its text to SetupActivity. An invalid text only gives a toast; the valid QR text opens a
 * registration dialog and then fills three steps in turn. The VPN step gets its server and account
 * and fetches a captcha; its key download saves a profile and opens it. The XMPP login and then
 * the SIP login follow, and after that the main activity must show the XMPP account online, the
 * SIP account registered and the push token stored with the code's account.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.client.android.CaptureActivity;

import java.io.File;
import java.nio.file.Files;

import org.bralalio.setup.GenericLoginFragment;
import org.bralalio.setup.RegistrationInfoDialog;
import org.bralalio.setup.SetupActivity;
import org.bralalio.setup.XMPPLoginFragment;
import org.junit.After;
import org.junit.Test;
import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Needs the Prosody and the web server stand-in of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class SetupQRCodeTest {
    // The XMPP login takes a dotted domain name or an IP address as its server, so the VPN
    // address, which the XMPP and SIP logins use here (xmppvpn: 1), is given as an IP.
    private static final String QR = "wanip: localhost\nvpnip: 127.0.0.1\nxmppvpn: 1\nxmppDomain: localhost\n\n"
            + "vAccount: carol\nvPass: carolpw\nsAccount: carol\nsPass: carolpw\nxmpp: 1\ngpsloc: 1\n";

    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    /**
     * Runs the tasks queued on the main looper, so that posted fragment changes and dialogs have
     * taken effect before the test looks for their views.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the scanner from the setup menu, types the text into its field, presses OK and hands
     * its result back to the setup activity; the idle afterwards lets the setup's handling of that
     * result finish.
     */
    private void scan(SetupActivity setup, String text) {
        setup.findViewById(R.id.setup_menu_qrcode).performClick();
        CaptureActivity scanner = harness.runNextActivity(CaptureActivity.class).get();
        ((EditText) scanner.findViewById(CaptureActivity.ID_TEXT)).setText(text);
        scanner.findViewById(CaptureActivity.ID_OK).performClick();
        AppHarness.returnResult(scanner, setup);
        idle();
    }

    @Test
    public void setsUpVpnXmppAndSipFromAScannedCode() throws Exception {
        LinphoneActivity main = harness.start();
        SetupActivity setup = harness.runNextActivity(SetupActivity.class).get();
        // OpenVPN is installed before the download, so the key is opened with ACTION_VIEW; without
        // it the app goes to the store page first, as SetupVPNTest shows.
        PackageInfo openvpn = new PackageInfo();
        openvpn.packageName = "net.openvpn.openvpn";
        shadowOf(setup.getPackageManager()).installPackage(openvpn);

        // A text that is not a setup code only produces the invalid-code toast; the valid code is
        // then scanned on the same screen.
        scan(setup, "not a setup code");
        assertEquals(setup.getString(R.string.setup_qrcode_invalid), ShadowToast.getTextOfLatestToast());
        scan(setup, QR);
        // The valid code first shows the registration dialog; only its register button leads on,
        // and the code's "gpsloc: 1" must have turned on GPS location by then.
        DialogFragment info = (DialogFragment) setup.getSupportFragmentManager().findFragmentByTag(RegistrationInfoDialog.TAG);
        info.getDialog().findViewById(R.id.register_btn).performClick();
        idle();
        assertTrue(XMPPSharedPreferences.instance(setup).isGPSLocationEnabled());

        // VPN: the server and the account come from the code, the captcha is fetched at once.
        assertEquals("localhost", ((EditText) setup.findViewById(R.id.vpn_server)).getText().toString());
        ImageView image = (ImageView) setup.findViewById(R.id.vpn_authimage);
        // The captcha image loads in the background, so the test polls for up to 10 seconds until
        // the view has a drawable.
        assertTrue(harness.waitFor(() -> image.getDrawable() != null, 10));
        assertEquals("carol", ((EditText) setup.findViewById(R.id.vpn_account)).getText().toString());
        ((EditText) setup.findViewById(R.id.vpn_authimage_number)).setText(AppHarness.captcha());
        setup.findViewById(R.id.download_key_button).performClick();
        // Confirms the alert that comes up after the download button is pressed; only after that
        // does the profile get opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(harness.waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null, 10));
        Intent open = shadowOf(setup).getNextStartedActivity();
        // The profile is named after the server and the account joined by an underscore:
        // "localhost" and "carol" give localhost_carol.ovpn.
        File key = new File(Environment.getExternalStorageDirectory(), "openvpn-profiles/localhost_carol.ovpn");
        assertTrue(key.isFile());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        idle();

        // XMPP, then SIP, filled from the code.
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container) instanceof XMPPLoginFragment);
        // The XMPP username is the code's account, carol, joined with its xmppDomain, localhost.
        assertEquals("carol@localhost", ((EditText) setup.findViewById(R.id.setup_xmpp_username)).getText().toString());
        setup.findViewById(R.id.setup_apply).performClick();
        idle();
        assertTrue(setup.getSupportFragmentManager().findFragmentById(R.id.setup_fragment_container) instanceof GenericLoginFragment);
        setup.findViewById(R.id.setup_apply).performClick();
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        AppHarness.returnResult(setup, main);

        LinphoneProxyConfig[] configs = LinphoneManager.getLc().getProxyConfigList();
        assertEquals("sip:carol@127.0.0.1", configs[0].getIdentity());
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, configs[0].getState());
        assertTrue(harness.waitUntilOnline());
        assertEquals("carol@localhost", ((TextView) main.findViewById(R.id.xmpp_user_name)).getText().toString());

        // The push token was sent with the code's VPN account and SIP extension (J39).
        File tokens = new File("/tmp/bralalio-servers/web/tokens.json");
        assertTrue(harness.waitFor(() -> tokens.isFile() && new String(Files.readAllBytes(tokens.toPath())).contains("carol"), 10));
        JSONObject carol = new JSONObject(new String(Files.readAllBytes(tokens.toPath()))).getJSONObject("carol");
        assertEquals(FirebaseInstanceId.getInstance().getToken(), carol.getString("token"));
        // "ext" must hold the SIP extension from the code's sAccount.
        assertEquals("carol", carol.getString("ext"));
    }
}
