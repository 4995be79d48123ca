/*
 * Checks that the app handles a subscription request by adding the contact. A second Smack client
 * logs in as another user and subscribes to the app's account, and a pending row then appears
 * under "Subscription requests". The app's add-contact dialog is then filled with the local part
 * only and a new group. The test expects that client to receive a subscribe, to answer with
 * subscribed and then to get subscribed back. Last, the pending row must be replaced by a contact
 * row in the new group.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J14: Bob, a plain XMPP client, asks to subscribe to Alice; she adds him from the chat list's menu. */
@RunWith(RobolectricTestRunner.class)
public class XMPPAddContactTest {
    private final AppHarness harness = new AppHarness();
    /**
     * A plain client connection of its own; it is disconnected before the harness stops, and is
     * null if the test failed before it was made.
     */
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    @Test
    public void aSubscriptionRequestIsAnsweredByAddingTheContact() throws Exception {
        // Removes the two from each other's rosters, so the test starts without any subscription
        // between them.
        AppHarness.unfriend("alice", "bob");
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        bob = AppHarness.plainClient("bob");
        LinkedBlockingQueue<Presence.Type> bobReceived = new LinkedBlockingQueue<>();
        // Queues the type of each presence from the app's account whose type name contains
        // "subscribe", so subscribe, subscribed and their un- forms all pass; startsWith lets a
        // full address with a resource match.
        bob.addAsyncStanzaListener(stanza -> bobReceived.add(((Presence) stanza).getType()),
                stanza -> stanza instanceof Presence && stanza.getFrom().startsWith("alice@localhost")
                        && ((Presence) stanza).getType().name().contains("subscribe"));

        // Bob's request: a pending entry in the request group of the chat list.
        Roster.getInstanceFor(bob).createEntry("alice@localhost", "Alice", null);
        assertTrue(harness.waitFor(() -> harness.chatListRow("bob@localhost") != null, 10));
        assertNotNull(AppHarness.find(activity.findViewById(R.id.xmpp_chatlist), "Subscription requests"));

        // Menu, add contact: the local part only, in a new group.
        shadowOf(activity).clickMenuItem(R.id.action_add_xmpp_contact);
        harness.waitFor(() -> false, 1);
        XMPPAddContactDialogFragment dialog = (XMPPAddContactDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("add_contact_dialog");
        View form = dialog.getView();
        Spinner groups = (Spinner) form.findViewById(R.id.contact_group);
        assertEquals(2, groups.getCount()); // no group, create new: the request group is not offered
        ((EditText) form.findViewById(R.id.contact_id)).setText("bob");
        // The second choice is "create new", which brings up the new-group field; the pause lets
        // it appear before it is filled.
        groups.setSelection(1);
        harness.waitFor(() -> false, 1);
        ((EditText) form.findViewById(R.id.new_group)).setText("Friends");
        form.findViewById(R.id.add_contact_button).performClick();

        // Bob is asked and agrees; the app then grants his own request.
        assertEquals(Presence.Type.subscribe, bobReceived.poll(10, TimeUnit.SECONDS));
        Presence subscribed = new Presence(Presence.Type.subscribed);
        subscribed.setTo("alice@localhost");
        bob.sendStanza(subscribed);
        // The next presence must be the app granting the client's own earlier request.
        assertEquals(Presence.Type.subscribed, bobReceived.poll(10, TimeUnit.SECONDS));

        // The pending row under the full address must give way to a row named by the local part,
        // and the group must be the one created in the dialog.
        assertTrue(harness.waitFor(() -> harness.chatListRow("bob") != null && harness.chatListRow("bob@localhost") == null, 10));
        assertNotNull(AppHarness.find(activity.findViewById(R.id.xmpp_chatlist), "Friends"));
        assertEquals("Friends", BralalioManager.getInstance().getRoster().getEntry("bob@localhost").getGroups().get(0).getName());
    }
}
