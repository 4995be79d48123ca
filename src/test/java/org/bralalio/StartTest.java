/*
 * Checks a first start with no account and an old chat database. Before the start, a database at
 * version 18 is created with a two-column chat table that the migration cannot carry over. After
 * the start, both managers must exist and the setup activity must have been started. The
 * no-account notice must be shown, the history of a contact must be empty and the database must be
 * at version 19.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import java.io.File;

import org.bralalio.setup.SetupActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void startsTheEnginesAndOpensTheSetupWithoutAccount() {
        // The chats of an older version, whose migration fails: the tables are made anew.
        File database = harness.app.getDatabasePath("bralalio-android");
        // The databases folder may not exist before the app has opened any database, so it is
        // created first.
        database.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(database, null);
        // Only an id and a "rid" column, which is what makes the migration from version 18 fail,
        // so the app has to make the tables anew.
        old.execSQL("CREATE TABLE chat (_id INTEGER PRIMARY KEY, rid TEXT)");
        old.setVersion(18);
        old.close();
        LinphoneActivity activity = harness.start();

        assertTrue(LinphoneManager.isInstanciated());
        assertTrue(BralalioManager.isInstanciated());
        // The setup is started through the application, so it is read from the application's
        // shadow and not from the activity's shadow.
        Intent next = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_xmpp_account).getVisibility());
        // The history query must work on the rebuilt tables and return no rows.
        assertEquals(0, harness.history("bob@localhost").size());
        SQLiteDatabase upgraded = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(19, upgraded.getVersion());
        upgraded.close();
    }
}
