/*
 * Drives the app, logged in as alice under Robolectric, against a live XMPP server while a second
 * Smack connection acts as the contact bob. The single test follows one conversation in a fixed
 * order. First the roster entry shows in the chat list. Then an incoming message is stored and
 * counted as unread, and an outgoing message reaches bob and gets his receipt. Last, a message
 * that arrives while the activity is stopped raises a notification. History checks go through
 * historyWithBob, which reads the app's message DAO for the harness's current profile.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Alice uses the app; Bob is a plain XMPP client. Needs the Prosody of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class XMPPChatTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;

    /**
     * bob is still null when the test fails before connectBob, so the check avoids a
     * NullPointerException that would skip harness.stop.
     */
    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    /**
     * The listener is added before connect, so no early message is missed. Auto receipt mode
     * always makes bob answer every receipt request, and the delivery-status check in the test
     * waits on that answer.
     */
    private XMPPTCPConnection connectBob(LinkedBlockingQueue<String> received) throws Exception {
        XMPPTCPConnection connection = AppHarness.connection("bob", "test");
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // The filter keeps only Message stanzas that have a body, so receipts and other bodiless
        // stanzas never reach the queue.
        connection.addAsyncStanzaListener(stanza -> received.add(((Message) stanza).getBody()),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        connection.connect();
        connection.login();
        return connection;
    }

    /**
     * Reads up to ten stored messages with bob from offset 0. The test relies on their order:
     * index 0 is bob's first message and index 1 is alice's reply.
     */
    private List<XMPPChatMessage> historyWithBob() {
        return XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().getXMPPMessagesByOffset("bob@localhost", 0, 10,
                ProfileManager.getInstance(harness.app).getCurrentProfile().profileId);
    }

    @Test
    public void textMessagesBetweenTheAppAndAContact() throws Exception {
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        LinkedBlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        bob = connectBob(bobReceived);

        // The roster, from the database, in the chat list.
        BralalioManager.getInstance().addContact("bob@localhost", "Bob");
        View chatList = activity.findViewById(R.id.xmpp_chatlist);
        assertTrue(harness.waitFor(() -> AppHarness.find(chatList, "Bob") != null, 10));

        // Received: stored, counted as unread in the chat list.
        bob.sendStanza(newMessage("Hi Alice"));
        assertTrue(harness.waitFor(() -> historyWithBob().size() == 1, 10));
        assertEquals("Hi Alice", historyWithBob().get(0).getMessage());
        assertTrue(historyWithBob().get(0).isIncoming());
        // The unread count is looked for as the text "1" anywhere in the chat list view.
        assertTrue(harness.waitFor(() -> AppHarness.find(chatList, "1") != null, 10));

        // Sent: received by Bob, then marked delivered by his receipt.
        XMPPChatMessage sent = BralalioManager.getInstance().sendXMPPMessage("bob@localhost", "Hello Bob", 0);
        // poll returns null after ten seconds, which fails the equality rather than blocking the
        // test.
        assertEquals("Hello Bob", bobReceived.poll(10, TimeUnit.SECONDS));
        assertTrue(harness.waitFor(() -> historyWithBob().get(1).getDeliveryStatus() == 4, 10));
        // Matching pids ties the object that sendXMPPMessage returned to the stored row whose
        // status changed.
        assertEquals(sent.getPid(), historyWithBob().get(1).getPid());

        // In the background, a message is told by a notification.
        harness.activity.pause().stop();
        // This message is sent only after the activity is paused and stopped, so the app is in the
        // background when it arrives.
        bob.sendStanza(newMessage("Are you there?"));
        NotificationManager nm = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(harness.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10));
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Are you there?", shadowOf(notification).getContentText().toString());
        // Returns the activity to the resumed state it had before the background step.
        harness.activity.start().resume();
    }

    private static Message newMessage(String body) {
        Message message = new Message("alice@localhost", Message.Type.chat);
        message.setBody(body);
        return message;
    }
}
