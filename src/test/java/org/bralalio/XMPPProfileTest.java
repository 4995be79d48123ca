/*
 * Checks that profiles sharing the app each use their own account and that only the chosen one is
 * logged in. A first profile logs in one account. A new profile gets a second account through the
 * account settings. Switching back and forth must log in only the chosen account, and deleting the
 * current profile must fall back to the other. Login is checked from outside: a separate plain
 * client sends version queries to each account's app resource, and the chat list must show the
 * friend but not the user itself.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.iqversion.VersionManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Carol and Dave share the app through profiles. Needs the Prosody of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class XMPPProfileTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection probe;

    @After
    public void tearDown() throws Exception {
        // The harness is stopped first, and then the probe connection is closed if it was ever
        // opened.
        harness.stop();
        if (probe != null) {
            probe.disconnect();
        }
    }

    /** The app's resource of that account answers a version query on the server. */
    private boolean appOnline(String user) throws Exception {
        try {
            // Queries the full JID with the resource the app uses; an error reply, such as for a
            // resource that is not online, makes this return false.
            VersionManager.getInstanceFor(probe).getVersion(user + "@localhost/BralaLio");
            return true;
        } catch (XMPPException.XMPPErrorException e) {
            return false;
        }
    }

    /**
     * Only this account of the two is logged in by the app, and the chat list shows its own roster.
     * A resource that closes before it answers gives no answer yet.
     */
    private boolean onlyOnline(String user, String other) throws Exception {
        try {
            // Since the two accounts are friends, the logged-in account's roster lists the other
            // account and never itself, so the two row checks tell whose roster is shown.
            return appOnline(user) && !appOnline(other) && harness.chatListRow(other) != null && harness.chatListRow(user) == null;
        } catch (SmackException.NoResponseException e) {
            return false;
        }
    }

    private View openSwitcher() {
        harness.activity.get().findViewById(R.id.xmpp_profile_switcher_button).performClick();
        return shownSwitcher();
    }

    private View shownSwitcher() {
        // Idling the main looper lets the dialog fragment's transaction run, so findFragmentByTag
        // can find it.
        shadowOf(Looper.getMainLooper()).idle();
        return harness.activity.get().getSupportFragmentManager().findFragmentByTag("select_profile_dialog").getView();
    }

    private void switchTo(String account) {
        View dialog = openSwitcher();
        // Selects the account's entry in the dialog before OK applies the switch.
        AppHarness.find(dialog, account).performClick();
        dialog.findViewById(R.id.ok_button).performClick();
    }

    @Test
    public void aNewProfileGetsItsAccountAndSwitchesLogInOnlyTheChosenOne() throws Exception {
        AppHarness.befriend("carol", "dave");
        probe = AppHarness.plainClient("frank", "probe");
        LinphoneActivity activity = harness.withAccount("carol").start();
        // Up to sixty seconds, since this covers a full login and roster load.
        assertTrue(harness.waitFor(() -> onlyOnline("carol", "dave"), 60));

        // A new profile opens the account settings, where Dave's account is entered.
        openSwitcher().findViewById(R.id.new_profile_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        assertTrue(shown instanceof XMPPAccountPreferencesFragment);
        ListView settings = (ListView) shown.getView();
        AppHarness.editPreference(settings, "Username", "dave@localhost");
        AppHarness.editPreference(settings, "Password", "davepw");
        AppHarness.editPreference(settings, "Domain", "localhost");
        // The chat tab is opened after the three settings are entered, and the new account is then
        // expected to be the only one online.
        activity.findViewById(R.id.chat).performClick();
        assertTrue(harness.waitFor(() -> onlyOnline("dave", "carol"), 60));

        switchTo("carol@localhost");
        assertTrue(harness.waitFor(() -> onlyOnline("carol", "dave"), 60));
        switchTo("dave@localhost");
        assertTrue(harness.waitFor(() -> onlyOnline("dave", "carol"), 60));

        // Dave's profile is deleted: Carol's comes back, and the switcher reopens once, without Dave's.
        ViewGroup profiles = (ViewGroup) openSwitcher().findViewById(R.id.profile_radio_group);
        // The view right after the account's entry in the radio group is clicked, which opens the
        // confirmation whose positive button is pressed next.
        profiles.getChildAt(profiles.indexOfChild(AppHarness.find(profiles, "dave@localhost")) + 1).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(harness.waitFor(() -> onlyOnline("carol", "dave"), 60));
        // Exactly one profile dialog must remain after the deletion, and the next line requires
        // that it no longer lists the deleted account.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof SelectProfileDialog).count());
        assertNull(AppHarness.find(shownSwitcher(), "dave@localhost"));
    }
}
