/*
 * Checks the combined setup screen, where one form shows SIP and then XMPP. Applying the SIP form
 * does not end the activity; it hides the SIP part and shows the XMPP part. Applying the XMPP form
 * finishes the setup, and its result goes back to the main activity. The test then expects exactly
 * one registered SIP proxy config and an online XMPP account whose name the main screen shows.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.bralalio.setup.SetupActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.RobolectricTestRunner;

/** Needs the Prosody of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class SetupSIPAndXMPPTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void setsUpSipThenXmppInOneScreen() throws Exception {
        LinphoneActivity main = harness.start();
        SetupActivity setup = harness.runNextActivity(SetupActivity.class).get();
        setup.findViewById(R.id.setup_menu_sip_xmpp).performClick();
        // Commits the fragment shown by the menu click, so its fields can be found.
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) setup.findViewById(R.id.setup_sip_username)).setText("dave");
        ((EditText) setup.findViewById(R.id.setup_sip_password)).setText("davepw");
        ((EditText) setup.findViewById(R.id.setup_sip_domain)).setText("localhost");
        setup.findViewById(R.id.sip_setup_apply).performClick();
        // The SIP apply only switches wrappers inside the same screen; the setup is still running
        // at this point.
        assertEquals(View.GONE, setup.findViewById(R.id.sip_wrapper).getVisibility());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.xmpp_wrapper).getVisibility());

        ((EditText) setup.findViewById(R.id.setup_xmpp_username)).setText("dave@localhost");
        ((EditText) setup.findViewById(R.id.setup_xmpp_password)).setText("davepw");
        ((EditText) setup.findViewById(R.id.setup_xmpp_domain)).setText("localhost");
        setup.findViewById(R.id.xmpp_setup_apply).performClick();
        assertTrue(setup.isFinishing());
        // The main activity gets the setup's result, which it needs before the accounts are
        // checked from its side.
        AppHarness.returnResult(setup, main);

        LinphoneProxyConfig[] configs = LinphoneManager.getLc().getProxyConfigList();
        // One SIP account was entered, so there must be exactly one proxy config.
        assertEquals(1, configs.length);
        assertEquals("sip:dave@localhost", configs[0].getIdentity());
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, configs[0].getState());
        assertTrue(harness.waitUntilOnline());
        assertEquals("dave@localhost", ((TextView) main.findViewById(R.id.xmpp_user_name)).getText().toString());
    }
}
