/*
 * Wires up the database layer. The constructor builds DatabaseHelper with the service's
 * application context, hands it to DatabaseManager.initializeInstance and records itself as the
 * singleton. getInstance and restartChatStorage both spin until LinphoneService reports ready
 * before they use its context. The DAO getters only forward to each DAO's own getInstance, and the
 * conference DAO opens the database through the DatabaseManager set up here.
 */
package org.bralalio.xmpp.DAO;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.bralalio.LinphoneService;

public class XMPPDatabaseProvider {
    private static XMPPDatabaseProvider instance;

    public static XMPPDatabaseProvider getInstance() {
        if (instance == null) {
            // Busy-wait until the service is available
            while (!LinphoneService.isReady()) {

            }
            // The constructor stores the new object in instance, so later calls return it without
            // waiting again.
            return new XMPPDatabaseProvider(LinphoneService.instance().getApplicationContext());
        } else {
            return instance;
        }
    }

    /**
     * Closes the current connection through DatabaseManager only if a provider exists. It then
     * builds a new provider, which initializes DatabaseManager again with a fresh helper and
     * replaces the singleton.
     */
    public void restartChatStorage() {
        if (instance != null)
            DatabaseManager.getInstance().closeDatabase();
        while (!LinphoneService.isReady()) {

        }
        new XMPPDatabaseProvider(LinphoneService.instance().getApplicationContext());
    }

    private Context context;

    /**
     * DatabaseProvider Constructor
     *
     * @param c The parent context of this provider
     */
    private XMPPDatabaseProvider(Context c) {
        Log.d("XMPPChatMessageProvider","===========Initialize XMPPChatMessageProvider==========");
        context = c;
        DatabaseHelper chatMessageHelper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance(chatMessageHelper);
        instance = this;
    }

    /**
     * Copies the database file byte for byte into "backup" at the root of external storage. If an
     * IOException occurs, it is printed and the copy stops.
     */
    public void exportDB(){
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        String currentDBPath = "/data/org.bralalio/databases/bralalio-android";
        String backupDBPath = "backup";
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(sd, backupDBPath);
        Log.d("XMPPChatMessageProvider","Backup path: "+backupDB.getPath());
        FileChannel src = null;
        try {
            src = new FileInputStream(currentDB).getChannel();
            FileChannel dst = new FileOutputStream(backupDB).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public XMPPMessageDAO getXMPPMessageDAO() {
        return XMPPMessageDAO.getInstance();
    }

    public XMPPRosterDAO getXMPPRosterDAO() {
        return XMPPRosterDAO.getInstance();
    }

    public XMPPConferenceDAO getXMPPConferenceDAO() {
        return XMPPConferenceDAO.getInstance();
    }

    public XMPPGroupDAO getXMPPGroupDAO() {
        return XMPPGroupDAO.getInstance();
    }
}
