/*
 * Reads and writes rows of the conference table, with each call scoped by a profile id except the
 * update step of insertOrUpdateConference. The public methods open the shared database through
 * DatabaseManager and close it again, converting XMPPConference objects to ContentValues with
 * getConferenceContentValues and rows back with cvtXMPPConference. Most failures are logged
 * through Timber and reported as -1, 0, false or null rather than thrown. Room jid is UNIQUE ON
 * CONFLICT REPLACE in the schema, so any insert of an existing jid replaces that row.
 */
package org.bralalio.xmpp.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.bralalio.xmpp.model.XMPPConference;

import timber.log.Timber;

public class XMPPConferenceDAO {
	private static final String CONFERENCE_TABLE_NAME = "conference";
	/**
	 * Set by the private constructor, so the first getInstance call creates the object and later
	 * calls return the same one.
	 */
	private static XMPPConferenceDAO instance;

	protected static final XMPPConferenceDAO getInstance() {
		if (instance == null) {
			return new XMPPConferenceDAO();
		} else {
			return instance;
		}
	}

	private XMPPConferenceDAO() {
		instance = this;
	}

	/**
	 * Returns null, not an empty list, when the profile has no rooms, and also when converting any
	 * row throws.
	 */
	public ArrayList<XMPPConference> getConferences(int profile_id) {
		ArrayList<XMPPConference> conferenceList = new ArrayList<XMPPConference>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		Cursor c = db.query(CONFERENCE_TABLE_NAME, null, XMPPConferenceConstants.PROFILE_ID + " = "
				+ Integer.toString(profile_id), null, null, null, null);
		// Rows are converted in query order, and the first row that fails to convert ends the
		// whole read.
		while (c.moveToNext()) {
			try {
				conferenceList.add(cvtXMPPConference(c));
			} catch (Exception e) {
				Timber.e("Cannot get all conferences \n %s", e.getMessage());
				return null;
			}
		}
		c.close();
		DatabaseManager.getInstance().closeDatabase();
		return (conferenceList.size() == 0) ? null : conferenceList;
	}

	/**
	 * The jid is matched with LIKE, so % and _ inside it act as wildcards and ASCII letters
	 * compare case-insensitively. Returns the number of rows deleted, or -1 if opening or deleting
	 * threw.
	 */
	public int deleteConference(String roomJID, int profile_id) {
		int c = -1;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			c = db.delete(CONFERENCE_TABLE_NAME, XMPPConferenceConstants.JID + " LIKE ? AND "
					+ XMPPConferenceConstants.PROFILE_ID + " = ?",
					new String[] { String.valueOf(roomJID), Integer.toString(profile_id) });
			DatabaseManager.getInstance().closeDatabase();
		} catch (Exception e) {
			Timber.e("cannot delete current conference " + roomJID);
			Timber.e(e.getMessage());
		}
		return c;
	}

	/**
	 * Returns false only on SQLException. The deleted count is not checked, so a profile with no
	 * rooms still yields true.
	 */
	public boolean deleteAllConferences(int profile_id) {
		boolean result = true;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			db.delete(CONFERENCE_TABLE_NAME, XMPPConferenceConstants.PROFILE_ID
					+ " = " + Integer.toString(profile_id), null);
			DatabaseManager.getInstance().closeDatabase();
		} catch (SQLException e) {
			Timber.e("Cannot delete all conferences : %s", e.getMessage());
			result = false;
		}
		return result;
	}

	/**
	 * Overwrites jid, name, subject, description and the joined, owner, password and nickname
	 * fields of the row matching the conference's own jid and the profile. Profile id and role
	 * affiliation keep their stored values. Returns the count of updated rows, or -1 if anything
	 * threw.
	 */
	public int updateCurrentConference(XMPPConference currentConference,
			int profile_id) {
		int c = -1;
		try {
			ContentValues value = getConferenceContentValues(currentConference);
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			c = db.update(CONFERENCE_TABLE_NAME, value,
					XMPPConferenceConstants.JID + " LIKE ? AND "
							+ XMPPConferenceConstants.PROFILE_ID + " = ?",
					new String[] { String.valueOf(currentConference.getRoomJID()),
							Integer.toString(profile_id) });
			DatabaseManager.getInstance().closeDatabase();
		} catch (Exception e) {
			Timber.e("cannot update current conference "
					+ currentConference.getRoomJID());
			Timber.e(e.getMessage());
		}
		return c;
	}

	/**
	 * UPDATE the roomName according the conferenceJid
	 * 
	 * @param conferenceJid
	 * @param roomName
	 * @param profile_id
	 * @return the number of updated rows, or -1 on error
	 */
	public int updateConferenceRoomName(String conferenceJid, String roomName, int profile_id) {
		int c = -1;
		try {
			ContentValues value = new ContentValues();
			value.put(XMPPConferenceConstants.NAME, roomName);
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			c = db.update(CONFERENCE_TABLE_NAME, value,
					XMPPConferenceConstants.JID + " LIKE ? AND "
							+ XMPPConferenceConstants.PROFILE_ID + " = ?",
					new String[] { conferenceJid, Integer.toString(profile_id) });
			DatabaseManager.getInstance().closeDatabase();
		} catch (Exception e) {
			Timber.e("cannot update current conference %s : %s", conferenceJid, e.getMessage());
		}
		return c;
	}

	/**
	 * Adds the profile id, which getConferenceContentValues leaves out. SQLiteDatabase.insert
	 * returns the new row id or -1 on error, and the final line also turns a result of 0 into -1.
	 */
	public int insertNewConference(XMPPConference newConference, int profile_id) {
		int c = -1;
		try {
			ContentValues value = getConferenceContentValues(newConference);
			value.put(XMPPConferenceConstants.PROFILE_ID, profile_id);
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			// The record id in the row
			c = (int) db.insert(CONFERENCE_TABLE_NAME, null, value);
			DatabaseManager.getInstance().closeDatabase();
		} catch (Exception e) {
			Timber.e("Cannot insert new conference! \n %s", e.getMessage());
			return c;
		}

		return (c != 0) ? c : -1;
	}

	/**
	 * Performs the same delete as deleteAllConferences but logs the count and returns nothing.
	 * closeDatabase runs after the try even when opening or deleting threw.
	 */
	public void removeAllExistingConference(int profile_id) {
		SQLiteDatabase db = null;
		try {
			db = DatabaseManager.getInstance().openDatabase();
			int c = db.delete(CONFERENCE_TABLE_NAME,
					XMPPConferenceConstants.PROFILE_ID + " = "
							+ Integer.toString(profile_id), null);
			Timber.d("delete conference room : %d", c);
		} catch (Exception e) {
			Timber.e("Cannot delete all conference room record \n %s",
					e.getMessage());
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * Builds an SQL list from the ids, so [3, 7, 9] becomes "(3,7,9)", then deletes every row of
	 * the profile whose _id is not in it. An empty list gives "()", which SQLite treats as
	 * matching nothing, so NOT IN then deletes all of the profile's rooms.
	 */
	public void removeInexistentConference(
			ArrayList<Integer> existingReceivedConferenceId, int profile_id) {
		StringBuilder existingConferenceIdList = new StringBuilder();
		switch (existingReceivedConferenceId.size()) {
		case 0: {
			existingConferenceIdList.append("()");
			break;
		}

		case 1: {
			existingConferenceIdList.append("("
					+ existingReceivedConferenceId.get(0).toString() + ")");
			break;
		}

		default:
			existingConferenceIdList.append("(");
			int i = 0, total = existingReceivedConferenceId.size();
			// Appends every id but the last with a trailing comma, so the last id closes the list
			// without one.
			for (; i < total - 1; i++) {
				existingConferenceIdList
						.append(existingReceivedConferenceId.get(i).toString()
								+ ",");
			}
			existingConferenceIdList
					.append(String.valueOf(existingReceivedConferenceId
							.get(total - 1)) + ")");
			break;
		}

		SQLiteDatabase db = null;
		try {
			db = DatabaseManager.getInstance().openDatabase();
			db.delete(CONFERENCE_TABLE_NAME, XMPPConferenceConstants._ID
					+ " NOT IN " + existingConferenceIdList.toString() + " AND "
					+ XMPPConferenceConstants.PROFILE_ID + " = "
					+ Integer.toString(profile_id), null);
		} catch (SQLException e) {
			Timber.e("Cannot remove unexisted conference! \n %s",
					e.getMessage());
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}
	}

	/**
	 * With CONFLICT_REPLACE, any existing row with the same jid, from any profile, is removed and
	 * a new row with a new _id is inserted. Returns that id, -1 from the insert on error, or 0 if
	 * the call threw.
	 */
	public int insertOrReplaceConference(XMPPConference newConference,
			int profile_id) {
		int c = 0;
		SQLiteDatabase db = null;
		try {
			ContentValues value = getConferenceContentValues(newConference);
			value.put(XMPPConferenceConstants.PROFILE_ID, profile_id);
			db = DatabaseManager.getInstance().openDatabase();
			c = (int) db.insertWithOnConflict(CONFERENCE_TABLE_NAME, null,
					value, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			Timber.e("Cannot execute insert or replace conference %s",
					e.getMessage());
		} finally {
			DatabaseManager.getInstance().closeDatabase();
		}

		return c;
	}

	/**
	 * Updates only rooms stored with is_owner 0, matched by jid with no profile filter. If none
	 * matched, for example a new room or one stored as owned, it falls back to
	 * insertNewConference. That insert then replaces any row with the same jid through the unique
	 * constraint.
	 */
	public int insertOrUpdateConference(XMPPConference newConference,
			int profile_id) {
		int c = 0;
		try {
			SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
			ContentValues value = getConferenceContentValues(newConference);
			c = db.update(CONFERENCE_TABLE_NAME, value, XMPPConferenceConstants.IS_OWNER
					+ "=0 AND " + XMPPConferenceConstants.JID + "=?", new String[] { newConference.getRoomJID() });
			if (c != 0) {
				DatabaseManager.getInstance().closeDatabase();
			} else {
				c = insertNewConference(newConference, profile_id);
			}
		} catch (Exception e) {
			Timber.e(" cannot insert or update new conference! \n %s",
					e.getMessage());
		}
		return c;
	}

	/**
	 * ContentValues stores the booleans as 1 or 0, which cvtXMPPConference reads back by comparing
	 * with 1. Role affiliation and profile id are never set here.
	 */
	private ContentValues getConferenceContentValues(
			XMPPConference newConference) {
		ContentValues value = new ContentValues();
		try {
			value.put(XMPPConferenceConstants.JID, newConference.getRoomJID());
			value.put(XMPPConferenceConstants.NAME, newConference.getRoomName());
			value.put(XMPPConferenceConstants.SUBJECT,
					newConference.getSubject());
			value.put(XMPPConferenceConstants.DESCRIPTION,
					newConference.getDescription());
			value.put(XMPPConferenceConstants.IS_JOINED,
					newConference.isJoined());
			value.put(XMPPConferenceConstants.IS_OWNER, newConference.isOwner());
			value.put(XMPPConferenceConstants.IS_PASSWORD_PROTECTED,
					newConference.isPasswordProtected());
			value.put(XMPPConferenceConstants.NICKNAME,
					newConference.getNickname());
		} catch (Exception e) {
			Timber.e(" cannot generate ContentValues for conferences \n %s",
					e.getMessage());
		}

		return value;
	}

	/**
	 * Looks up each column by name, so column order in the table does not matter. Any stored
	 * integer other than 1 in the flag columns reads as false.
	 */
	private XMPPConference cvtXMPPConference(Cursor c) {
		String jid = c.getString(c
				.getColumnIndex(XMPPConferenceConstants.JID));
		String name = c.getString(c
				.getColumnIndex(XMPPConferenceConstants.NAME));
		String subject = c.getString(c
				.getColumnIndex(XMPPConferenceConstants.SUBJECT));
		String description = c.getString(c
				.getColumnIndex(XMPPConferenceConstants.DESCRIPTION));
		boolean isOwner = (c.getInt(c
				.getColumnIndex(XMPPConferenceConstants.IS_OWNER)) == 1) ? true
				: false;
		boolean isJoined = (c.getInt(c
				.getColumnIndex(XMPPConferenceConstants.IS_JOINED)) == 1) ? true
				: false;
		boolean isPasswordProtected = (c.getInt(c
				.getColumnIndex(XMPPConferenceConstants.IS_PASSWORD_PROTECTED)) == 1) ? true
				: false;
		String nickname = c.getString(c
				.getColumnIndex(XMPPConferenceConstants.NICKNAME));
		return new XMPPConference(name, jid, subject, description, isOwner,
				isJoined, isPasswordProtected, nickname);
	}
}
