/*
 * Stores and reads XMPP roster entries in the SQLite table "contact", where every row is scoped by
 * a profileid column. Each method borrows the database with DatabaseManager.openDatabase and, on
 * its normal path, hands it back with closeDatabase. Writes turn an XMPPRoster, or loose fields,
 * into ContentValues, and reads rebuild XMPPRoster objects from cursor rows. insertOrReplaceRoster
 * runs the existence check before the insert. SQLExceptions are logged and reported as -1 or false
 * instead of being thrown.
 */
package org.bralalio.xmpp.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import org.bralalio.xmpp.model.XMPPRoster;

import timber.log.Timber;

public class XMPPRosterDAO {
    /**
     * Every constructor call stores itself here. getInstance therefore returns the most recently
     * built instance, and its first call builds one.
     */
    private static XMPPRosterDAO instance;
    private static final String ROSTER_TABLE_NAME = "contact";

    public static final XMPPRosterDAO getInstance() {
        return instance == null ? new XMPPRosterDAO() : instance;
    }

    public XMPPRosterDAO() {
        instance = this;
    }

    /**
     * Inserts a row from loose fields and returns the new row id. It returns -1 when mID is null
     * or when SQLiteDatabase.insert reports failure. status_mode, status_message and type are not
     * set by this overload.
     */
    public int insertXMPPRoster(String mID, String mName, String mGroup, int profileid) {
        int id = -1;
        ContentValues values = new ContentValues();
        if (mID != null) {
            try {
                values.put("rid", mID);
                values.put("alias", mName);
                values.put("contact_group", mGroup);
                // New rows always get enable set to ENABLE_ROSTER. The readers compare against
                // that constant to rebuild the enabled flag.
                values.put("enable", XMPPRosterConstants.ENABLE_ROSTER);
                values.put("profileid", profileid);

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                id = (int) db.insert(ROSTER_TABLE_NAME, null, values);
                DatabaseManager.getInstance().closeDatabase();
            } catch (SQLException e) {
                Timber.e("Insert XMPP Roster to database", e.getMessage());
            }
        }
        return id;
    }

    /**
     * Inserts the full entry, including status and type, and returns the row id, or -1 when
     * newRoster is null or the insert fails. The finally block returns the database even when the
     * insert throws.
     */
    public int insertXMPPRoster(XMPPRoster newRoster, int profileid) {
        int id = -1;
        ContentValues values = new ContentValues();
        if (newRoster != null) {
            try {
                values.put("rid", newRoster.getJid());
                values.put("alias", newRoster.getAlias());
                values.put("status_mode", newRoster.getStatusMode());
                values.put("status_message", newRoster.getStatusMessage());
                values.put("contact_group", newRoster.getGroupName());
                values.put("enable", XMPPRosterConstants.ENABLE_ROSTER);
                // The type is stored as its enum ordinal, so reordering that enum changes the
                // meaning of rows already stored.
                values.put("type", newRoster.getType().ordinal());
                values.put("profileid", profileid);

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                id = (int) db.insert(ROSTER_TABLE_NAME, null, values);
            } catch (SQLException e) {
                Timber.e("Cannot insert a new roster :", e.getMessage());
            } finally {
                DatabaseManager.getInstance().closeDatabase();
            }
        }

        return id;
    }

    /**
     * Inserts only when no row with this exact jid exists for the profile. When one exists,
     * nothing is written and that row stays as it is. The insert's row id is discarded.
     */
    public void insertOrReplaceRoster(XMPPRoster rosterItem, int profileid) {
        if (!isAlreadyInRosterList(rosterItem.getJid(), profileid)) {
            insertXMPPRoster(rosterItem, profileid);
        }
    }

    /**
     * Rewrites alias, status, group, enable and type on every row whose rid matches the roster's
     * jid within the profile. It returns the number of rows changed, or -1 on SQLException. rid
     * and profileid themselves are left unchanged.
     */
    public int updateRosterInfo(XMPPRoster updatingRoster, int profileid) {
        ContentValues values = new ContentValues();
        int rows = -1;
        try {
            values.put("alias", updatingRoster.getAlias());
            values.put("status_mode", updatingRoster.getStatusMode());
            values.put("status_message", updatingRoster.getStatusMessage());
            values.put("contact_group", updatingRoster.getGroupName());
            values.put("enable", XMPPRosterConstants.ENABLE_ROSTER);
            values.put("type", updatingRoster.getType().ordinal());
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

            // SQLite LIKE ignores ASCII case and treats % and _ in the jid as wildcards. profileid
            // is concatenated in as an integer literal.
            rows = db.update(ROSTER_TABLE_NAME, values,
                    "rid LIKE ? AND profileid = " + Integer.toString(profileid),
                    new String[]{updatingRoster.getJid()});
            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("Cannot update a roster :", e.getMessage());
        }

        return rows;
    }

    /**
     * Returns one XMPPRoster per row of the profile, ordered by _id ascending. A profile with no
     * rows yields an empty list, not null.
     */
    public ArrayList<XMPPRoster> getXMPPRosters(int profileid) {
        ArrayList<XMPPRoster> rosters = new ArrayList<XMPPRoster>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query(ROSTER_TABLE_NAME, null,
                "profileid = " + Integer.toString(profileid),
                null, null, null, "_id ASC");
        while (c.moveToNext()) {
            try {
                String mID = c.getString(c.getColumnIndex("rid"));
                String mAlias = c.getString(c.getColumnIndex("alias"));
                String mGroup = c.getString(c.getColumnIndex("contact_group"));
                int mStatus = c.getInt(c.getColumnIndex("status_mode"));
                String mMessage = c.getString(c.getColumnIndex("status_message"));
                int mEnable = c.getInt(c.getColumnIndex("enable"));
                int mType = c.getInt(c.getColumnIndex("type"));
                XMPPRoster roster = null;

                // A message that is null or only whitespace selects the constructor without a
                // message, so "  " and null load the same way.
                if (mMessage != null && (mMessage.trim()).length() != 0) {
                    // Any stored enable value other than ENABLE_ROSTER reads as disabled.
                    roster = new XMPPRoster(mID, mAlias, mStatus, mMessage, mGroup, mEnable == XMPPRosterConstants.ENABLE_ROSTER, mType);
                } else {
                    roster = new XMPPRoster(mID, mAlias, mStatus, mGroup, mEnable == XMPPRosterConstants.ENABLE_ROSTER, mType);
                }
                rosters.add(roster);
            } catch (SQLException e) {
                Timber.e("Get Roster List from Database", e.getMessage());
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return rosters;
    }

    /**
     * Get the roster from the list with given ID
     *
     * @param mRID the ID of the roster in the roster table
     * @return found roster or null if the given ID wasn't found
     */
    public XMPPRoster getRosterByID(String mRID, int profileid) {
        // Only the first row the cursor returns is read. The query has no ordering, and LIKE
        // matching can yield several rows.
        XMPPRoster roster = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query(ROSTER_TABLE_NAME, null,
                "rid LIKE ? AND profileid = " + profileid,
                new String[]{mRID}, null, null, null);
        if (c.moveToNext()) {
            try {

                String mID = c.getString(c.getColumnIndex("rid"));
                String mAlias = c.getString(c.getColumnIndex("alias"));
                String mGroup = c.getString(c.getColumnIndex("contact_group"));
                int mStatus = c.getInt(c.getColumnIndex("status_mode"));
                String mMessage = c.getString(c.getColumnIndex("status_message"));
                int mEnable = c.getInt(c.getColumnIndex("enable"));
                int mType = c.getInt(c.getColumnIndex("type"));

                if (mMessage != null && (mMessage.trim()).length() != 0)
                    roster = new XMPPRoster(mID, mAlias, mStatus, mMessage, mGroup, mEnable == XMPPRosterConstants.ENABLE_ROSTER, mType);
                else
                    roster = new XMPPRoster(mID, mAlias, mStatus, mGroup, mEnable == XMPPRosterConstants.ENABLE_ROSTER, mType);

            } catch (SQLException e) {
                Timber.e("Get Roster List from Database", e.getMessage());
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return roster;
    }

    /**
     * Check if a roster with the given ID is already exist in the roster list
     *
     * @param jid to match with roster list
     * @return True: if matched, False if not
     */
    public boolean isAlreadyInRosterList(String jid, int profileid) {
        // rid is compared with = rather than LIKE, so % and _ in the jid match only themselves
        // here. Both values are bound as arguments.
        boolean found = false;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c = db.query(ROSTER_TABLE_NAME, null,
                "rid =? AND profileid =?",
                new String[]{jid, Integer.toString(profileid)}, null, null, null);
        if (c != null && c.getCount() > 0) {
            found = true;
        }
        if (c != null) {
            c.close();
        }

        DatabaseManager.getInstance().closeDatabase();
        return found;
    }

    /**
     * Delete a roster from the roster list by the ID of the roster
     *
     * @param mID ID of the roster in roster table
     * @return number of rows affected
     */
    public int deleteRosterByID(String mID, int profileid) {
        // On SQLException the result stays -1, and the finally block still returns the database.
        int rows = -1;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            rows = db.delete(ROSTER_TABLE_NAME, "rid LIKE ? AND profileid = " + Integer.toString(profileid),
                    new String[]{mID});
        } catch (SQLException e) {
            Log.e("deleteRoster :", e.getMessage());
            rows = -1;
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }

        return rows;
    }

    /**
     * Delete a roster from the roster list with its object
     *
     * @param mRoster roster object
     * @return number of rows affected
     */
    public int deleteRosterByObject(XMPPRoster mRoster, int profileid) {
        // Uses the same LIKE match as deleteRosterByID and returns the deleted row count, or -1 if
        // the delete throws. mRoster must be non-null.
        int rows = -1;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            rows = db.delete(ROSTER_TABLE_NAME, "rid LIKE ? AND profileid = " + Integer.toString(profileid),
                    new String[]{mRoster.getJid()});
            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("deleteRoster :", e.getMessage());
        }

        return rows;
    }

    /**
     * Deletes every row of the profile. It returns true, or false after logging when the delete
     * throws. The number of rows removed is not reported.
     */
    public boolean deleteAllRosters(int profileid) {
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.delete(ROSTER_TABLE_NAME, "profileid = " + Integer.toString(profileid), null);
        } catch (SQLException e) {
            Timber.e("XMPPChatMessageProvider : %s", e.getMessage());
            return false;
        }

        DatabaseManager.getInstance().closeDatabase();

        return true;
    }

}
