package org.bralalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.bralalio.xmpp.model.XMPPChatMessage;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Erin uses the app; Frank and Dave are plain XMPP clients; another app shares files with the app.
 * Needs the servers of scripts/servers.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPShareTest {
    private static final String[] CONTACTS = {"frank", "dave"};
    private final AppHarness harness = new AppHarness();
    /**
     * One queue per contact: that contact's listener fills it, and share() drains it one message
     * per case.
     */
    private final Map<String, LinkedBlockingQueue<Message>> received = new HashMap<>();
    private final Map<String, XMPPTCPConnection> clients = new HashMap<>();

    @After
    public void tearDown() throws Exception {
        for (XMPPTCPConnection client : clients.values()) {
            client.disconnect();
        }
        harness.stop();
    }

    @Test
    public void aTextFileAContentPhotoAndAContentDocumentSharedFromAnotherAppReachTwoContacts() throws Exception {
        for (String user : CONTACTS) {
            AppHarness.befriend("erin", user);
            received.put(user, new LinkedBlockingQueue<>());
            XMPPTCPConnection client = AppHarness.connection(user, "test");
            // Automatic receipt mode is disabled, so these clients never reply to receipt requests
            // on their own.
            DeliveryReceiptManager.getInstanceFor(client).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
            // Registered before connect and login; the filter admits only Message stanzas with an
            // extension in the bralalio namespace, so the cast holds.
            client.addAsyncStanzaListener(stanza -> received.get(user).add((Message) stanza),
                    stanza -> stanza instanceof Message && stanza.hasExtension("http://bralalio.net"));
            client.connect();
            client.login();
            clients.put(user, client);
        }
        harness.withAccount("erin").start();
        assertTrue(harness.waitUntilOnline());
        // Both contacts must be in the chat list first, because the contact picker selects them by
        // name.
        assertTrue(harness.waitFor(() -> harness.chatListRow("frank") != null && harness.chatListRow("dave") != null, 20));

        // A text file, shared as file://: it goes as a file message.
        File notes = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
        notes.getParentFile().mkdirs();
        // mkdirs above makes sure the Downloads directory exists before the text is written.
        Files.write(notes.toPath(), "erin's notes".getBytes(StandardCharsets.UTF_8));
        share(Uri.fromFile(notes), "text/plain", "file", notes);

        // A photo the other app serves from its own provider, which has no _data column.
        PhotoProvider.photo = File.createTempFile("beach", ".jpg");
        // A 64 by 48 black JPEG is enough, since only its bytes are compared after the upload and
        // the local copy.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", PhotoProvider.photo);
        // Registers the provider under the authority that the content URIs below use.
        Robolectric.setupContentProvider(PhotoProvider.class, "com.example.gallery");
        share(Uri.parse("content://com.example.gallery/shared/beach.jpg"), "image/jpeg", "photo", PhotoProvider.photo);

        // Both are stored as sent (status 1): the file as type 6, the photo (its copy) as type 2.
        for (String user : CONTACTS) {
            // get(0) and get(1) rely on the history order: the text file was shared before the
            // photo.
            XMPPChatMessage file = harness.history(user + "@localhost").get(0);
            XMPPChatMessage photo = harness.history(user + "@localhost").get(1);
            assertEquals(notes.getPath(), file.getUrl());
            assertEquals(6, file.getType());
            assertEquals(1, file.getDeliveryStatus());
            assertEquals(2, photo.getType());
            assertEquals(1, photo.getDeliveryStatus());
            // The photo's stored url names a local copy, which must match the provider's file byte
            // for byte.
            assertArrayEquals(Files.readAllBytes(PhotoProvider.photo.toPath()), Files.readAllBytes(new File(photo.getUrl()).toPath()));
        }

        // A PDF that the other app serves the same way goes as a file message too.
        PhotoProvider.photo = File.createTempFile("report", ".pdf");
        // Replacing the static file changes what openFile serves, whatever the path in the next
        // URI.
        Files.write(PhotoProvider.photo.toPath(), "%PDF-1.4 erin's report".getBytes(StandardCharsets.UTF_8));
        share(Uri.parse("content://com.example.gallery/shared/report.pdf"), "application/pdf", "file", PhotoProvider.photo);
    }

    /**
     * Another app sends the file to the running app, which then shows its share dialog; Erin picks
     * both contacts and sends. Each receives the message with the uploaded file's address; the
     * dialog closes the screen, and Erin opens the app again.
     */
    private void share(Uri uri, String type, String element, File content) throws Exception {
        // Pausing, delivering the intent with newIntent and resuming imitates a share that reaches
        // an activity already running.
        harness.activity.pause().newIntent(new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)).resume();
        LinphoneActivity activity = harness.activity.get();
        assertTrue(harness.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("share_dialog") != null, 10));
        // Pauses a second so the share dialog's view exists before it is read.
        harness.waitFor(() -> false, 1);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("share_dialog").getView();
        dialog.findViewById(R.id.btn_select_contact).performClick();
        harness.waitFor(() -> false, 1);
        View list = activity.getSupportFragmentManager().findFragmentByTag("xmpp_contact_list").getView();
        for (String user : CONTACTS) {
            View row = AppHarness.find(list, user);
            // find returns the view holding the contact's text, so parents are climbed up to
            // contact_item_layout to reach the clickable row.
            while (row.getId() != R.id.contact_item_layout) {
                row = (View) row.getParent();
            }
            row.performClick();
        }
        harness.waitFor(() -> false, 1);
        // OK closes the picker with both contacts chosen, and the send button then sends to both.
        list.findViewById(R.id.btn_ok).performClick();
        dialog.findViewById(R.id.btn_send).performClick();

        for (String user : CONTACTS) {
            // The user name is the failure message, naming the contact that got nothing within
            // twenty seconds.
            assertTrue(user, harness.waitFor(() -> !received.get(user).isEmpty(), 20));
            // take removes the message, so the next share reads a new one; element is the
            // extension name expected for this case, "file" or "photo".
            DefaultExtensionElement sent = received.get(user).take().getExtension(element, "http://bralalio.net");
            assertNotNull(sent);
            // The url must point at the local upload server before its bytes are downloaded and
            // compared.
            assertTrue(sent.getValue("url").startsWith("http://localhost/uploads/"));
            assertArrayEquals(Files.readAllBytes(content.toPath()), AppHarness.download(sent.getValue("url")));
        }
        // The share dialog finishes the activity, so a new controller replaces it, giving the next
        // share and tearDown a live activity.
        assertTrue(harness.waitFor(activity::isFinishing, 10));
        harness.activity.pause().stop().destroy();
        harness.activity = Robolectric.buildActivity(LinphoneActivity.class).setup();
    }

    /** The other app's provider: a file (a JPEG, then a PDF) with its name, and no file path. */
    public static class PhotoProvider extends ContentProvider {
        static File photo;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Offers only DISPLAY_NAME, taken from the last path segment, such as "beach.jpg" or
            // "report.pdf"; with no _data column the app gets no file path.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Every URI opens the current static file, read-only.
            return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Returns image/jpeg for every URI, the PDF included; the shared intent sets its own type.
         */
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
