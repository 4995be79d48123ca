/*
 * Stores, reads, updates and deletes chat messages in the SQLite table "chat", where every row
 * carries a profileid column that scopes each query. Each database method pairs
 * DatabaseManager.openDatabase with closeDatabase around one insert, query, update or delete.
 * Cursor rows become XMPPChatMessage objects through cvtXMPPMessage. Each update method that
 * returns a message re-reads the changed row by packet id through getXMPPChatMessageByPID. The
 * direction column (1 incoming, 0 outgoing) and the read column (delivery or read state) drive the
 * unread counters, the delivery-state changes and the list of outgoing rows still at read 0.
 */
package org.bralalio.xmpp.DAO;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.bralalio.xmpp.BralalioXMPPChatMessage;
import org.bralalio.xmpp.model.XMPPChatMessage;

import timber.log.Timber;

public class XMPPMessageDAO {
    /**
     * Holds the last object built by the public constructor; getInstance reuses it, but any direct
     * new XMPPMessageDAO() replaces it.
     */
    private static XMPPMessageDAO instance = null;
    private final static String CHAT_TABLE_NAME = "chat";

    public XMPPMessageDAO() {
        // Timber.tag sets a tag only for the next log call on this thread, so later log lines in
        // this class do not carry it.
        Timber.tag(XMPPMessageDAO.class.getName());
        instance = this;
    }

    public static final XMPPMessageDAO getInstance() {
        // Lazily creates the shared object; the constructor stores itself in instance, so the
        // second call returns the object made by the first.
        return (instance == null) ? new XMPPMessageDAO() : instance;
    }

    /**
     * insert a new text message
     *
     * @param fromName the owner of the message
     * @param body     the content of the message
     * @param direction the direction of the message: incoming or outgoing
     * @return the inserted message, or null on failure
     */
    public XMPPChatMessage insertXMPPTextMessageByObject(String fromName, String body, long time,
            int direction, int delivery_status, String packetID, int type, String urlString,
            String logString, int profileId) {
        XMPPChatMessage tmpMessage = null;

        ContentValues values = new ContentValues();
        try {
            // A null fromName skips the insert entirely and the method returns null without
            // opening the database.
            if (fromName != null) {
                int tmpId = -1;
                values.put("direction", direction);
                values.put("read", delivery_status);
                // New rows start with the Idle status whatever their direction; delivery_status
                // goes into the read column, not into status.
                values.put("status", BralalioXMPPChatMessage.State.Idle.toInt());

                values.put("rid", fromName);
                values.put("message", body);

                values.put("time", time);
                values.put("pid", packetID);
                values.put("type", type);
                values.put("url", urlString);
                values.put("logstring", logString);
                values.put("profileid", profileId);

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails
                // without throwing; the long row id is narrowed to int.
                tmpId = (int) db.insert(CHAT_TABLE_NAME, null, values);
                // The database is released before the re-read because getXMPPMessageByRowID opens
                // and closes it itself.
                DatabaseManager.getInstance().closeDatabase();

                // Only a positive row id is re-read, so the caller gets the row as stored,
                // including its _id; -1 leaves tmpMessage null.
                if (tmpId > 0) {
                    tmpMessage = getXMPPMessageByRowID(tmpId);
                }
            }
        } catch (SQLException e) {
            Timber.e("Cannot insert new text message: %s", e.getMessage());
            tmpMessage = null;
        }

        return tmpMessage;
    }

    /**
     * insert a new text message
     *
     * @param fromName the owner of the message
     * @param body     the content of the message
     * @param direction the direction of the message: incoming or outgoing
     * @return the row id of the inserted message, or -1 on failure
     */
    public int insertXMPPTextMessageAndReturnId(String fromName, String body, long time,
            int direction, int delivery_status, String packetID, int type, String urlString,
            String logString, int profileId) {
        ContentValues values = new ContentValues();
        int tmpId = -1;
        try {
            if (fromName != null) {
                values.put("direction", direction);
                values.put("read", delivery_status);
                values.put("status", BralalioXMPPChatMessage.State.Idle.toInt());

                values.put("rid", fromName);
                values.put("message", body);

                values.put("time", time);
                values.put("pid", packetID);
                values.put("type", type);
                values.put("url", urlString);
                values.put("logstring", logString);
                values.put("profileid", profileId);

                SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
                tmpId = (int) db.insert(CHAT_TABLE_NAME, null, values);
                DatabaseManager.getInstance().closeDatabase();

                // Returns the new _id directly; a failed insert (-1), a null fromName and an
                // SQLException all end in -1.
                if (tmpId > 0) {
                    return tmpId;
                }
            }
        } catch (SQLException e) {
            Timber.e("Cannot insert new text message: %s", e.getMessage());
        }

        return -1;
    }

    public XMPPChatMessage getXMPPMessageByRowID(int rowId) {
        XMPPChatMessage tmpMessage = null;
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // No row with that _id yields null; the cursor is closed and the database released on both
        // branches.
        Cursor c = db.query(CHAT_TABLE_NAME, null, "_id=" + rowId, null, null, null,
                null);
        if (c.moveToNext()) {
            tmpMessage = cvtXMPPMessage(c);
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        } else {
            c.close();
            DatabaseManager.getInstance().closeDatabase();
        }
        return tmpMessage;
    }

    public XMPPChatMessage getXMPPChatMessageByPID(String pid, int profileId) {
        XMPPChatMessage tmpMessage;
        try {
            // pid and profileId are bound as arguments; when several rows share a pid, only the
            // first row the query returns is converted.
            String[] selectionArgs = new String[]{pid, Integer.toString(profileId)};
            String selection = "pid = ? AND profileid = ?";
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            Cursor c = db.query(CHAT_TABLE_NAME, null, selection, selectionArgs,
                    null, null, null);
            if (c.moveToFirst()) {
                tmpMessage = cvtXMPPMessage(c);
                c.close();
            } else {
                tmpMessage = null;
            }
        } catch (Exception e) {
            Timber.d("get XMPPChatMessage by pid : %s", e.getLocalizedMessage());
            tmpMessage = null;
        } finally {
            // The finally block releases the database whether the lookup found a row, found
            // nothing or threw.
            DatabaseManager.getInstance().closeDatabase();
        }
        return tmpMessage;
    }

    /**
     * Get unread message counts group by jid
     *
     * @return A map with jid and it's unread message counts
     */
    public HashMap<String, Integer> getUnreadMessageCounters(int profileId) {
        HashMap<String, Integer> unreadMsg = null;
        String[] PROJECTION = new String[]{"rid", "Count(*)"};
        // Select  conversation row that is incoming and unread
        String SELECTION =
                "direction=1 AND read=0 AND profileid = " + Integer.toString(profileId);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Grouping by rid makes each cursor row one correspondent with its count; for example,
        // three unread rows from a@x and one from b@y give {a@x=3, b@y=1}.
        Cursor c = db.query(CHAT_TABLE_NAME, PROJECTION, SELECTION, null, "rid", null,
                null);
        // With no unread rows the method returns null, not an empty map, so callers must check for
        // null.
        if (c.getCount() > 0) {
            unreadMsg = new HashMap<String, Integer>();
            while (c.moveToNext()) {
                unreadMsg.put(c.getString(0), c.getInt(1));
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return unreadMsg;
    }

    public int getUnreadMessageCount(int profileId) {
        int tmpCount = 0;
        String[] PROJECTION = new String[]{"Count(*)"};
        // Select  conversation row that is incoming and unread
        String SELECTION =
                "direction=1 AND read=0 AND profileid = " + Integer.toString(profileId);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Counts unread incoming rows of the profile across all correspondents; COUNT(*) without
        // grouping returns a single row, 0 when nothing matches.
        Cursor c = db.query(CHAT_TABLE_NAME, PROJECTION, SELECTION, null, null, null, null);
        if (c.moveToFirst()) {
            tmpCount = c.getInt(0);
        }

        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return tmpCount;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must include every column read
     * here, as the all-column queries in this class do; profileid is not copied into the message.
     */
    private XMPPChatMessage cvtXMPPMessage(Cursor c) {
        int id = c.getInt(c.getColumnIndex("_id"));
        String tmpRid = c.getString(c.getColumnIndex("rid"));
        int tmpDirection = c.getInt(c.getColumnIndex("direction"));
        String tmpBody = c.getString(c.getColumnIndex("message"));
        String logString = c.getString(c.getColumnIndex("logstring"));
        // time was inserted as a long but is read back in its string form for the constructor.
        String tmpTime = c.getString(c.getColumnIndex("time"));
        c.getInt(c.getColumnIndex("status"));
        c.getBlob(c.getColumnIndex("image"));

        int isRead = c.getInt(c.getColumnIndex("read"));

        String tmpUrl = c.getString(c.getColumnIndex("url"));

        String packetId = c.getString(c.getColumnIndex("pid"));

        int type = c.getInt(c.getColumnIndex("type"));

        XMPPChatMessage tmpMessage =
                new XMPPChatMessage(id, tmpRid, tmpBody, logString, tmpTime,
                        (tmpDirection == XMPPChatConstants.INCOMING) ? true : false, isRead, packetId);

        tmpMessage.setType(type);

        // A null or whitespace-only url leaves the message's url unset.
        if (tmpUrl != null && tmpUrl.trim().length() > 0) {
            tmpMessage.setUrl(tmpUrl);
        }
        return tmpMessage;
    }

    /**
     * get all message from one correspondent
     *
     * @return A list of XMPPChatMessage
     */
    public ArrayList<XMPPChatMessage> getXMPPMessages(String rid, int profileId) {
        ArrayList<XMPPChatMessage> chatMessages = new ArrayList<XMPPChatMessage>();
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // rid is matched as a prefix with LIKE, so 'a@x' also matches 'a@x/phone' and 'a@xy';
        // SQLite LIKE ignores ASCII case and treats % or _ inside rid as wildcards.
        Cursor c = db.query(CHAT_TABLE_NAME, null,
                "rid LIKE ? AND profileid = ?",
                new String[]{rid + "%", Integer.toString(profileId)}, null, null, "_id ASC");
        // Rows arrive lowest _id first; a row whose conversion throws is printed and skipped while
        // the rest are still returned.
        while (c.moveToNext()) {
            try {
                XMPPChatMessage tmpMessage = cvtXMPPMessage(c);
                chatMessages.add(tmpMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();
        return chatMessages;
    }

    public ArrayList<XMPPChatMessage> getXMPPMessagesByOffset(String jid, int offset,
            int limit, int profileId) {
        ArrayList<XMPPChatMessage> chatMessages = new ArrayList<XMPPChatMessage>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c =
                db.query(CHAT_TABLE_NAME, null, "rid LIKE ? AND profileid = ?",
                        new String[]{jid + "%", Integer.toString(profileId)}, null, null,
                        "_id DESC", offset + "," + limit);

        // newest rows come first, so prepend to keep ascending order
        while (c.moveToNext()) {
            try {
                XMPPChatMessage tmpMessage = cvtXMPPMessage(c);
                // For example, cursor _ids 30, 29, 28 end up as the list [28, 29, 30].
                chatMessages.add(0, tmpMessage);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return chatMessages;
    }

    /**
     * Get unread message counts group by jid
     *
     * @return A map with jid and it's unread message counts
     */
    public HashMap<String, Integer> getConferenceUnreadMessageCounters(int profileId) {
        HashMap<String, Integer> unreadMsg = null;
        String[] PROJECTION = new String[]{"rid", "count(*)"};
        // The '%@conference%' pattern keeps only rids containing '@conference' anywhere; as in
        // getUnreadMessageCounters, an empty result gives null rather than an empty map.
        String SELECTION =
                "rid LIKE '%@conference%' AND direction=1 AND read=0 AND profileid = "
                        + Integer.toString(profileId);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        Cursor c =
                db.query(CHAT_TABLE_NAME, PROJECTION, SELECTION, null, "rid", null,
                        null);
        if (c.getCount() > 0) {
            unreadMsg = new HashMap<String, Integer>();
            while (c.moveToNext()) {
                unreadMsg.put(c.getString(0), c.getInt(1));
            }
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return unreadMsg;
    }

    public void updateMessageStatus(XMPPChatMessage message, int status, int profileId) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Writes only the status column of the one row chosen by the message's _id within the
        // profile.
        db.update(CHAT_TABLE_NAME, values,
                "_id=" + message.getId() + " AND profileid = " + Integer
                        .toString(profileId), null);
        DatabaseManager.getInstance().closeDatabase();

    }

    public void updateMessageStatus(String pid, int status, int profileId) {
        ContentValues values = new ContentValues();
        values.put("read", status);
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Unlike the overload above, this writes the read column, and pid is compared with LIKE,
        // so the match ignores ASCII case and % or _ in pid act as wildcards; matching rows of
        // either direction are updated.
        db.update(CHAT_TABLE_NAME, values, "pid LIKE ? AND profileid = ?",
                new String[]{pid, Integer.toString(profileId)});
        DatabaseManager.getInstance().closeDatabase();
    }

    public boolean updateMessageDeliveryStatus(String pid, int new_status, int profileId) {
        boolean success = true;
        try {
            ContentValues value = new ContentValues();
            value.put("read", new_status);
            // Changes the read value of the profile's outgoing rows with this pid, leaving rows
            // whose read is already 2 as they are; returns true even when no row matched, false
            // only on SQLException.
            String where = "pid = ? AND read != 2 AND direction = 0 AND profileid = ?";
            String[] whereArgs = {pid, Integer.toString(profileId)};
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            db.update(CHAT_TABLE_NAME, value, where, whereArgs);
            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("Update Message Delivery Status: %s", e.getMessage());
            success = false;
        }

        return success;
    }

    public XMPPChatMessage updateMessageDeliveryStatusWithReturn(String pid, int new_status,
            int profileId) {
        XMPPChatMessage msg = null;
        try {
            ContentValues value = new ContentValues();
            value.put("read", new_status);
            // Same update without the read != 2 condition; when at least one row changed, the
            // message is re-read by pid and returned, otherwise null.
            String where = "pid = ? AND direction = 0 AND profileid = ?";
            String[] whereArgs = {pid, Integer.toString(profileId)};
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            int rows = db.update(CHAT_TABLE_NAME, value, where, whereArgs);
            Timber.i("get XMPP Message by id = %d", rows);
            if (rows > 0) {
                // getXMPPChatMessageByPID opens and closes the database itself, before this method
                // reaches its own closeDatabase.
                msg = getXMPPChatMessageByPID(pid, profileId);
            }
            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("Update Message Delivery Status: %s", e.getMessage());
            msg = null;
        }

        return msg;
    }

    public XMPPChatMessage updateMessageWithLocation(String pid, String new_value,
            String logString, int profileId) {
        XMPPChatMessage msg = null;
        try {
            ContentValues value = new ContentValues();
            value.put("message", new_value);
            value.put("logstring", logString);
            // Replaces the message text and logstring of the profile's outgoing row with this pid;
            // the result is null when nothing matched or the update threw.
            String where = "pid = ? AND direction = 0 AND profileid = ?";
            String[] whereArgs = {pid, Integer.toString(profileId)};
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            int rows = db.update(CHAT_TABLE_NAME, value, where, whereArgs);

            if (rows > 0) {
                msg = getXMPPChatMessageByPID(pid, profileId);
            }
            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("Update Message Delivery Status: %s", e.getMessage());
            msg = null;
        }

        return msg;
    }


    /**
     * update XMPPChatMessage status in Database and return the object
     *
     * @param pid        PacketID
     * @param new_status new status value
     * @param imageUrl   new url string
     * @return the updated message, or null if nothing was updated
     */
    public XMPPChatMessage updateMessageDeliveryStatusAfterUploaded(String pid, int new_status,
            String imageUrl, int profileId) {
        XMPPChatMessage msg = null;
        try {
            ContentValues value = new ContentValues();
            value.put("read", new_status);
            value.put("url", imageUrl);
            // Writes the read value and url together on outgoing rows only, so an incoming row
            // with the same pid gives null.
            String where = "pid = ? AND direction = 0 AND profileid = ?";
            String[] whereArgs = {pid, Integer.toString(profileId)};
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            int rows = db.update(CHAT_TABLE_NAME, value, where, whereArgs);
            if (rows > 0) {
                msg = getXMPPChatMessageByPID(pid, profileId);
            }
            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("Update Message Delivery Status: %s", e.getMessage());
            msg = null;
        }

        return msg;
    }

    /**
     * update XMPPChatMessage content in Database
     *
     * @param pid        PacketID
     * @param new_status new status value, -1 to keep the current one
     * @param imageUrl   new url string
     * @return the number of updated rows, or -1 on failure
     */
    public int updateMessageContentAfterDownloaded(String pid, int direction, String body,
            String imageUrl, int new_status, int profileId) {
        // -1 signals an SQLException; 0 means the update ran but no row matched pid, direction and
        // profile.
        int rows = -1;
        try {
            ContentValues value = new ContentValues();
            // Each value is written only when given: new_status -1, a null body or a null imageUrl
            // keep the stored column, so (-1, null, url) changes only url. At least one must be
            // given, since SQLiteDatabase.update rejects empty values with
            // IllegalArgumentException, which the SQLException handler does not catch.
            if (new_status != -1) {
                value.put("read", new_status);
            }
            if (body != null) {
                value.put("message", body);
            }
            if (imageUrl != null) {
                value.put("url", imageUrl);
            }
            String where =
                    "pid = ? AND direction = " + direction + " AND profileid = ?";
            String[] whereArgs = {pid, Integer.toString(profileId)};
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            rows = db.update(CHAT_TABLE_NAME, value, where, whereArgs);
            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("Update Message Delivery Status: %s", e.getMessage());
        }

        return rows;
    }

    public XMPPChatMessage updateMessageToFailed(String pid, int profileId) {
        XMPPChatMessage msg = null;
        try {
            ContentValues value = new ContentValues();
            value.put("read", XMPPChatConstants.DS_FAILED);
            // Only rows still at read 0 become DS_FAILED, in either direction, so a row whose read
            // already moved past 0 keeps it and the method returns null.
            String where = "pid = ? AND read = 0 AND profileid = ?";
            String[] whereArgs = {pid, Integer.toString(profileId)};
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            int rows = db.update(CHAT_TABLE_NAME, value, where, whereArgs);
            Timber.i("get XMPP Message by id = %d", rows);
            if (rows > 0) {
                msg = getXMPPChatMessageByPID(pid, profileId);
            }
            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("Update Message Delivery Status: %s", e.getMessage());
            msg = null;
        }

        return msg;
    }

    public XMPPChatMessage updateOutgoingMessageAsAcked(String pid, int profileId) {
        XMPPChatMessage msg = null;
        try {
            ContentValues value = new ContentValues();
            value.put("read", XMPPChatConstants.DS_ACKED);
            // Rows already at read 4 are not matched, so the update then touches no row and the
            // method returns null.
            String where = "pid = ? AND read != 4 AND direction = 0 AND profileid = ?";
            String[] whereArgs = {pid, Integer.toString(profileId)};
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            int rows = db.update(CHAT_TABLE_NAME, value, where, whereArgs);
            Timber.i("get XMPP Message by id = %d", rows);
            if (rows > 0) {
                msg = getXMPPChatMessageByPID(pid, profileId);
            }
            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("Update Message Delivery Status: %s", e.getMessage());
            msg = null;
        }
        return msg;
    }

    /**
     * update all incoming message to read from unread
     *
     * @param rid JID
     */
    public void updateIncomingMessagesAsRead(String rid, int profileId) {
        ContentValues value = new ContentValues();
        value.put("read", XMPPChatConstants.DS_SENT_OR_READ);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Matches rid exactly, unlike the prefix LIKE of getXMPPMessages and
            // deleteMessagesByJid, and changes only incoming rows still at read 0.
            db.update(CHAT_TABLE_NAME, value,
                    "rid = ? AND direction = 1 AND read = 0 AND profileid = ?",
                    new String[]{rid, Integer.toString(profileId)});
            DatabaseManager.getInstance().closeDatabase();

        } catch (Exception e) {
            // Failures are only logged at debug level; the caller receives no sign of them.
            Timber.d("update incoming messages as read: %s", e.getMessage());
        }
    }

    /**
     * update the incoming message as read.
     *
     * @param pid the pid of the message.
     */
    public void updateIncomingMessageAsRead(String pid, int profileId) {
        ContentValues value = new ContentValues();
        value.put("read", XMPPChatConstants.DS_SENT_OR_READ);
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Marks every incoming row of the profile with this pid, whatever its current read
            // value.
            db.update(CHAT_TABLE_NAME, value,
                    "pid = ? AND direction=1 AND profileid = ?",
                    new String[]{pid, Integer.toString(profileId)});
            DatabaseManager.getInstance().closeDatabase();
        } catch (Exception e) {
            Timber.d("update incoming messages as read: %s", e.getMessage());
        }
    }

    /**
     * return the outgoing messages of a profile that are still unsent.
     *
     * @return A list of XMPPChatMessage
     */
    public List<XMPPChatMessage> getOutgoingFailedMessages(int profileId) {
        List<XMPPChatMessage> outgoingMsgs = new ArrayList<XMPPChatMessage>();

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Outgoing rows of the profile still at read 0, lowest _id first; every column is selected
        // so cvtXMPPMessage can read each row.
        Cursor c = db.query(CHAT_TABLE_NAME, null, "read =0 AND direction=0 AND profileid = "
                        + Integer.toString(profileId), null, null, null,
                "_id ASC");
        while (c.moveToNext()) {
            XMPPChatMessage tmpMsg = cvtXMPPMessage(c);
            outgoingMsgs.add(tmpMsg);
        }
        c.close();
        DatabaseManager.getInstance().closeDatabase();

        return outgoingMsgs;
    }

    /**
     * Delete all messages by jid
     *
     * @param jid the JID
     * @return the number of deleted messages
     */
    public int deleteMessagesByJid(String jid, int profileId) {
        int rows = 0;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Prefix LIKE as in getXMPPMessages, so 'a@x' also deletes rows of 'a@xy'; returns the
            // deleted row count, or 0 on SQLException.
            rows =
                    db.delete(CHAT_TABLE_NAME, "rid LIKE ? AND profileid = ?",
                            new String[]{jid + "%", Integer.toString(profileId)});

        } catch (SQLException e) {
            Timber.e("Cannot delete messages from %s", jid);
        }

        // closeDatabase sits after the catch so it runs whether or not the delete threw an
        // SQLException.
        DatabaseManager.getInstance().closeDatabase();
        return rows;
    }

    /**
     * Delete all messages from Account
     *
     * @param profileId the profile id
     * @return boolean, success or failed
     */
    public boolean deleteAllMessages(int profileId) {
        boolean success = true;
        try {
            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
            // Removes every chat row of the profile; returns true even when no rows existed, false
            // only on SQLException.
            db.delete(CHAT_TABLE_NAME, "profileid = " + Integer.toString(profileId), null);

            DatabaseManager.getInstance().closeDatabase();
        } catch (SQLException e) {
            Timber.e("Cannot delete all messages : %s", e.getMessage());
            success = false;
        }

        return success;
    }
}
