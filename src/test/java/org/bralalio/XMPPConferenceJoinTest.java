package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bralalio.xmpp.model.XMPPChatMessage;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.xdata.Form;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J26: Alice uses the app; Bob, a plain Smack client, owns a room on conference.localhost. */
@RunWith(RobolectricTestRunner.class)
public class XMPPConferenceJoinTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    /** Bob's room, found by refreshing the public rooms, joined and opened from the chat list. */
    @Test
    public void aPublicRoomIsJoinedFromTheChatListAndCarriesGroupMessages() throws Exception {
        String name = "talk" + System.currentTimeMillis();
        bob = AppHarness.plainClient("bob");
        MultiUserChat bobRoom = MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(name + "@conference.localhost");
        bobRoom.create("Bob");
        Form form = bobRoom.getConfigurationForm().createAnswerForm();
        form.setAnswer("muc#roomconfig_roomname", name);
        form.setAnswer("muc#roomconfig_publicroom", true);
        bobRoom.sendConfigurationForm(form);
        LinkedBlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        bobRoom.addMessageListener(message -> {
            if (message.getBody() != null) {
                bobReceived.add(message.getFrom() + ": " + message.getBody());
            }
        });
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());

        shadowOf(activity).clickMenuItem(R.id.action_refresh_conferences);
        assertTrue(harness.waitFor(() -> harness.scrollChatListToEnd() && harness.chatListRow(name) != null, 10));
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.xmpp_chatlist);
        View row = harness.chatListRow(name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        harness.waitFor(() -> false, 1);
        XMPPJoinConferenceFragmentDialog join = (XMPPJoinConferenceFragmentDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("join_conference_room");
        assertEquals("alice", ((EditText) join.getView().findViewById(R.id.conference_nickname)).getText().toString());
        join.getView().findViewById(R.id.conference_join_button).performClick();
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPChatFragment, 10));
        assertEquals(2, bobRoom.getOccupantsCount());

        ListView messages = (ListView) activity.findViewById(R.id.xmpp_chat_messagelist);
        EditText text = (EditText) activity.findViewById(R.id.xmpp_chat_text);
        text.setText("Hello room");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(name + "@conference.localhost/alice: Hello room", bobReceived.poll(10, TimeUnit.SECONDS));

        bobRoom.sendMessage("Hi Alice");
        assertTrue(harness.waitFor(() -> find(messages, "Hi Alice") != null, 10));
        assertTrue(find(messages, "Hi Alice").isIncoming());
    }

    private static XMPPChatMessage find(ListView messages, String text) {
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            XMPPChatMessage message = (XMPPChatMessage) messages.getAdapter().getItem(i);
            if (text.equals(message.getMessage())) {
                return message;
            }
        }
        return null;
    }
}
