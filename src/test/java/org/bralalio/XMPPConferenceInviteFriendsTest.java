/*
 * alice creates and opens a room directly through BralalioManager and the activity's join
 * callback, skipping the join dialog. She then uses the room's menu dialog to pick carol from her
 * friend list and apply. befriend makes carol one of alice's contacts before the app starts, so
 * carol appears in that list. carol's invitation listener records the room and the inviter as one
 * string, which the test checks.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J28: Alice, in the app, invites her contact Carol, a plain Smack client, from her room's menu. */
@RunWith(RobolectricTestRunner.class)
public class XMPPConferenceInviteFriendsTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection carol;

    @After
    public void tearDown() throws Exception {
        if (carol != null) {
            carol.disconnect();
        }
        harness.stop();
    }

    @Test
    public void aFriendPickedInTheRoomsMenuReceivesTheInvitation() throws Exception {
        String name = "club" + System.currentTimeMillis();
        String room = name + "@conference.localhost";
        AppHarness.befriend("alice", "carol");
        carol = AppHarness.plainClient("carol");
        LinkedBlockingQueue<String> invited = new LinkedBlockingQueue<>();
        // Registered before any invitation is sent; each entry is "room inviter".
        MultiUserChatManager.getInstanceFor(carol).addInvitationListener(
                (connection, muc, inviter, reason, password, message) -> invited.add(muc.getRoom() + " " + inviter));
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        assertTrue(BralalioManager.getInstance().tryToCreatedConferenceRoom(name, "", "alice", false));
        // Calling the join callback directly opens the room's chat fragment.
        activity.onXMPPConferenceRoomJoined(room);
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPChatFragment, 10));

        shadowOf(activity).clickMenuItem(R.id.action_invite_friends);
        harness.waitFor(() -> false, 1);
        View form = activity.getSupportFragmentManager().findFragmentByTag("invitation_dialog").getView();
        ListView friends = (ListView) form.findViewById(R.id.list_friendList);
        View carolRow = AppHarness.find(friends, "carol@localhost");
        // find may return a view nested inside a row. Climbing the parents to the list's direct
        // child gives the row view that getPositionForView and performItemClick need.
        while (carolRow.getParent() != friends) {
            carolRow = (View) carolRow.getParent();
        }
        int position = friends.getPositionForView(carolRow);
        friends.performItemClick(carolRow, position, friends.getItemIdAtPosition(position));
        // The item click must toggle the row's checkbox, which marks carol for the invitation.
        assertTrue(((CheckBox) carolRow.findViewById(R.id.checkbox)).isChecked());
        form.findViewById(R.id.lbl_apply).performClick();

        assertTrue(harness.waitFor(() -> !invited.isEmpty(), 10));
        // The inviter is the room occupant address ending in /alice, not alice's bare account.
        assertEquals(room + " " + room + "/alice", invited.poll());
    }
}
