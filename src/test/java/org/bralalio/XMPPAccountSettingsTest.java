/*
 * Edits the XMPP account from its settings screen and checks that each change logs in again with
 * the new values. The password, the username and the domain are each set to a bad value, which
 * must end Disconnected, and then back, which must end Online. Turning TLS on fails because the
 * server offers none, and turning it off again logs in. A new login asked for while a refused one
 * is still Connected must settle Disconnected. Deleting the account must end Offline, remove the
 * stored account and its password and show the chat list.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.bralalio.xmpp.XMPPConnectionState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Erin uses the app. Needs the Prosody of scripts/servers.sh, which offers no TLS. */
@RunWith(RobolectricTestRunner.class)
public class XMPPAccountSettingsTest {
    private final AppHarness harness = new AppHarness();
    /**
     * Set once the settings fragment is shown; tap and edit read it, so it must be assigned before
     * they are called.
     */
    private ListView list;

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    private XMPPConnectionState state() {
        return BralalioManager.getInstance().getXMPPConnectionState();
    }

    /** Taps the preference's row, as a user does. */
    private void tap(String title) {
        AppHarness.tapPreference(list, title);
    }

    /** Taps the preference, types the value in its dialog and presses OK. */
    private void edit(String title, String value) throws Exception {
        AppHarness.editPreference(list, title, value);
        // Waits out the full second so the login started by the edit is under way before the state
        // is polled, and the state seen belongs to that login.
        harness.waitFor(() -> false, 1);
    }

    /** After an edit the app logs in again with the account as it is now. */
    private boolean online() throws Exception {
        // Online alone is not enough; the session must also be authenticated, and this is polled
        // for up to 20 seconds.
        return harness.waitFor(() -> state() == XMPPConnectionState.Online && BralalioManager.getInstance().isAuthenticated(), 20);
    }

    /** The login with the account as it is now is refused or finds no server. */
    private boolean failed() throws Exception {
        // Refused logins and unreachable servers both end in Disconnected; this is polled for up
        // to 30 seconds.
        return harness.waitFor(() -> state() == XMPPConnectionState.Disconnected, 30);
    }

    @Test
    public void editsLogInAgainWithTheNewValuesAndDeleteRemovesTheAccount() throws Exception {
        LinphoneActivity activity = harness.withAccount("erin").start();
        assertTrue(harness.waitUntilOnline());
        activity.findViewById(R.id.settings).performClick();
        harness.waitFor(() -> false, 1);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPAccountPreferencesFragment);
        // The settings fragment's root view is the ListView whose rows are tapped by title.
        list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer).getView();
        XMPPSharedPreferences prefs = XMPPSharedPreferences.instance(harness.app);

        // Each bad value must fail and its restoration must succeed, which shows that the login
        // uses the value as just edited.
        edit("Password", "wrongpw");
        assertTrue(failed());
        edit("Password", "erinpw");
        assertTrue(online());
        edit("Username", "nobody@localhost");
        assertTrue(failed());
        edit("Username", "erin@localhost");
        assertTrue(online());
        edit("Domain", "nohost.invalid");
        assertTrue(failed());
        edit("Domain", "localhost");
        assertTrue(online());
        // Tapping the checkbox row switches TLS on, and the stored setting must follow at once.
        tap("Use TLS");
        assertTrue(prefs.isTLSEnabled());
        assertTrue(failed());
        tap("Use TLS");
        assertTrue(online());

        // A second login asked for while a refused one is under way (Connected) ends Disconnected as well.
        edit("Password", "wrongpw");
        // Connected means the link is up but the refused login has not ended yet, so the second
        // login is asked for at that point.
        assertTrue(harness.waitFor(() -> state() == XMPPConnectionState.Connected, 10));
        BralalioManager.getInstance().reconnectToXMPPServer();
        // The inner wait must time out after 3 seconds, so the state has to reach Disconnected and
        // stay there. The outer wait allows 40 seconds for this.
        assertTrue(harness.waitFor(() -> state() == XMPPConnectionState.Disconnected
                && !harness.waitFor(() -> state() != XMPPConnectionState.Disconnected, 3), 40));

        // The delete row asks for confirmation first; only the positive button removes the
        // account.
        tap("Delete account");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(harness.waitFor(() -> state() == XMPPConnectionState.Offline, 20));
        assertEquals(0, prefs.getAccountSize());
        // The password must be gone from the default shared preferences as well, not only from the
        // account list.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(harness.app).contains(activity.getString(R.string.pref_xmppaccount_password_key)));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPClientFragment);
    }
}
