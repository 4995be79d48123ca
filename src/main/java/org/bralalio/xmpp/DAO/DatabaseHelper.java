/*
 * Creates and migrates the SQLite schema behind the chat, contact and conference stores. The
 * platform's open-helper calls onCreate on a fresh database and onUpgrade when the stored version
 * is below DATABASE_VERSION. onUpgrade either migrates in place from version 17 or 18, or drops
 * all three tables and reruns onCreate. Each table gives one text column a UNIQUE ON CONFLICT
 * REPLACE constraint (packet id, contact rid, room jid), so inserting an existing key replaces
 * that row instead of failing.
 */
package org.bralalio.xmpp.DAO;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Opens the "bralalio-android" database and defines the chat, contact and conference tables. Raising
 * DATABASE_VERSION runs onUpgrade with the stored version.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * XMPPConferenceDAO keeps its own "conference" literal, so changing the conference name here
     * alone would leave it querying a table that onCreate no longer builds.
     */
    private static final String ROSTER_TABLE_NAME = "contact";
    private static final String CHAT_TABLE_NAME = "chat";
    private static final String CONFERENCE_TABLE_NAME = "conference";

    private static final String DATABASE_NAME = "bralalio-android";
    /**
     * Raising this number makes onUpgrade run on existing installs. A stored 17 or 18 migrates,
     * while any stored version below 17 loses all data. A stored version equal to this one that
     * reaches onUpgrade hits the switch's default branch and changes nothing, so each new version
     * needs its own case.
     */
    private static final int DATABASE_VERSION = 19;

    /**
     * DatabaseHelper Constructor
     *
     * @param context the context of the calling program
     */
    DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The three CREATE statements share one transaction, so if any of them throws, the
            // catch logs it and endTransaction without success discards all three together.
            db.beginTransaction();

            // Chat rows: the packet id is unique with replace-on-conflict, so storing a message
            // whose pid already exists overwrites the earlier row; type defaults to 0, which is
            // TYPE_CHAT.
            db.execSQL("CREATE TABLE " + CHAT_TABLE_NAME + " (" + XMPPChatConstants._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + XMPPChatConstants.RID + " TEXT, "
                    + XMPPChatConstants.MESSAGE + " TEXT NOT NULL, " + XMPPChatConstants.DIRECTION + " INTEGER, "
                    + XMPPChatConstants.IMAGE + " BLOB, " + XMPPChatConstants.IMAGE_URL + " TEXT, "
                    + XMPPChatConstants.TIME + " NUMERIC, " + XMPPChatConstants.DELIVERY_STATUS + " INTEGER, "
                    + XMPPChatConstants.STATUS + " INTEGER, " + XMPPChatConstants.PACKET_ID
                    + " TEXT UNIQUE ON CONFLICT REPLACE, " + XMPPChatConstants.TYPE + " INTEGER DEFAULT 0, "
                    + XMPPChatConstants.LOG_STRING + " TEXT, " + XMPPChatConstants.PROFILE_ID + " INTEGER" + ");");

            // Contact rows are unique on rid alone, not rid plus profileid, so at most one contact
            // row exists per rid across all profiles.
            db.execSQL("CREATE TABLE " + ROSTER_TABLE_NAME + " (" + "_id"
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "rid" + " TEXT UNIQUE ON CONFLICT"
                    + " REPLACE, " + "alias" + " TEXT, " + "status_mode"
                    + " INTEGER, " + "status_message" + " TEXT, " + "contact_group" + " TEXT, "
                    + "enable" + " INTEGER, " + "type" + " INTEGER, "
                    + "profileid" + " INTEGER" + ");");

            // Rooms are unique on jid alone, so one row exists per room jid across every profile
            // id, and a later insert of the same jid replaces the row from another profile.
            db.execSQL("CREATE TABLE " + CONFERENCE_TABLE_NAME + " (" + XMPPConferenceConstants._ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, " + XMPPConferenceConstants.JID + " TEXT UNIQUE ON"
                    + " CONFLICT REPLACE, " + XMPPConferenceConstants.NAME + " TEXT, "
                    + XMPPConferenceConstants.SUBJECT + " TEXT, " + XMPPConferenceConstants.DESCRIPTION + " TEXT, "
                    + XMPPConferenceConstants.IS_OWNER + " INTEGER, " + XMPPConferenceConstants.IS_JOINED
                    + " INTEGER, " + XMPPConferenceConstants.IS_PASSWORD_PROTECTED + " INTEGER, "
                    + XMPPConferenceConstants.ROLE_AFFILIATION + " INTEGER, " + XMPPConferenceConstants.NICKNAME
                    + " INTEGER, " + XMPPConferenceConstants.PROFILE_ID + " INTEGER" + ");");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e("Create Database error: ", e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Set when a migration step failed; the tables are then dropped and recreated below.
        boolean failedToUpgrade = false;

        // Only versions 17 and 18 have migration steps; anything older skips this block and is
        // rebuilt empty by the drop-and-recreate below.
        if (oldVersion >= 17) {
            try {
                db.beginTransaction();
                // Each step falls through to the next one
                switch (oldVersion) {
                    // From 17: location messages kept their text in the url column, so it is
                    // copied into the new logstring column and url is then blanked. After that,
                    // profileid is added to all three tables and set to 0 on existing rows.
                    case 17: {
                        db.execSQL("ALTER TABLE " + CHAT_TABLE_NAME + " ADD " + XMPPChatConstants.LOG_STRING
                                + " TEXT" + ";");
                        db.execSQL("UPDATE OR FAIL " + CHAT_TABLE_NAME + " SET " + XMPPChatConstants.LOG_STRING
                                + " = " + XMPPChatConstants.IMAGE_URL + " WHERE " + XMPPChatConstants.TYPE + " = "
                                + Integer.toString(XMPPChatConstants.TYPE_LOCATION) + ";");
                        db.execSQL("UPDATE " + CHAT_TABLE_NAME + " SET " + XMPPChatConstants.IMAGE_URL + " = \"\""
                                + " WHERE " + XMPPChatConstants.TYPE + " = "
                                + Integer.toString(XMPPChatConstants.TYPE_LOCATION) + ";");
                        db.execSQL("ALTER TABLE " + CHAT_TABLE_NAME + " ADD " + XMPPChatConstants.PROFILE_ID
                                + " INTEGER" + ";");
                        db.execSQL("UPDATE " + CHAT_TABLE_NAME + " SET " + XMPPChatConstants.PROFILE_ID + " = 0"
                                + ";");

                        db.execSQL("ALTER TABLE " + ROSTER_TABLE_NAME + " ADD " + "profileid"
                                + " INTEGER" + ";");
                        db.execSQL("UPDATE " + ROSTER_TABLE_NAME + " SET " + "profileid" + " = 0"
                                + ";");

                        db.execSQL("ALTER TABLE " + CONFERENCE_TABLE_NAME + " ADD " + XMPPConferenceConstants.PROFILE_ID
                                + " INTEGER" + ";");
                        db.execSQL("UPDATE " + CONFERENCE_TABLE_NAME + " SET " + XMPPConferenceConstants.PROFILE_ID
                                + " = 0" + ";");


                    }
                    // Reached from 18, or after the 17 steps. The chat table is rebuilt under the
                    // onCreate schema and filled with SELECT *, which maps columns by position.
                    // This lines up because the 17 step appends logstring and then profileid, the
                    // same order onCreate declares them. Duplicate pids in the copy collapse to
                    // the last copied row through the replace-on-conflict constraint.
                    case 18: {
                        db.execSQL("CREATE TABLE " + CHAT_TABLE_NAME + "_new" + " (" + XMPPChatConstants._ID
                                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + XMPPChatConstants.RID + " TEXT, "
                                + XMPPChatConstants.MESSAGE + " TEXT NOT NULL, " + XMPPChatConstants.DIRECTION + " INTEGER, "
                                + XMPPChatConstants.IMAGE + " BLOB, " + XMPPChatConstants.IMAGE_URL + " TEXT, "
                                + XMPPChatConstants.TIME + " NUMERIC, " + XMPPChatConstants.DELIVERY_STATUS + " INTEGER, "
                                + XMPPChatConstants.STATUS + " INTEGER, " + XMPPChatConstants.PACKET_ID
                                + " TEXT UNIQUE ON CONFLICT REPLACE, " + XMPPChatConstants.TYPE + " INTEGER DEFAULT 0, "
                                + XMPPChatConstants.LOG_STRING + " TEXT, " + XMPPChatConstants.PROFILE_ID + " INTEGER" + ");");
                        db.execSQL("INSERT INTO " + CHAT_TABLE_NAME + "_new" + " SELECT * FROM " + CHAT_TABLE_NAME
                                + ";");
                        db.execSQL("DROP TABLE " + CHAT_TABLE_NAME + ";");
                        db.execSQL("ALTER TABLE " + CHAT_TABLE_NAME + "_new" + " RENAME TO " + CHAT_TABLE_NAME
                                + ";");
                        // Ends the fall-through: a stored 17 runs both blocks, a stored 18 runs
                        // only the rebuild.
                        break;
                    }
                    // Any other version at or above 17 leaves the schema as it is.
                    default:
                        break;
                }

                db.setTransactionSuccessful();
            } catch (SQLException e) {
                failedToUpgrade = true;
                Log.e("Upgrade DB error: ", e.getMessage());
                // Ended as clean, so the helper's own transaction, which also holds the
                // drop-and-recreate below and the new version, is not rolled back with it.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // Example: a stored version 16 skips the migration block and lands here, as does 17 or 18
        // after a failed step. All chat, contact and conference rows are lost, and onCreate builds
        // the current schema.
        if ((oldVersion < 17) || (failedToUpgrade)) {
            db.execSQL("DROP TABLE IF EXISTS " + CHAT_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + ROSTER_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + CONFERENCE_TABLE_NAME + ";");
            this.onCreate(db);
        }
    }
}
