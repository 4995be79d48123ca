/*
 * Reads and writes the Android address book through ContactsContract. The search returns a cursor
 * of unique contact ids, and the photo helper opens a contact's image stream. The add, update and
 * delete helpers only append ContentProviderOperations to a caller-owned list that the caller must
 * apply as one batch; nothing is written here. Lookups by XMPP address go through ApiNinePlus and
 * return entries keyed "contactId|name". There is also a clipboard copy helper.
 */
package org.bralalio.compatibility;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.text.TextUtils;

import java.io.InputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bralalio.Contact;
import org.bralalio.R;

/**
 * Address book reads and writes. SIP addresses are SipAddress data rows, XMPP addresses are Im data
 * rows with the Jabber protocol.
 */
public class Compatibility {

	/**
	 * One row (column "contact_id") for each contact whose name, phone number or SIP address
	 * contains the search text, within the given contact ids when there are any.
	 */
	public static Cursor getContactsCursor(ContentResolver cr, String search, List<String> contactsId) {
		// Wrapping in '%' makes a substring match; any '%' or '_' in the search text also acts as
		// a LIKE wildcard.
		String like = "%" + search + "%";
		// Phone.NUMBER and SipAddress.SIP_ADDRESS are both the data1 column, so the number LIKE on
		// SIP rows is what matches SIP addresses.
		String selection = ContactsContract.Data.MIMETYPE + " IN (?,?) AND (" + ContactsContract.Data.DISPLAY_NAME
				+ " LIKE ? OR " + Phone.NUMBER + " LIKE ? OR " + Phone.NORMALIZED_NUMBER + " LIKE ?)";
		if (contactsId != null && !contactsId.isEmpty()) {
			// Each id goes into the SQL text as is, so every entry must be a numeric contact id.
			selection += " AND " + ContactsContract.Data.CONTACT_ID + " IN (" + TextUtils.join(",", contactsId) + ")";
		}
		Cursor c = cr.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.CONTACT_ID }, selection,
				new String[] { Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE, like, like, like },
				ContactsContract.Data.DISPLAY_NAME + " ASC");
		if (c == null) {
			return null;
		}
		// A LinkedHashSet keeps name order and drops repeats: rows 7, 7, 3 (a contact with two
		// matching numbers) become 7, 3.
		Set<String> ids = new LinkedHashSet<String>();
		while (c.moveToNext()) {
			ids.add(c.getString(0));
		}
		c.close();
		// The result is in memory; the provider cursor is already closed, and the caller closes
		// this one.
		MatrixCursor contacts = new MatrixCursor(new String[] { ContactsContract.Data.CONTACT_ID });
		for (String id : ids) {
			contacts.addRow(new Object[] { id });
		}
		return contacts;
	}

	/** The contact's photo, or null when it has none. */
	public static InputStream getContactPictureInputStream(ContentResolver cr, String contactId) {
		// contactId must be numeric or parseLong throws; the provider returns null for a contact
		// with no photo.
		return ContactsContract.Contacts.openContactPhotoInputStream(cr,
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)));
	}

	/**
	 * rawContactId names a raw contact, not an aggregated contact; the row gets the company-main
	 * type with the app's address book label.
	 */
	public static void addPhoneNumberToContact(Context context, ArrayList<ContentProviderOperation> ops, String number, String rawContactId) {
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
				.withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
				.withValue(Phone.NUMBER, number)
				.withValue(Phone.TYPE, Phone.TYPE_COMPANY_MAIN)
				.withValue(Phone.LABEL, context.getString(R.string.addressbook_label))
				.build());
	}

	/**
	 * TYPE_CUSTOM makes the address book show the app's label for this row.
	 */
	public static void addSipAddressToContact(Context context, ArrayList<ContentProviderOperation> ops, String sipAddress, String rawContactId) {
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
				.withValue(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
				.withValue(SipAddress.SIP_ADDRESS, sipAddress)
				.withValue(SipAddress.TYPE, SipAddress.TYPE_CUSTOM)
				.withValue(SipAddress.LABEL, context.getString(R.string.addressbook_label))
				.build());
	}

	/** For a contact being created: the raw contact is the insert at index 0 of the same batch. */
	public static void addSipAddressToContact(Context context, ArrayList<ContentProviderOperation> ops, String sipAddress) {
		// The raw contact id is taken from the result of ops[0], so the RawContacts insert must
		// already sit at index 0 of this batch.
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
				.withValue(ContactsContract.Data.MIMETYPE, SipAddress.CONTENT_ITEM_TYPE)
				.withValue(SipAddress.SIP_ADDRESS, sipAddress)
				.withValue(SipAddress.TYPE, SipAddress.TYPE_CUSTOM)
				.withValue(SipAddress.LABEL, context.getString(R.string.addressbook_label))
				.build());
	}

	/**
	 * The Jabber protocol and the Im mime type are exactly what ApiNinePlus.getXMPPContact and
	 * getEntryByXmpp search for.
	 */
	public static void addXmppAddressToContact(Context context, ArrayList<ContentProviderOperation> ops, String jid, String rawContactId) {
		ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
				.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId)
				.withValue(ContactsContract.Data.MIMETYPE, Im.CONTENT_ITEM_TYPE)
				.withValue(Im.DATA, jid)
				.withValue(Im.TYPE, Im.TYPE_CUSTOM)
				.withValue(Im.PROTOCOL, Im.PROTOCOL_JABBER)
				.withValue(Im.LABEL, context.getString(R.string.addressbook_label))
				.build());
	}

	/**
	 * Matches by aggregated contact id, so every raw contact of that contact holding exactly the
	 * old address is changed.
	 */
	public static void updateSipAddressForContact(ArrayList<ContentProviderOperation> ops, String oldSipAddress, String newSipAddress, String contactId) {
		ops.add(ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI)
				.withSelection(sipAddressSelection(), new String[] { contactId, oldSipAddress })
				.withValue(SipAddress.SIP_ADDRESS, newSipAddress)
				.build());
	}

	/**
	 * Like the update, this removes every SIP row of the contact that equals the old address
	 * exactly.
	 */
	public static void deleteSipAddressFromContact(ArrayList<ContentProviderOperation> ops, String oldSipAddress, String contactId) {
		ops.add(ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI)
				.withSelection(sipAddressSelection(), new String[] { contactId, oldSipAddress })
				.build());
	}

	private static String sipAddressSelection() {
		// The mime type is written into the text; the two '?' are bound in order to contactId,
		// then the address.
		return ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "='"
				+ SipAddress.CONTENT_ITEM_TYPE + "' AND " + SipAddress.SIP_ADDRESS + "=?";
	}

	/** The contact with that XMPP address, or null. */
	public static Contact getXMPPContact(Context context, String jid) {
		return ApiNinePlus.getXMPPContact(context, jid);
	}

	/**
	 * The phone numbers (type 0) of the contact with that XMPP address, keyed "contactId|name";
	 * null when no contact has that address.
	 */
	public static Map.Entry<String, TypedAddress[]> getPhoneEntryByXmpp(Context context, String jid) {
		return getEntryByXmpp(context, jid, Phone.CONTENT_ITEM_TYPE, 0);
	}

	/** The SIP addresses (type 1) of the contact with that XMPP address, as getPhoneEntryByXmpp. */
	public static Map.Entry<String, TypedAddress[]> getSipAddressEntryByXmpp(Context context, String jid) {
		return getEntryByXmpp(context, jid, SipAddress.CONTENT_ITEM_TYPE, 1);
	}

	/**
	 * addressType is only a tag copied into every TypedAddress: 0 for phone numbers, 1 for SIP
	 * addresses, as the two callers pass.
	 */
	private static Map.Entry<String, TypedAddress[]> getEntryByXmpp(Context context, String jid, String mimeType, int addressType) {
		Contact contact = ApiNinePlus.getXMPPContact(context, jid);
		if (contact == null) {
			return null;
		}
		List<TypedAddress> addresses = new ArrayList<TypedAddress>();
		// DATA1 holds the number for Phone rows and the address for SipAddress rows, so one
		// projection serves both.
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.DATA1 },
				ContactsContract.Data.CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { contact.getID(), mimeType }, null);
		if (c != null) {
			while (c.moveToNext()) {
				addresses.add(new TypedAddress(addressType, c.getString(0)));
			}
			c.close();
		}
		// Contact 42 named Alice gives the key "42|Alice"; a contact with no rows of that kind
		// gives an empty array, not null.
		return new AbstractMap.SimpleEntry<String, TypedAddress[]>(contact.getID() + "|" + contact.getName(),
				addresses.toArray(new TypedAddress[addresses.size()]));
	}

	public static void copyTextToClipboard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The text doubles as the clip's label.
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}
}
