/*
 * Creates a room through the chat list menu's dialog, then confirms it in two ways. A chat list
 * row with the room's name must appear, and a separate plain client must find room info on the
 * conference service. The room name carries the current time, so repeated runs don't collide with
 * rooms left on the server.
 */
package org.bralalio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J25: Alice creates a room on conference.localhost from the app; Bob, a plain Smack client, looks it up. */
@RunWith(RobolectricTestRunner.class)
public class XMPPConferenceCreateTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    /** A room created from the chat list's menu is on the server and in the chat list. */
    @Test
    public void aRoomCreatedFromTheMenuIsOnTheServerAndInTheChatList() throws Exception {
        String name = "room" + System.currentTimeMillis();
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());

        shadowOf(activity).clickMenuItem(R.id.action_add_xmpp_conference);
        // The condition is always false, so this one-second pause lets the dialog fragment be
        // added before it is looked up by tag.
        harness.waitFor(() -> false, 1);
        XMPPCreateConferenceFragmentDialog dialog = (XMPPCreateConferenceFragmentDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("add_conference_dialog");
        View form = dialog.getView();
        ((EditText) form.findViewById(R.id.conference_name)).setText(name);
        ((EditText) form.findViewById(R.id.alias)).setText("Alice");
        form.findViewById(R.id.btn_create).performClick();

        // Scrolling to the end inside the condition lets the new row be built before chatListRow
        // searches for it, on every retry.
        assertTrue(harness.waitFor(() -> harness.scrollChatListToEnd() && harness.chatListRow(name) != null, 10));
        bob = AppHarness.plainClient("bob");
        // getRoomInfo throws an XMPPErrorException for a missing room, so reaching assertNotNull
        // already shows the room exists.
        assertNotNull(MultiUserChatManager.getInstanceFor(bob).getRoomInfo(name + "@conference.localhost"));
    }
}
