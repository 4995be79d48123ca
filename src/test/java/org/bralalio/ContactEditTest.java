/*
 * Walks the contact editor through creating a contact and then editing it. The taller screen
 * qualifier keeps the phone and SIP rows laid out together, so harness.field can find both by
 * their labels. After OK, the new contact must appear in the list under its first and last name,
 * with both values in its details. The edit then changes the last name and the number, and the
 * detail view must show the new values while the SIP address stays.
 */
package org.bralalio;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** J32: a new contact with a name, a phone number and a SIP address, made in the contact editor, then edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp") // a screen where the editor shows its phone and SIP rows at once
public class ContactEditTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void theEditorCreatesAContactAndEditsIt() throws Exception {
        AddressBook.install();
        LinphoneActivity activity = harness.withAccount("alice").start();
        activity.findViewById(R.id.contacts).performClick();
        activity.findViewById(R.id.newContact).performClick();
        // The editor fills in its rows asynchronously, so typing starts only once both labelled
        // fields exist.
        assertTrue(harness.waitFor(() -> harness.field("Phone number") != null && harness.field("SIP address") != null, 5));
        ((EditText) activity.findViewById(R.id.contactFirstName)).setText("Fay");
        ((EditText) activity.findViewById(R.id.contactLastName)).setText("Smith");
        harness.field("Phone number").setText("5550001");
        harness.field("SIP address").setText("fay@localhost");
        activity.findViewById(R.id.ok).performClick();

        // The list shows the first and last names joined by a space.
        assertTrue(harness.waitFor(() -> AppHarness.find(activity.findViewById(R.id.contactsList), "Fay Smith") != null, 5));
        ListView list = (ListView) activity.findViewById(R.id.contactsList);
        list.performItemClick(AppHarness.find(list, "Fay Smith"), 0, 0);
        assertTrue(harness.waitFor(() -> AppHarness.find(activity.findViewById(R.id.contact_detail_list), "fay@localhost") != null
                && AppHarness.find(activity.findViewById(R.id.contact_detail_list), "5550001") != null, 5));

        // Edited: a new last name and number, shown when the contact is shown again.
        activity.findViewById(R.id.editContact).performClick();
        assertTrue(harness.waitFor(() -> harness.field("Phone number") != null, 5));
        ((EditText) activity.findViewById(R.id.contactLastName)).setText("Jones");
        harness.field("Phone number").setText("5550002");
        activity.findViewById(R.id.ok).performClick();
        // Name and number are waited for together because the detail view refreshes after OK; the
        // unchanged SIP address is checked afterwards.
        assertTrue(harness.waitFor(() -> "Fay Jones".equals(((TextView) activity.findViewById(R.id.contactName)).getText().toString())
                && AppHarness.find(activity.findViewById(R.id.contact_detail_list), "5550002") != null, 5));
        assertTrue(AppHarness.find(activity.findViewById(R.id.contact_detail_list), "fay@localhost") != null);
    }
}
