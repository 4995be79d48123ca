/*
 * Changes the app user's presence through the status dialog and checks both ends. A plain Smack
 * client on the contact's side must see the dnd mode and the status text in its roster. The app's
 * own status line must show that mode's label. The accounts are befriended first so presence flows
 * to the contact.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.bralalio.xmpp.XMPPStatusMode;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Erin uses the app; Frank is a plain XMPP client who sees her presence. Needs the Prosody of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class XMPPPresenceTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection frank;

    @After
    public void tearDown() throws Exception {
        if (frank != null) {
            frank.disconnect();
        }
        harness.stop();
    }

    @Test
    public void theChosenPresenceReachesTheContactAndTheStatusLine() throws Exception {
        AppHarness.befriend("erin", "frank");
        frank = AppHarness.plainClient("frank", "test");
        LinphoneActivity activity = harness.withAccount("erin").start();
        assertTrue(harness.waitUntilOnline());
        Roster roster = Roster.getInstanceFor(frank);
        // Waits for the app's initial available presence, so the later dnd check is not satisfied
        // by a presence from before the change.
        assertTrue(harness.waitFor(() -> roster.getPresence("erin@localhost").isAvailable(), 10));

        TextView status = (TextView) activity.findViewById(R.id.xmpp_user_status);
        status.performClick();
        harness.waitFor(() -> false, 1);
        XMPPChangePresenceDialogFragment dialog = (XMPPChangePresenceDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("change_presence_dialog");
        Spinner modes = (Spinner) dialog.getView().findViewById(R.id.contact_presence_status);
        // The spinner's items follow XMPPStatusMode.toList(), so the index of dnd in that list
        // selects dnd.
        modes.setSelection(XMPPStatusMode.toList().indexOf(XMPPStatusMode.dnd));
        ((EditText) dialog.getView().findViewById(R.id.contact_status_message)).setText("In a meeting");
        dialog.getView().findViewById(R.id.submit_presence_button).performClick();

        assertTrue(harness.waitFor(() -> roster.getPresence("erin@localhost").getMode() == Presence.Mode.dnd, 10));
        // The status text comes in the same presence as the mode, so it is read once the mode has
        // changed.
        assertEquals("In a meeting", roster.getPresence("erin@localhost").getStatus());
        // Pauses a second so the status line has been updated before its text is read.
        harness.waitFor(() -> false, 1);
        assertEquals("Do not disturb", status.getText().toString());
    }
}
