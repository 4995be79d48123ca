/*
 * Checks two things on the chat screen against a real chat server. A text written while offline is
 * stored as failed, and tapping its status icon after reconnecting resends it until bob's receipt
 * marks it delivered. Links in messages also work: the phone number in a received text opens the
 * call options, and a received file, uploaded to the web server and downloaded by the app, opens
 * in a viewer. Assertions on rows go through row(), which maps list positions to visible children.
 * history() reads the stored messages, whose order the test fixes by waiting after each one
 * arrives.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.XMPPConnectionState;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.bralalio.xmpp.ui.CustomChatTextView;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * J23: resend and the links of messages on the chat screen (copying runs in XMPPChatScreenOpenTest,
 * on an older page); Bob is a plain XMPP client.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPChatScreenActionsTest {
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
    public void resendsAFailedMessageAndOpensLinks() throws Exception {
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        // Created but not yet connected, so receipts and the listener are in place before anything
        // arrives.
        bob = AppHarness.connection("bob", "test");
        DeliveryReceiptManager.getInstanceFor(bob).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        LinkedBlockingQueue<String> bobReceived = new LinkedBlockingQueue<>();
        // Queues only the bodies of messages that have one, so receipts are left out.
        bob.addAsyncStanzaListener(stanza -> bobReceived.add(((Message) stanza).getBody()),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        bob.connect();
        bob.login();
        // Added before openChat, which finds the chat by the name "Bob".
        BralalioManager.getInstance().addContact("bob@localhost", "Bob");

        // Bob sends a number and a file he has uploaded; the app downloads the file.
        bob.sendStanza(chat("Call me at 0912345678"));
        // Waiting here fixes the history order: the number is at index 0 and the file at index 1.
        assertTrue(harness.waitFor(() -> history().size() == 1, 10));
        Message file = chat("File Message");
        // The file extension carries the path answered by the upload.
        DefaultExtensionElement fileLink = new DefaultExtensionElement("file", "http://bralalio.net");
        fileLink.setValue("url", upload("notes.pdf", "%PDF-1.4 notes"));
        file.addExtension(fileLink);
        bob.sendStanza(file);
        // The file counts as downloaded once history index 1 has a url naming a file that exists
        // locally.
        assertTrue(harness.waitFor(() -> history().size() == 2 && new File(history().get(1).getUrl()).exists(), 10));

        // Offline, a text is stored as failed and shows the failed icon.
        BralalioManager.getInstance().tryToDisconnectXMPPServer();
        assertTrue(harness.waitFor(() -> BralalioManager.getInstance().getXMPPConnectionState() == XMPPConnectionState.Offline, 10));
        harness.openChat("Bob");
        ListView messages = (ListView) activity.findViewById(R.id.xmpp_chat_messagelist);
        ((TextView) activity.findViewById(R.id.xmpp_chat_text)).setText("Are you there?");
        activity.findViewById(R.id.xmpp_chat_button_send).performClick();
        // Three rows: the two received messages plus the new one.
        assertTrue(harness.waitFor(() -> messages.getChildCount() == 3, 5));
        // The text is stored with status 3, and its row must show the failed icon.
        assertEquals(3, history().get(2).getDeliveryStatus());
        assertEquals(R.drawable.ic_message_failed, statusIcon(row(messages, 2)));

        // Online again, tapping the failed icon resends it; Bob's receipt marks it delivered.
        BralalioManager.getInstance().reconnectToXMPPServer();
        assertTrue(harness.waitUntilOnline());
        // Tapping the status icon of the failed row resends it.
        row(messages, 2).findViewById(R.id.xmpp_message_status).performClick();
        // poll returns null after 10 seconds, which would fail the comparison.
        assertEquals("Are you there?", bobReceived.poll(10, TimeUnit.SECONDS));
        assertTrue(harness.waitFor(() -> statusIcon(row(messages, 2)) == R.drawable.chat_message_delivered, 10));

        // The number in a message opens the call options.
        CustomChatTextView number = find(row(messages, 0), CustomChatTextView.class);
        Spanned text = (Spanned) number.getText();
        // Calls the first clickable span directly, as a tap on the number would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(number);
        // Pauses for up to a second so the dialog fragment gets attached.
        harness.waitFor(() -> false, 1);
        CallOptionDialog options = (CallOptionDialog) activity.getSupportFragmentManager().findFragmentByTag("call_option_d");
        assertEquals("0912345678", ((TextView) options.getView().findViewById(R.id.phone_number)).getText().toString());
        // Dismissed so the dialog does not stay over the list for the next click.
        options.dismiss();

        // The file opens in a viewer.
        find(row(messages, 1), TextView.class).performClick();
        ShadowActivity.IntentForResult viewer = shadowOf(activity).getNextStartedActivityForResult();
        // The viewer is started for result with the app's own request code.
        assertEquals(XMPPChatFragment.OPEN_PDF_FILE_INTENT, viewer.requestCode);
        assertEquals(Intent.ACTION_VIEW, viewer.intent.getAction());
        assertEquals(Uri.fromFile(new File(history().get(1).getUrl())), viewer.intent.getData());
    }

    private static Message chat(String body) {
        // Addressed to the app user's account; the server connection supplies the sender.
        Message message = new Message("alice@localhost", Message.Type.chat);
        message.setBody(body);
        return message;
    }

    /** Bob's upload to the company web server; answers the stored file's path. */
    private static String upload(String name, String content) throws Exception {
        // Builds the multipart body by hand with the fixed boundary XyZ, so the content must never
        // contain "--XyZ".
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:8082/mobilevpn/mobileUpload.php").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        // Template for one part: field name, optional extra header attributes such as a filename,
        // then the value, each line ending in CRLF.
        String field = "--XyZ\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n%s\r\n";
        String body = String.format(field, "acct", "", "bob") + String.format(field, "password", "", "bobpw")
                + String.format(field, "imgFile", "; filename=\"" + name + "\"", content) + "--XyZ--\r\n";
        post.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // The \A delimiter reads the whole answer as one token, and trim removes surrounding
        // whitespace such as a trailing newline.
        try (Scanner answer = new Scanner(post.getInputStream(), "UTF-8")) {
            return answer.useDelimiter("\\A").next().trim();
        }
    }

    private List<XMPPChatMessage> history() {
        // Reads bob's messages for the current profile straight from the database, in stored
        // order.
        return XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().getXMPPMessages("bob@localhost",
                ProfileManager.getInstance(harness.app).getCurrentProfile().profileId);
    }

    /** The row shown for the message at that position. */
    private static View row(ListView messages, int position) {
        // ListView children only cover visible rows: position 2 with the first visible position at
        // 0 gives child 2, but with it at 1 gives child 1.
        return messages.getChildAt(position - messages.getFirstVisiblePosition());
    }

    private static int statusIcon(View row) {
        ImageView status = (ImageView) row.findViewById(R.id.xmpp_message_status);
        // The shadow gives the resource id the drawable was created from, so it can be compared
        // with R.drawable constants.
        return shadowOf(status.getDrawable()).getCreatedFromResId();
    }

    /** The message content of a row: the first view of that class in its content frame. */
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that matches only a view of the type whose direct parent has the
        // message_content_frame id; the first match wins, and null means none was found.
        if (type.isInstance(view) && view.getParent() != null && ((View) view.getParent()).getId() == R.id.message_content_frame) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
