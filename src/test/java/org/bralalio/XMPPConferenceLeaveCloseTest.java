/*
 * Opens two rooms that alice creates and bob joins, each through openRoomWithBob. The first is
 * left through the room's menu: bob sees the occupancy drop to one while he stays joined. The
 * second is closed: the room disappears from the server, as exists shows, and no chat list row
 * remains. Back navigation between the two returns to the client fragment, so each room opens
 * fresh.
 */
package org.bralalio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.util.XmppStringUtils;
import org.robolectric.RobolectricTestRunner;

/** J30: Alice leaves one of her rooms and closes another from the room's menu; Bob, a plain Smack client, is in both. */
@RunWith(RobolectricTestRunner.class)
public class XMPPConferenceLeaveCloseTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    @Test
    public void theRoomsMenuLeavesOrClosesTheRoom() throws Exception {
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        bob = AppHarness.plainClient("bob");

        MultiUserChat left = openRoomWithBob(activity, "left" + System.currentTimeMillis());
        shadowOf(activity).clickMenuItem(R.id.action_leave_conference);
        // Leaving removes only alice; bob's count falling to one shows her departure.
        assertTrue(harness.waitFor(() -> left.getOccupantsCount() == 1, 10));
        assertTrue(left.isJoined());
        activity.onBackPressed();
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPClientFragment, 5));

        MultiUserChat closed = openRoomWithBob(activity, "closed" + System.currentTimeMillis());
        shadowOf(activity).clickMenuItem(R.id.action_close_conference);
        // Closing destroys the room on the server, so exists is polled until getRoomInfo fails.
        assertTrue(harness.waitFor(() -> !exists(closed.getRoom()), 10));
        activity.onBackPressed();
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPClientFragment, 5));
        // assertFalse means the row never appears during two seconds. Rows are looked up by the
        // room address's local part, the name given at creation.
        assertFalse(harness.waitFor(() -> harness.scrollChatListToEnd() && harness.chatListRow(XmppStringUtils.parseLocalpart(closed.getRoom())) != null, 2));
    }

    /**
     * getRoomInfo succeeds for an existing room and throws XMPPErrorException for a missing one.
     * Any other exception propagates and fails the test.
     */
    private boolean exists(String room) throws Exception {
        try {
            MultiUserChatManager.getInstanceFor(bob).getRoomInfo(room);
            return true;
        } catch (XMPPException.XMPPErrorException e) {
            return false;
        }
    }

    /** Alice's new room, which Bob joins, open in the app; Bob's side of it. */
    private MultiUserChat openRoomWithBob(LinphoneActivity activity, String name) throws Exception {
        String room = name + "@conference.localhost";
        assertTrue(BralalioManager.getInstance().tryToCreatedConferenceRoom(name, "", "alice", false));
        MultiUserChat bobRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(room);
        bobRoom.join("Bob");
        assertTrue(harness.waitFor(() -> bobRoom.getOccupantsCount() == 2, 5));
        activity.onXMPPConferenceRoomJoined(room);
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPChatFragment, 10));
        return bobRoom;
    }
}
