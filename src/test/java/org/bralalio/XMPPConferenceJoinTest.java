/*
 * bob creates a public room. alice, in the app, already has a failed photo message queued for that
 * room before she joins. She refreshes the public rooms from the menu, joins through the dialog
 * with her default nickname, exchanges text with bob and resends the photo. bob's message listener
 * sorts photo-extension messages and plain bodies into two queues, each entry as "from: content".
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.bralalio.xmpp.model.XMPPChatMessage;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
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
        // Without the public flag, refreshing the conferences would not list the room.
        form.setAnswer("muc#roomconfig_publicroom", true);
        bobRoom.sendConfigurationForm(form);
        LinkedBlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<String> bobPhotos = new LinkedBlockingQueue<>();
        // The photo extension is checked first, so a message with both an extension and a body
        // counts only as a photo.
        bobRoom.addMessageListener(message -> {
            DefaultExtensionElement photo = message.getExtension("photo", "http://bralalio.net");
            if (photo != null) {
                bobPhotos.add(message.getFrom() + ": " + photo.getValue("url"));
            } else if (message.getBody() != null) {
                bobReceived.add(message.getFrom() + ": " + message.getBody());
            }
        });
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        // A photo that Alice shared with the room while its upload failed.
        File photo = new File(harness.app.getCacheDir(), "room.jpg");
        // A blank 64 by 48 image written as JPEG, so the resend uploads a real image file.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // Inserted before the room is joined, so the failed row is already in the room's history
        // when its chat opens.
        BralalioManager.getInstance().insertFailedPhotoMessageForSharingOnly(name + "@conference.localhost", "", photo.getPath());

        shadowOf(activity).clickMenuItem(R.id.action_refresh_conferences);
        assertTrue(harness.waitFor(() -> harness.scrollChatListToEnd() && harness.chatListRow(name) != null, 10));
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.xmpp_chatlist);
        View row = harness.chatListRow(name);
        // The list is expandable, so the item click needs the flat position of the row found by
        // name.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        // The condition is always false, so this one-second pause lets the join dialog be added
        // before lookup by tag.
        harness.waitFor(() -> false, 1);
        XMPPJoinConferenceFragmentDialog join = (XMPPJoinConferenceFragmentDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("join_conference_room");
        // The nickname field must come prefilled with alice's account name.
        assertEquals("alice", ((EditText) join.getView().findViewById(R.id.conference_nickname)).getText().toString());
        join.getView().findViewById(R.id.conference_join_button).performClick();
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPChatFragment, 10));
        // Two occupants: bob, the owner, and alice after joining.
        assertEquals(2, bobRoom.getOccupantsCount());

        ListView messages = (ListView) activity.findViewById(R.id.xmpp_chat_messagelist);
        EditText text = (EditText) activity.findViewById(R.id.xmpp_chat_text);
        text.setText("Hello room");
        // Fires the send action as the keyboard's send key would.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // poll returns null after ten seconds, which fails the equality.
        assertEquals(name + "@conference.localhost/alice: Hello room", bobReceived.poll(10, TimeUnit.SECONDS));

        bobRoom.sendMessage("Hi Alice");
        // find searches adapter items, not views, so it works even when the row is off screen.
        assertTrue(harness.waitFor(() -> find(messages, "Hi Alice") != null, 10));
        assertTrue(find(messages, "Hi Alice").isIncoming());

        // The photo that failed to go out, resent from its failed icon: uploaded, then sent to the room.
        assertTrue(harness.waitFor(() -> photoRow(messages) != null, 10));
        photoRow(messages).findViewById(R.id.xmpp_message_status).performClick();
        assertTrue(harness.waitFor(() -> !bobPhotos.isEmpty(), 15));
        String sent = bobPhotos.take();
        assertTrue(sent, sent.startsWith(name + "@conference.localhost/alice: http://localhost/uploads/"));
    }

    /** The row shown for the first photo message, or null. */
    private static View photoRow(ListView messages) {
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            if (((XMPPChatMessage) messages.getAdapter().getItem(i)).getType() == 2) {
                return messages.getChildAt(i - messages.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /**
     * Returns the first adapter item whose text equals the given text, or null. equals is called
     * on the argument, so items with a null message are skipped.
     */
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
