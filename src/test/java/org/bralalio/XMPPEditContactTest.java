/*
 * Drives the edit-contact dialog against a live server. A plain Smack login seeds the roster with
 * one contact in a group and one in none. The app then renames and regroups them, clears one
 * contact's stored history and deletes him. Each step is checked in the chat list, the server
 * roster and the local database. editDialog opens the dialog the way the list's long-press does,
 * and profileId scopes every database lookup to the current profile.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;

import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J16: Bob, in Alice's group Friends, is renamed and moved, his history cleared, then he is deleted. */
@RunWith(RobolectricTestRunner.class)
public class XMPPEditContactTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    /**
     * Messages and roster rows are stored per profile, so each DAO query in the test passes this
     * id.
     */
    private int profileId() {
        return ProfileManager.getInstance(harness.app).getCurrentProfile().profileId;
    }

    /** Long-presses the contact's row, as the list does, and gives the dialog that opens. */
    private View editDialog(LinphoneActivity activity, String name) throws Exception {
        // The row must exist before its position can be looked up, and the list fills only once
        // the roster has loaded.
        assertTrue(harness.waitFor(() -> harness.chatListRow(name) != null, 10));
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.xmpp_chatlist);
        View row = harness.chatListRow(name);
        int position = list.getPositionForView(row);
        // Calls the list's own long-click listener with the row's flat position and item id, as a
        // real long-press would; the assert checks that the listener consumed the event.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position)));
        harness.waitFor(() -> false, 1);
        return ((XMPPEditContactDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("edit_contact_dialog")).getView();
    }

    @Test
    public void editsClearsTheHistoryOfAndDeletesAContact() throws Exception {
        // Removing both entries first lets the roster start from a known state, whatever earlier
        // runs left behind.
        AppHarness.unfriend("alice", "bob");
        AppHarness.unfriend("alice", "carol");
        XMPPTCPConnection alice = AppHarness.plainClient("alice");
        Roster.getInstanceFor(alice).createEntry("bob@localhost", "Bob", new String[] {"Friends"});
        Roster.getInstanceFor(alice).createEntry("carol@localhost", "Carol", null);
        // The entries are on the server before the app logs in, so its first roster load already
        // contains both contacts and Bob's group.
        alice.disconnect();
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        bob = AppHarness.plainClient("bob");
        Message hello = new Message("alice@localhost", Message.Type.chat);
        hello.setBody("Hi Alice");
        bob.sendStanza(hello);
        // One stored message from Bob is required here, so the emptiness check after clearing
        // shows the clear removed something.
        assertTrue(harness.waitFor(() -> XMPPDatabaseProvider.getInstance().getXMPPMessageDAO()
                .getXMPPMessagesByOffset("bob@localhost", 0, 10, profileId()).size() == 1, 10));

        // Renamed and moved into a new group: on the server and in the list.
        View form = editDialog(activity, "Bob");
        // The spinner opens on the contact's current group, which must be Friends as set up above.
        Spinner groups = (Spinner) form.findViewById(R.id.contact_group);
        assertEquals("Friends", groups.getSelectedItem());
        ((EditText) form.findViewById(R.id.contact_alias)).setText("Bobby");
        // The last spinner entry is the one picked to name a new group, which the new_group field
        // then fills with Work.
        groups.setSelection(groups.getCount() - 1);
        harness.waitFor(() -> false, 1);
        ((EditText) form.findViewById(R.id.new_group)).setText("Work");
        form.findViewById(R.id.edit_contact_button).performClick();
        assertTrue(harness.waitFor(() -> harness.chatListRow("Bobby") != null, 10));
        assertTrue(harness.waitFor(() -> AppHarness.find(activity.findViewById(R.id.xmpp_chatlist), "Work") != null, 10));
        // Pauses a second after the list shows the change, before the server roster entry is read.
        harness.waitFor(() -> false, 1);
        RosterEntry entry = BralalioManager.getInstance().getRoster().getEntry("bob@localhost");
        assertEquals("Bobby", entry.getName());
        // Exactly one group means Work replaced Friends rather than being added next to it.
        assertEquals(1, entry.getGroups().size());
        assertEquals("Work", entry.getGroups().get(0).getName());

        // Carol, in no group, is renamed only: she stays in no group.
        form = editDialog(activity, "Carol");
        // A contact in no group opens the spinner on the pref_linphone_friend_title string, so
        // that entry must be selected.
        assertEquals(activity.getString(R.string.pref_linphone_friend_title), ((Spinner) form.findViewById(R.id.contact_group)).getSelectedItem());
        ((EditText) form.findViewById(R.id.contact_alias)).setText("Caro");
        form.findViewById(R.id.edit_contact_button).performClick();
        assertTrue(harness.waitFor(() -> harness.chatListRow("Caro") != null, 10));
        // Pauses a second after the rename so the roster entry read next reflects the edit.
        harness.waitFor(() -> false, 1);
        assertTrue(BralalioManager.getInstance().getRoster().getEntry("carol@localhost").getGroups().isEmpty());

        // History cleared.
        editDialog(activity, "Bobby").findViewById(R.id.clear_history_button).performClick();
        // The history is checked straight after the click, with no wait, so the clear must already
        // be done when the click returns.
        assertTrue(XMPPDatabaseProvider.getInstance().getXMPPMessageDAO()
                .getXMPPMessagesByOffset("bob@localhost", 0, 10, profileId()).isEmpty());

        // Deleted: off the server roster, the database and the list.
        editDialog(activity, "Bobby").findViewById(R.id.delete_contact_button).performClick();
        // Waits for the row to disappear, then requires both the server roster and the local
        // roster table to have dropped the entry.
        assertTrue(harness.waitFor(() -> harness.chatListRow("Bobby") == null, 10));
        assertNull(BralalioManager.getInstance().getRoster().getEntry("bob@localhost"));
        assertNull(XMPPDatabaseProvider.getInstance().getXMPPRosterDAO().getRosterByID("bob@localhost", profileId()));
    }
}
