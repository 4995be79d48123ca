package org.bralalio.xmpp.DAO;

import android.provider.BaseColumns;

import java.util.ArrayList;

/**
 * Column names of the conference table. _ID comes from BaseColumns.
 */
public class XMPPConferenceConstants implements BaseColumns {
	/** Room JId */
	public static final String JID = "jid";

	/** Room Name */
	public static final String NAME = "name";

	/** Subject of the room */
	public static final String SUBJECT = "subject";

	/** Description of the room */
	public static final String DESCRIPTION = "description";

	/** User is a owner of the room ? */
	public static final String IS_OWNER = "is_owner";

	/** User has joined this room ? */
	public static final String IS_JOINED = "is_joined";

	/** If this room is a password protected room */
	public static final String IS_PASSWORD_PROTECTED = "is_password_protected";

	/** Room Role Affiliation */
	public static final String ROLE_AFFILIATION = "role_affiliation";

	/** Personal nickname */
	public static final String NICKNAME = "nickname";

	/** Profile ID */
	public static final String PROFILE_ID = "profileid";

	/** This class cannot be instantiated */
	private XMPPConferenceConstants() {
	}

	/**
	 * Returns a new list on each call, so callers may modify it.
	 */
	public static ArrayList<String> getRequiredColumns() {
		ArrayList<String> tmpList = new ArrayList<String>();
		tmpList.add(JID);
		tmpList.add(NAME);
		tmpList.add(IS_OWNER);
		tmpList.add(IS_JOINED);
		tmpList.add(NICKNAME);
		tmpList.add(IS_PASSWORD_PROTECTED);
		return tmpList;
	}
}
