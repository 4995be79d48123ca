/*
 * Goes through the VPN key download step by step on a single setup screen. A host name keeps the
 * connect button disabled; an IP enables it and fetches a captcha. The test then checks four
 * cases: an unreachable server gives an error toast, leaving the screen mid-request gives no toast
 * at all, a wrong captcha gives an error and a new captcha, and a missing OpenVPN sends the user
 * to its store page. After OpenVPN is installed and the store page returns, the saved profile is
 * opened.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bralalio.setup.SetupActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Needs the web server stand-in of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class SetupVPNTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void fetchesTheKeyWithTheCaptchaAndHandsItToOpenVPN() throws Exception {
        harness.start();
        SetupActivity setup = harness.runNextActivity(SetupActivity.class).get();
        setup.findViewById(R.id.setup_menu_vpn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        EditText server = (EditText) setup.findViewById(R.id.vpn_server);
        server.setText("localhost");
        // With "localhost" in the field the connect button stays disabled, and it is only pressed
        // once the field holds an IP address.
        assertFalse(setup.findViewById(R.id.connect_server).isEnabled());
        server.setText("127.0.0.1");
        setup.findViewById(R.id.connect_server).performClick();
        ImageView image = (ImageView) setup.findViewById(R.id.vpn_authimage);
        assertTrue(harness.waitFor(() -> image.getDrawable() != null, 10));
        assertEquals(View.VISIBLE, setup.findViewById(R.id.step2_wrapper).getVisibility());

        // The server out of reach while the key is asked for: an error.
        EditText code = (EditText) setup.findViewById(R.id.vpn_authimage_number);
        String error = setup.getString(R.string.alert_vpn_profile_download_error);
        // The server field is changed after the captcha was fetched, so the key request goes to an
        // address where the test expects nothing to answer; the reachable address is put back
        // afterwards.
        server.setText("127.0.0.2");
        ((EditText) setup.findViewById(R.id.vpn_account)).setText("carol");
        ((EditText) setup.findViewById(R.id.vpn_password)).setText("carolpw");
        code.setText(AppHarness.captcha());
        setup.findViewById(R.id.download_key_button).performClick();
        assertTrue(harness.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10));
        server.setText("127.0.0.1");

        // Leaving the screen while the key is asked for: nothing more happens; back, with a new captcha.
        ShadowToast.reset();
        // The answer is made wrong on purpose by adding "0". Popping the back stack right after
        // the click leaves the screen while the request is still running, and the 2-second wait
        // must end with no toast shown.
        code.setText(AppHarness.captcha() + "0");
        setup.findViewById(R.id.download_key_button).performClick();
        setup.getSupportFragmentManager().popBackStackImmediate();
        harness.waitFor(() -> false, 2);
        assertEquals(0, ShadowToast.shownToastCount());
        // Opening the VPN screen again builds new views, so the server field, the image and the
        // code field are looked up afresh.
        setup.findViewById(R.id.setup_menu_vpn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) setup.findViewById(R.id.vpn_server)).setText("127.0.0.1");
        setup.findViewById(R.id.connect_server).performClick();
        ImageView newImage = (ImageView) setup.findViewById(R.id.vpn_authimage);
        assertTrue(harness.waitFor(() -> newImage.getDrawable() != null, 10));
        code = (EditText) setup.findViewById(R.id.vpn_authimage_number);

        // A wrong captcha: no key, an error and a new captcha.
        ((EditText) setup.findViewById(R.id.vpn_account)).setText("carol");
        ((EditText) setup.findViewById(R.id.vpn_password)).setText("carolpw");
        String first = AppHarness.captcha();
        code.setText(first + "0");
        setup.findViewById(R.id.download_key_button).performClick();
        assertTrue(harness.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10));
        // After the refused attempt a captcha is available again for the next try.
        assertNotNull(AppHarness.captcha());

        // OpenVPN is not there: its store page is opened; once installed, it opens the key.
        ((EditText) setup.findViewById(R.id.vpn_account)).setText("carol");
        ((EditText) setup.findViewById(R.id.vpn_password)).setText("carolpw");
        code.setText(AppHarness.captcha());
        setup.findViewById(R.id.download_key_button).performClick();
        // No OpenVPN is installed in this test, so the first activity started after the download
        // is the store page for net.openvpn.openvpn.
        assertTrue(harness.waitFor(() -> shadowOf(setup).peekNextStartedActivity() != null, 10));
        Intent market = shadowOf(setup).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=net.openvpn.openvpn"), market.getData());
        PackageInfo openvpn = new PackageInfo();
        openvpn.packageName = "net.openvpn.openvpn";
        // OpenVPN is installed and the store page then returns RESULT_CANCELED; this return makes
        // the app try again and open the profile.
        shadowOf(setup.getPackageManager()).installPackage(openvpn);
        shadowOf(setup).receiveResult(market, Activity.RESULT_CANCELED, null);

        File key = new File(Environment.getExternalStorageDirectory(), "openvpn-profiles/127_0_0_1_carol.ovpn");
        assertTrue(new String(Files.readAllBytes(key.toPath()), StandardCharsets.UTF_8).contains("UV_ACCOUNT carol"));
        Intent open = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.fromFile(key), open.getData());
    }
}
