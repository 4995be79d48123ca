/*
 * Looks up address-book contacts and keeps a cached list of all of them, held by a lazily created
 * singleton. Lookups by number or address query the provider directly through findContactId, then
 * build a fresh Contact with getContact. The cached contactList and contactsId are filled only by
 * prepareContactsInBackground. So findContactWithDisplayName finds nothing until that load has
 * finished. The background thread replaces whole lists instead of changing them, so a reader holds
 * either the old list or the new one.
 */
package org.bralalio;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.linphone.core.LinphoneAddress;

/**
 * Looks contacts up in the Android address book, and keeps the list of all contacts (sorted by
 * name) that prepareContactsInBackground loads.
 */
public class ContactsManager {
	private static ContactsManager instance;

	/**
	 * Copy-on-write lists can be iterated while they are changed without a
	 * ConcurrentModificationException. The fields themselves are reassigned by the background
	 * thread.
	 */
	private List<Contact> contactList = new CopyOnWriteArrayList<Contact>();
	private List<String> contactsId = new CopyOnWriteArrayList<String>();

	private ContactsManager() {
	}

	public static synchronized ContactsManager getInstance() {
		if (instance == null) {
			instance = new ContactsManager();
		}
		return instance;
	}

	/** The ids of the loaded contacts, to which Compatibility.getContactsCursor narrows a search. */
	public List<String> getContactsId() {
		// Returns the current list object. A caller keeps seeing that object even after the next
		// background load has replaced the field.
		return contactsId;
	}

	/** The contact, read from the address book. */
	public Contact getContact(String contactId, ContentResolver resolver) {
		// No caching: every call runs the contact's two queries again.
		Contact contact = new Contact(contactId);
		contact.refresh(resolver);
		return contact;
	}

	/** The contact with that phone number, or null. */
	public Contact getContactByPstnNumber(String number, ContentResolver resolver) {
		String id = findContactId(resolver, number);
		return id == null ? null : getContact(id, resolver);
	}

	/** The contact with the address's SIP address, else with its user name as phone number, or null. */
	public Contact findContactWithAddress(ContentResolver resolver, LinphoneAddress address) {
		String id = findContactId(resolver, address.getUserName() + "@" + address.getDomain());
		if (id == null && address.getUserName() != null) {
			id = findContactId(resolver, address.getUserName());
		}
		return id == null ? null : getContact(id, resolver);
	}

	/** The first loaded contact with exactly that name, or null. */
	public Contact findContactWithDisplayName(String displayName) {
		for (Contact contact : contactList) {
			// equals is called on the argument, so displayName must not be null; a loaded contact
			// with a null name never matches.
			if (displayName.equals(contact.getName())) {
				return contact;
			}
		}
		return null;
	}

	public void removeContactFromLists(ContentResolver resolver, Contact contact) {
		// Iterating a copy-on-write list walks a snapshot, so removing inside the loop works, and
		// every entry with the same id is removed.
		for (Contact c : contactList) {
			if (c.getID().equals(contact.getID())) {
				contactList.remove(c);
			}
		}
		contactsId.remove(contact.getID());
	}

	/** All the contacts of the address book, sorted by name. */
	public List<Contact> getContacts(ContentResolver resolver) {
		List<Contact> contacts = new ArrayList<Contact>();
		Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts._ID }, null, null,
				ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				contacts.add(getContact(c.getString(0), resolver));
			}
			c.close();
		}
		return contacts;
	}

	/** Loads all the contacts of the address book again, on a thread of its own. */
	public void prepareContactsInBackground() {
		// The resolver is taken on the calling thread, so LinphoneService.instance() must already
		// exist when this is called.
		final ContentResolver resolver = LinphoneService.instance().getContentResolver();
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<Contact> contacts = getContacts(resolver);
				List<String> ids = new ArrayList<String>();
				for (Contact contact : contacts) {
					ids.add(contact.getID());
				}
				// Both lists are built in full before being assigned, one after the other. Between
				// the two assignments, a reader can see the new contacts with the old ids.
				contactList = new CopyOnWriteArrayList<Contact>(contacts);
				contactsId = new CopyOnWriteArrayList<String>(ids);
			}
		}).start();
	}

	/** Whether a contact has that number or SIP address (a prefix and an extension are left out). */
	public static boolean isNumberOrAddressInContacts(ContentResolver resolver, String numberOrAddress) {
		// The prefix is stripped first and the extension second, and the result must match a
		// stored SIP address or a phone number exactly.
		return findContactId(resolver, LinphoneUtils.stripExtensionFromAddress(LinphoneUtils.stripPrefixFromAddress(numberOrAddress))) != null;
	}

	/** Removes the spaces, dashes and brackets of a phone number; a SIP address is left as it is. */
	public static String stripPhoneNumber(String numberOrAddress) {
		// The regex removes whitespace, dashes and round brackets, so "+1 (555) 123-4567" becomes
		// "+15551234567". Any text with "@" is returned unchanged.
		return numberOrAddress.contains("@") ? numberOrAddress : numberOrAddress.replaceAll("[\\s\\-()]", "");
	}

	/**
	 * An address with "@" is compared with the stored SIP addresses (which carry no "sip:"), any
	 * other text is looked up as a phone number.
	 */
	private static String findContactId(ContentResolver resolver, String numberOrAddress) {
		Cursor c;
		// The "@" alone decides between a SIP-address search and a phone-number search.
		if (numberOrAddress.contains("@")) {
			c = resolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.CONTACT_ID },
					ContactsContract.Data.MIMETYPE + "=? AND " + SipAddress.SIP_ADDRESS + "=?",
					new String[] { SipAddress.CONTENT_ITEM_TYPE, numberOrAddress.replaceFirst("^sip:", "") }, null);
		} else {
			// PhoneLookup applies the platform's phone-number matching. The number is encoded so
			// characters such as "+" or "#" survive in the URI path.
			c = resolver.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(numberOrAddress)),
					new String[] { ContactsContract.PhoneLookup._ID }, null, null, null);
		}
		String id = null;
		if (c != null) {
			// Only the first matching row is used; when several contacts share a number, the
			// provider's row order decides which one is returned.
			if (c.moveToFirst()) {
				id = c.getString(0);
			}
			c.close();
		}
		return id;
	}
}
