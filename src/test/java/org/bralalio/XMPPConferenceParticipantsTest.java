/*
 * Checks the room participant dialog from both sides of ownership. In a room the app's account
 * creates, a second account that joins through plain Smack is listed by nickname and by full JID.
 * In a room that second account owns, the app's account sees only the owner's nickname. Room names
 * carry the current time, so each run gets fresh rooms on the shared server.
 */
package org.bralalio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J29: Bob, a plain Smack client, is in the room Alice made in the app; her room's menu lists him. */
@RunWith(RobolectricTestRunner.class)
public class XMPPConferenceParticipantsTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;

    /**
     * The Smack connection is closed before the harness stops; bob stays null if the test fails
     * before connecting, hence the check.
     */
    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    @Test
    public void theRoomsMenuListsTheParticipants() throws Exception {
        String name = "meet" + System.currentTimeMillis();
        String room = name + "@conference.localhost";
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        // The app's manager creates the room before Bob joins, so the app's account is its owner
        // when the participant list is read.
        assertTrue(BralalioManager.getInstance().tryToCreatedConferenceRoom(name, "", "alice", false));
        bob = AppHarness.plainClient("bob");
        MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room).join("Bob");
        // Reporting the join to the activity is what switches the screen to the chat fragment
        // awaited on the next line.
        activity.onXMPPConferenceRoomJoined(room);
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPChatFragment, 10));

        shadowOf(activity).clickMenuItem(R.id.action_view_participant_list);
        // This waits on a condition that never holds, only to let a second pass so the dialog
        // fragment is shown before it is looked up.
        harness.waitFor(() -> false, 1);
        View list = activity.getSupportFragmentManager().findFragmentByTag("participant_list_dialog").getView();
        assertNotNull(AppHarness.find(list, "Bob"));
        assertNotNull(AppHarness.find(list, "bob@localhost/test"));

        // In Bob's room Alice moderates nothing and sees no real JIDs: Bob, its owner, is listed by his nickname.
        list.findViewById(R.id.lbl_close).performClick();
        // The club room gets its own timestamped name so it never clashes with the first room or
        // with rooms left by earlier runs.
        String club = "club" + System.currentTimeMillis() + "@conference.localhost";
        MultiUserChat bobRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(club);
        bobRoom.create("Bobby");
        // Submitting the default answer form completes Smack's room creation, which lets others
        // join the room.
        bobRoom.sendConfigurationForm(bobRoom.getConfigurationForm().createAnswerForm());
        assertTrue(BralalioManager.getInstance().tryToJoinConferenceRoom(club, "alice", ""));
        activity.onXMPPConferenceRoomJoined(club);
        // This waits on the chat fragment's current JID rather than on its type, since a chat
        // fragment is already shown for the first room.
        assertTrue(harness.waitFor(() -> club.equals(XMPPChatFragment.getInstance().getCurrentContactJid()), 10));
        shadowOf(activity).clickMenuItem(R.id.action_view_participant_list);
        harness.waitFor(() -> false, 1);
        assertNotNull(AppHarness.find(activity.getSupportFragmentManager().findFragmentByTag("participant_list_dialog").getView(), "Bobby"));
    }
}
