/*
 * Reference-counts one SQLiteDatabase. initializeInstance must run before getInstance. After that,
 * each openDatabase raises the counter and each closeDatabase lowers it. Every method is
 * synchronized, so the counter stays consistent across threads.
 */
package org.bralalio.xmpp.DAO;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one writable database among all users. Each openDatabase must be paired with a
 * closeDatabase; the database is closed when the last user releases it.
 */
public class DatabaseManager {
    private static DatabaseManager instance;

    private SQLiteOpenHelper mDatabaseHelper;
    private SQLiteDatabase mDatabase;
    private int mOpenCounter;

    /**
     * A new helper is used from the next first open; a database still in use stays open until
     * its last user closes it.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        instance.setDatabaseHelper(helper);
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) first.");
        }
        return instance;
    }

    private synchronized void setDatabaseHelper(SQLiteOpenHelper helper) {
        mDatabaseHelper = helper;
    }

    public synchronized SQLiteDatabase openDatabase() {
        if (mOpenCounter == 0) {
            // Only the first opener gets the database from the helper; later openers share the
            // same object.
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
        mOpenCounter++;
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        // A close at zero is ignored, so the counter never goes negative. For example, two opens
        // then three closes close the database once.
        if (mOpenCounter > 0 && --mOpenCounter == 0) {
            mDatabase.close();
        }
    }
}
