/*
 * bob owns a configured room and invites alice twice. The app lists each invitation. The first is
 * declined through the dialog's negative button, which bob's rejection listener records. The
 * second is accepted, which joins the room and opens a chat fragment. Going back, the room is in
 * the chat list under its configured name and occupant count.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J27: Bob, a plain Smack client, invites Alice, who uses the app, to his room. */
@RunWith(RobolectricTestRunner.class)
public class XMPPConferenceInvitationTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    /** An invitation is listed; declining tells Bob, accepting a second one joins and opens the room. */
    @Test
    public void anInvitationIsListedThenDeclinedOrAccepted() throws Exception {
        // The timestamp keeps the room address unique between runs.
        String room = "party" + System.currentTimeMillis() + "@conference.localhost";
        bob = AppHarness.plainClient("bob");
        MultiUserChat bobRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        bobRoom.create("Bob");
        // Sending the answer form finishes creating the room. "Party" is the name the chat list
        // shows at the end.
        Form form = bobRoom.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", "Party");
        bobRoom.sendConfigurationForm(form);
        LinkedBlockingQueue<String> declined = new LinkedBlockingQueue<>();
        // The listener is in place before the first invite, so the decline is caught.
        bobRoom.addInvitationRejectionListener((invitee, reason) -> declined.add(invitee));
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        ListView invitations = (ListView) activity.findViewById(R.id.xmpp_conference_invitations_listview);

        bobRoom.invite("alice@localhost", "Join us");
        assertTrue(harness.waitFor(() -> AppHarness.find(invitations, room) != null, 10));
        // Clicking the first item opens an alert dialog, which getLatestAlertDialog reaches.
        invitations.performItemClick(invitations.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(harness.waitFor(() -> !declined.isEmpty(), 10));
        // The invitee may carry a resource after the bare address, hence startsWith.
        assertTrue(declined.poll().startsWith("alice@localhost"));
        // A declined invitation leaves the list before the second invite arrives.
        assertTrue(harness.waitFor(() -> invitations.getAdapter().getCount() == 0, 5));

        bobRoom.invite("alice@localhost", "Please");
        assertTrue(harness.waitFor(() -> AppHarness.find(invitations, room) != null, 10));
        invitations.performItemClick(invitations.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPChatFragment, 10));
        // Two occupants, bob and alice; alice joined with the nickname "alice", which the occupant
        // address shows.
        assertEquals(2, bobRoom.getOccupantsCount());
        assertTrue(bobRoom.getOccupants().contains(room + "/alice"));
        assertEquals(0, invitations.getAdapter().getCount());

        // The room joined is in the chat list, to be opened again.
        activity.onBackPressed();
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPClientFragment, 5));
        // The expected label pairs the configured name with the count of two asserted above.
        assertTrue(harness.waitFor(() -> harness.scrollChatListToEnd() && harness.chatListRow("Party (2)") != null, 10));
    }
}
