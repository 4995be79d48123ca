/*
 * Links XMPP addresses to address-book contacts through the app's chat screens, against the XMPP
 * server the harness reaches. Before start, the test makes one other user a friend and one a
 * non-friend of the account, adds a phone-only contact, and saves a vCard with a PNG avatar for
 * the non-friend through a plain client. The first address is linked to the existing contact from
 * its chat menu. The second is added from the chat list and linked to a new contact whose editor
 * fetches the avatar through a started service. Links are checked by looking up Jabber IM rows in
 * the data table.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J33: Bob's XMPP address, linked from his chat to a contact of the address book, and Carol's,
 * added from the chat list, linked to a new contact that gets her vCard avatar as its photo.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // a screen where the editor shows the XMPP row under the others
public class ContactLinkXMPPTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void anXMPPAddressIsLinkedToAContactOrToANewOne() throws Exception {
        AppHarness.befriend("alice", "bob");
        AppHarness.unfriend("alice", "carol");
        ContentResolver resolver = AddressBook.install();
        // install returns the resolver that the app and the queries below share; addContact
        // returns the new contact's id.
        String erin = AddressBook.addContact(resolver, "Erin", Phone.CONTENT_ITEM_TYPE, "5551234");
        XMPPTCPConnection carol = AppHarness.plainClient("carol", "setup");
        ByteArrayOutputStream avatar = new ByteArrayOutputStream();
        // A blank 48 by 48 RGB image encoded as PNG, so the vCard carries a real image.
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", avatar);
        VCard card = new VCard();
        card.setAvatar(avatar.toByteArray(), "image/png");
        VCardManager.getInstanceFor(carol).saveVCard(card);
        carol.disconnect();
        LinphoneActivity activity = harness.withAccount("alice").start();
        // Opening a chat needs the account online, so the test waits for it first.
        assertTrue(harness.waitUntilOnline());

        assertNotNull(harness.openChat("bob"));
        shadowOf(activity).clickMenuItem(R.id.action_add_contact);
        // Item 0 of the link dialog is a new contact and item 1 is the only contact in the book.
        pick(1); // Erin
        save(activity, "bob@localhost");
        // The address must be linked to the existing contact's id rather than to a new contact.
        assertEquals(erin, contactOf(resolver, "bob@localhost"));

        activity.findViewById(R.id.chat).performClick();
        // Cleared so that the service the editor starts is the next one seen.
        shadowOf(harness.app).clearStartedServices();
        shadowOf(activity).clickMenuItem(R.id.action_add_xmpp_contact);
        // The always-false wait just lets pending work run for 1 before the dialog fragment is
        // looked up by its tag.
        harness.waitFor(() -> false, 1);
        XMPPAddContactDialogFragment dialog = (XMPPAddContactDialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("add_contact_dialog");
        ((EditText) dialog.getView().findViewById(R.id.contact_id)).setText("carol");
        dialog.getView().findViewById(R.id.add_contact_button).performClick();
        pick(0); // new contact
        // The editor fetches Carol's avatar for it; a phone number is added.
        assertTrue(harness.waitFor(() -> shadowOf(harness.app).peekNextStartedService() != null, 5));
        harness.runNextService();
        assertTrue(harness.waitFor(() -> harness.field("Phone number") != null, 5));
        harness.waitFor(() -> false, 1);
        harness.field("Phone number").setText("5550004");
        save(activity, "carol@localhost");
        Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts._ID + " = ?", new String[] {contactOf(resolver, "carol@localhost")}, null);
        assertTrue(c.moveToFirst());
        assertEquals("carol", c.getString(0));
        c.close();
        // The avatar is its one photo.
        c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data._ID},
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[] {contactOf(resolver, "carol@localhost"), Photo.CONTENT_ITEM_TYPE}, null);
        // Exactly one photo row for the contact: the avatar is stored once.
        assertEquals(1, c.getCount());
        c.close();
    }

    /** Waits for the link dialog, then taps that item of its list. */
    private void pick(int item) throws Exception {
        // Waits until the latest alert dialog exists and is showing, then clicks the item at that
        // index in its list.
        assertTrue(harness.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Waits for the contact editor to show the XMPP address, then taps OK. */
    private void save(LinphoneActivity activity, String jid) throws Exception {
        // The address shows in the editor only once the link has loaded, so OK is tapped after
        // that.
        assertTrue(harness.waitFor(() -> AppHarness.find(activity.findViewById(R.id.contact_detail_list), jid) != null, 5));
        activity.findViewById(R.id.ok).performClick();
    }

    /** The id of the contact with that XMPP address, or null. */
    private static String contactOf(ContentResolver resolver, String jid) {
        // Matches IM data rows with the Jabber protocol and exactly that address. The first
        // match's contact id is returned, or null when none matches, and the cursor is closed
        // either way.
        Cursor c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] {ContactsContract.Data.CONTACT_ID},
                ContactsContract.Data.MIMETYPE + " = ? AND " + Im.PROTOCOL + " = ? AND " + Im.DATA + " = ?",
                new String[] {Im.CONTENT_ITEM_TYPE, String.valueOf(Im.PROTOCOL_JABBER), jid}, null);
        String id = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return id;
    }
}
