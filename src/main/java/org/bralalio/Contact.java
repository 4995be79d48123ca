/*
 * A Serializable snapshot of one address-book contact, found by its id. Every load queries the
 * Contacts table for the name and photo, then the Data table for the detail rows of that id.
 * refresh fills only the name, the photo and the phone and SIP list. The two loadContactDetails
 * methods also rebuild contactDetails as one ContactDetails group per value type. The number list
 * is cleared and refilled in place, so a caller holding it sees the new contents. contactDetails
 * is replaced by a new list instead.
 */
package org.bralalio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bralalio.xmpp.model.ContactDetails;
import org.bralalio.xmpp.model.Detail;

/**
 * One contact of the Android address book, read through ContactsContract. Its details are grouped
 * by value type: 0 phone number, 1 SIP address, 2 e-mail, 3 XMPP address (an IM row with the
 * Jabber protocol). The photo is kept as text, because a Uri is not Serializable.
 */
public class Contact implements Serializable {
	private static final long serialVersionUID = 1L;
	// Indexed by value type.
	private static final List<String> MIME_TYPES = Arrays.asList(Phone.CONTENT_ITEM_TYPE,
			SipAddress.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE);
	/**
	 * Parallel to MIME_TYPES: a value type, its MIME type, its title and its group's position in
	 * the groups list all share one index.
	 */
	private static final int[] GROUP_TITLES = { R.string.contact_phone_number, R.string.contact_sip_number,
			R.string.contact_email_address, R.string.contact_im_address };

	private String id;
	private String name;
	private String photoUri;
	private List<String> numbersOrAddresses = new ArrayList<String>();
	private List<ContactDetails> contactDetails = new ArrayList<ContactDetails>();

	public Contact() {
	}

	/**
	 * The id is the address book's _ID, which both queries in load match on.
	 */
	Contact(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Uri getPhotoUri() {
		// The stored text is parsed again on every call; a contact without a photo gives null.
		return photoUri == null ? null : Uri.parse(photoUri);
	}

	/** The phone numbers and SIP addresses, as read by the last refresh or load. */
	public List<String> getNumbersOrAddresses() {
		return numbersOrAddresses;
	}

	public List<ContactDetails> getContactDetails() {
		return contactDetails;
	}

	public void setContactDetails(List<ContactDetails> contactDetails) {
		this.contactDetails = contactDetails;
	}

	/** Reads the name, the photo and the numbers and addresses again. */
	public void refresh(ContentResolver resolver) {
		load(resolver, null, false);
	}

	/** Reads the contact again with its non-empty detail groups, for display. */
	public void loadContactDetails(Context context) {
		load(context.getContentResolver(), context.getResources(), false);
	}

	/** Reads the contact again with all four detail groups, each detail keeping its stored value as old value. */
	public void loadContactDetailsForUpdate(Context context) {
		load(context.getContentResolver(), context.getResources(), true);
	}

	/**
	 * A contact no longer in the address book is left with a null name. The details are rebuilt
	 * only when resources are given.
	 */
	private void load(ContentResolver resolver, Resources res, boolean forUpdate) {
		// Reset first, so a contact deleted from the address book (empty cursor) keeps no name or
		// photo from an earlier load.
		name = null;
		photoUri = null;
		Cursor c = resolver.query(ContactsContract.Contacts.CONTENT_URI,
				new String[] { ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI },
				ContactsContract.Contacts._ID + "=?", new String[] { id }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				name = c.getString(0);
				photoUri = c.getString(1);
			}
			c.close();
		}

		List<ContactDetails> groups = new ArrayList<ContactDetails>();
		// The loop runs only when resources are given. It adds the groups in value-type order,
		// which lets groups.get(valueType) below pick the right one.
		for (int type = 0; res != null && type < GROUP_TITLES.length; type++) {
			ContactDetails group = new ContactDetails();
			group.setTitle(res.getString(GROUP_TITLES[type]));
			group.setType(type);
			groups.add(group);
		}

		numbersOrAddresses.clear();
		c = resolver.query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1,
						ContactsContract.Data.DATA2, ContactsContract.Data.DATA3, Im.PROTOCOL },
				ContactsContract.Data.CONTACT_ID + "=?", new String[] { id }, null);
		if (c != null) {
			while (c.moveToNext()) {
				// indexOf turns the row's MIME type into a value type. Other kinds of rows, such
				// as structured names, give -1 and are skipped. An IM row passes only with the
				// Jabber protocol (column 4), so an IM row of another protocol is dropped.
				int valueType = MIME_TYPES.indexOf(c.getString(0));
				if (valueType < 0 || (valueType == ContactDetails.CONTACT_DETAILS_TYPE_IM_XMPP && c.getInt(4) != Im.PROTOCOL_JABBER)) {
					continue;
				}
				String value = c.getString(1);
				// Only type 0 (phone) and type 1 (SIP) go into numbersOrAddresses; e-mail and XMPP
				// values appear only in the details.
				if (valueType < 2) {
					numbersOrAddresses.add(value);
				}
				if (res != null) {
					Detail detail = new Detail();
					detail.setValue(value);
					detail.setValueType(valueType);
					// DATA2 holds the type code and DATA3 the custom label, which getTypeLabel
					// turns into display text for the value type.
					detail.setType(getTypeLabel(res, valueType, c.getInt(2), c.getString(3)).toString());
					if (forUpdate) {
						detail.setOldValue(value);
					}
					groups.get(valueType).addDetail(detail);
				}
			}
			c.close();
		}

		if (res != null) {
			contactDetails = new ArrayList<ContactDetails>();
			for (ContactDetails group : groups) {
				// For display, empty groups are dropped; for update, all four are kept so that
				// every kind of field can be edited. For example, a contact with only a phone
				// number gives one group for display and four for update.
				if (forUpdate || !group.getDetails().isEmpty()) {
					contactDetails.add(group);
				}
			}
		}
	}

	/**
	 * Picks the platform label function for the value type; any value other than phone, SIP or
	 * mail uses the IM labels.
	 */
	private static CharSequence getTypeLabel(Resources res, int valueType, int type, String label) {
		switch (valueType) {
			case ContactDetails.CONTACT_DETAILS_TYPE_PHONE:
				return Phone.getTypeLabel(res, type, label);
			case ContactDetails.CONTACT_DETAILS_TYPE_SIP:
				return SipAddress.getTypeLabel(res, type, label);
			case ContactDetails.CONTACT_DETAILS_TYPE_MAIL:
				return Email.getTypeLabel(res, type, label);
			default:
				return Im.getTypeLabel(res, type, label);
		}
	}
}
