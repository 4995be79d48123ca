/*
 * Checks the XMPP login screen and the rule for its server field. A dotted host name passes the
 * check, while "localhost" is refused on apply and stores no account. An IP address is accepted,
 * the setup finishes with RESULT_OK and its result goes back to the main activity. The main
 * activity must then be online, hide the no-account notice and show the user name.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.bralalio.setup.SetupActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the Prosody of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class SetupXMPPLoginTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void logsInFromTheSetupAndTheChatListShowsTheAccount() throws Exception {
        LinphoneActivity main = harness.start();
        SetupActivity setup = harness.runNextActivity(SetupActivity.class).get();
        setup.findViewById(R.id.setup_menu_xmpp).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) setup.findViewById(R.id.setup_xmpp_username)).setText("carol@localhost");
        ((EditText) setup.findViewById(R.id.setup_xmpp_password)).setText("carolpw");
        EditText domain = (EditText) setup.findViewById(R.id.setup_xmpp_domain);
        // The server field takes a dotted domain name or an IP address only.
        domain.setText("xmpp-1.chat.example.info");
        // A dotted name with digits and hyphens must not bring up the validation error.
        assertNotEquals(setup.getString(R.string.validation_xmpp_domain), String.valueOf(domain.getError()));
        domain.setText("localhost");
        setup.findViewById(R.id.setup_apply).performClick();
        // "localhost" has no dot and is not an IP, so apply sets an error on the field and stores
        // no account.
        assertNotNull(domain.getError());
        assertEquals(0, XMPPSharedPreferences.instance(setup).getAccountSize());

        domain.setText("127.0.0.1");
        setup.findViewById(R.id.setup_apply).performClick();
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        AppHarness.returnResult(setup, main);

        assertTrue(harness.waitUntilOnline());
        // Once an account exists, the notice for having no XMPP account is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.no_xmpp_account).getVisibility());
        assertEquals("carol@localhost", ((TextView) main.findViewById(R.id.xmpp_user_name)).getText().toString());
    }
}
