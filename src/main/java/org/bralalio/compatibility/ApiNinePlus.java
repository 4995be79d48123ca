/*
 * Queries the Data table for an Im row with the Jabber protocol whose value equals the jid
 * exactly. It takes the contact id of the first row and loads the full contact from
 * ContactsManager, or returns null.
 */
package org.bralalio.compatibility;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;

import org.bralalio.Contact;
import org.bralalio.ContactsManager;

/**
 * Address book lookups by XMPP address.
 */
public class ApiNinePlus {

	/** The contact that has the XMPP address (an Im row with the Jabber protocol), or null. */
	public static Contact getXMPPContact(Context context, String jid) {
		Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
				new String[] { ContactsContract.Data.CONTACT_ID },
				ContactsContract.Data.MIMETYPE + "=? AND " + Im.PROTOCOL + "=? AND " + Im.DATA + "=?",
				new String[] { Im.CONTENT_ITEM_TYPE, String.valueOf(Im.PROTOCOL_JABBER), jid }, null);
		String id = null;
		if (c != null) {
			// Only the first row is used; if several contacts hold the same jid, whichever the
			// provider returns first wins.
			if (c.moveToFirst()) {
				id = c.getString(0);
			}
			c.close();
		}
		// A null cursor or no match gives null without asking ContactsManager.
		return id == null ? null : ContactsManager.getInstance().getContact(id, context.getContentResolver());
	}
}
