/*
 * Checks the contacts tab against an address book installed in Robolectric's content resolver. One
 * contact with a phone number and a SIP address is added before the app starts with an account.
 * The list and the detail view load asynchronously, so each check waits through harness.waitFor
 * with a limit of 5. The delete button must then remove the contact, raw-contact and data rows,
 * and the list must stay empty after switching tabs away and back.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J31: the contacts tab lists the address book; a contact's details open from it, and it is deleted there. */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void theContactsTabListsShowsAndDeletesAContact() throws Exception {
        ContentResolver resolver = AddressBook.install();
        // addContact takes the display name followed by pairs of MIME type and value.
        AddressBook.addContact(resolver, "Erin", Phone.CONTENT_ITEM_TYPE, "5551234", SipAddress.CONTENT_ITEM_TYPE, "erin@localhost");
        LinphoneActivity activity = harness.withAccount("alice").start();

        activity.findViewById(R.id.contacts).performClick();
        assertTrue(harness.waitFor(() -> AppHarness.find(activity.findViewById(R.id.contactsList), "Erin") != null, 5));
        ListView list = (ListView) activity.findViewById(R.id.contactsList);
        // The row view is found by its text and clicked, with position and id both passed as 0.
        list.performItemClick(AppHarness.find(list, "Erin"), 0, 0);
        assertTrue(harness.waitFor(() -> AppHarness.find(activity.findViewById(R.id.contact_detail_list), "erin@localhost") != null, 5));
        assertEquals("Erin", ((TextView) activity.findViewById(R.id.contactName)).getText().toString());
        assertNotNull(AppHarness.find(activity.findViewById(R.id.contact_detail_list), "5551234"));

        // Deleted: gone from the address book, and the list shows no row for it, now or later.
        activity.findViewById(R.id.deleteContact).performClick();
        // All three provider tables are queried with no filter, so any leftover row fails the
        // assertion, with the URI as its message.
        for (Uri uri : new Uri[] {ContactsContract.Contacts.CONTENT_URI, ContactsContract.RawContacts.CONTENT_URI, ContactsContract.Data.CONTENT_URI}) {
            Cursor c = resolver.query(uri, null, null, null, null);
            assertEquals(uri.toString(), 0, c.getCount());
            c.close();
        }
        // Switching to the chat tab and back reloads the contacts tab; the always-false wait only
        // lets pending work run for its full limit of 1 before the count is read.
        activity.findViewById(R.id.chat).performClick();
        activity.findViewById(R.id.contacts).performClick();
        harness.waitFor(() -> false, 1);
        assertEquals(0, ((ListView) activity.findViewById(R.id.contactsList)).getCount());
    }
}
