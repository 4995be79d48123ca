/*
 * Checks sending and receiving plain text in an open chat with bob's plain client. A message goes
 * out once with the Send button and once with the keyboard's send action. Each time the test
 * checks that it appears as a row and reaches bob, and the first one must also turn delivered
 * through bob's automatic receipt. Finally bob's answer must appear as an incoming row. Rows are
 * read through the list adapter, and the status icon through the last child view.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bralalio.xmpp.model.XMPPChatMessage;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J18 on the chat screen: Alice writes to Bob (a plain XMPP client) and reads his answer. */
@RunWith(RobolectricTestRunner.class)
public class XMPPChatScreenTextTest {
    private final AppHarness harness = new AppHarness();
    /**
     * A field so tearDown can disconnect it even after a failed assertion.
     */
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        // Null when the test failed before bob's connection was created.
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    @Test
    public void sendsWithTheSendButtonAndTheKeyboardAndShowsWhatArrives() throws Exception {
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        bob = AppHarness.connection("bob", "test");
        // Receipts are always sent, which is what moves the first row to the delivered icon.
        DeliveryReceiptManager.getInstanceFor(bob).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        LinkedBlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        // Registered before connect; only message bodies are queued, so receipts stay out of
        // bobReceived.
        bob.addAsyncStanzaListener(stanza -> bobReceived.add(((Message) stanza).getBody()),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        bob.connect();
        bob.login();
        BralalioManager.getInstance().addContact("bob@localhost", "Bob");
        // The contact must exist before openChat can find it by the name "Bob".
        harness.openChat("Bob");
        ListView messages = (ListView) activity.findViewById(R.id.xmpp_chat_messagelist);
        EditText text = (EditText) activity.findViewById(R.id.xmpp_chat_text);

        // The Send button: the row shows at once, in progress, then delivered by Bob's receipt.
        text.setText("Hello Bob");
        activity.findViewById(R.id.xmpp_chat_button_send).performClick();
        // The input is cleared at once, before anything arrives at bob.
        assertEquals("", text.getText().toString());
        // Counts adapter items, the stored messages, rather than drawn child views.
        assertTrue(harness.waitFor(() -> messages.getAdapter().getCount() == 1, 5));
        assertEquals("Hello Bob", last(messages).getMessage());
        assertFalse(last(messages).isIncoming());
        assertEquals("Hello Bob", bobReceived.poll(10, TimeUnit.SECONDS));
        // Polls because the receipt comes back after the message is delivered.
        assertTrue(harness.waitFor(() -> statusIcon(messages) == R.drawable.chat_message_delivered, 10));

        // The keyboard's send action.
        text.setText("See you");
        // Fires the IME send action as if from the keyboard, and it must send just as the button
        // does.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertTrue(harness.waitFor(() -> messages.getAdapter().getCount() == 2, 5));
        assertEquals("See you", bobReceived.poll(10, TimeUnit.SECONDS));

        // Bob's answer shows in the open chat.
        Message answer = new Message("alice@localhost", Message.Type.chat);
        answer.setBody("Hi Alice");
        bob.sendStanza(answer);
        assertTrue(harness.waitFor(() -> messages.getAdapter().getCount() == 3, 10));
        assertEquals("Hi Alice", last(messages).getMessage());
        assertTrue(last(messages).isIncoming());
    }

    private static XMPPChatMessage last(ListView messages) {
        // Only called after a wait has ensured at least one item, so count - 1 is a valid index.
        return (XMPPChatMessage) messages.getAdapter().getItem(messages.getAdapter().getCount() - 1);
    }

    /** The status icon of the last row shown. */
    private static int statusIcon(ListView messages) {
        // Takes the last drawn child, which is the last message while every row fits on screen.
        View row = messages.getChildAt(messages.getChildCount() - 1);
        ImageView status = (ImageView) row.findViewById(R.id.xmpp_message_status);
        // Compared as the drawable's source resource id, which the shadow records.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }
}
