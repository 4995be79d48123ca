/*
 * Checks that XMPPSharedPreferences stores a saved account's password in the XMPPPreferences file
 * in a form other than the plain text, yet its getters return it unchanged. It also checks that a
 * presence status stored by enum ordinal reads back as the same XMPPStatusMode.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.bralalio.xmpp.XMPPStatusMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XMPPSharedPreferencesTest {

    @Test
    public void savedAccountIsStoredEncryptedAndReadBackDecrypted() {
        Context context = RuntimeEnvironment.getApplication();
        // A device has an ANDROID_ID, which salts the password key; the JVM's PBE cipher takes
        // an 8-byte salt only.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "89abcdef");
        XMPPSharedPreferences prefs = XMPPSharedPreferences.instance(context);
        prefs.saveNewAccount("alice@localhost", "alicepw", "localhost");

        assertEquals("alice@localhost", prefs.getAccountID());
        assertEquals("alicepw", prefs.getAccountPW());
        assertEquals(1, prefs.getAccountSize());
        SharedPreferences raw = context.getSharedPreferences("XMPPPreferences", Context.MODE_PRIVATE);
        // Reads the file directly, bypassing the wrapper, so this checks what is actually stored
        // rather than what the getters return.
        assertNotEquals("alicepw", raw.getString("Jabber_PW", null));

        prefs.setPresenceStatus(XMPPStatusMode.away.ordinal());
        // The status is stored as an int ordinal but read back as a string, so fromString has to
        // map that string back to the same mode.
        assertEquals(XMPPStatusMode.away, XMPPStatusMode.fromString(prefs.getPresenceStatus()));
    }
}
