/*
 * Tests dialing end to end against a contacts provider that knows one contact. The first part
 * types a name prefix, waits for two candidates, picks the SIP one and places a call, then checks
 * the outgoing call and the in-call screen. Then CallOptionDialog is shown twice: with the SIP
 * type a number becomes a SIP call on the account's domain, and with the PSTN choice the app
 * starts an ACTION_CALL tel: intent and makes no SIP call.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.bralalio.ui.AddressText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallDialTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets a fresh harness.
     */
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    /** The address book: one contact, Erin, with a phone number and a SIP address. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                c.addRow(new Object[] {"Erin", null});
            } else if (selection.contains("LIKE")) {
                // The third selection argument with its % signs removed: "%Eri%" becomes "Eri".
                String like = args[2].replace("%", "");
                // The name is compared without regard to case and the number as a plain substring;
                // an empty term matches both.
                if ("Erin".toLowerCase().contains(like.toLowerCase()) || "5551234".contains(like)) {
                    c.addRow(new Object[] {"1"});
                }
            } else {
                // Phone row first, SIP row second, which is why the SIP candidate is at index 1
                // below.
                c.addRow(new Object[] {Phone.CONTENT_ITEM_TYPE, "5551234", Phone.TYPE_MOBILE, null, 0});
                c.addRow(new Object[] {SipAddress.CONTENT_ITEM_TYPE, "erin@localhost", SipAddress.TYPE_HOME, null, 0});
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void dialerCallsTheTypedAddressAndCallOptionsCallBySipOrGsm() throws Exception {
        // Registered for the contacts authority before the app starts, so its first queries reach
        // this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        LinphoneActivity main = harness.start();
        // Drops the activities queued during start, so the next one taken is the in-call screen.
        shadowOf(harness.app).clearNextStartedActivities();
        LinphoneCore lc = LinphoneManager.getLc();
        // Its domain localhost is what turns the bare number below into sip:5551234@localhost.
        new LinphonePreferences.AccountBuilder(main, lc).setUsername("dave").setPassword("davepw").setDomain("localhost").saveNewAccount();

        main.findViewById(R.id.dialer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AddressText address = (AddressText) main.findViewById(R.id.address);
        address.setText("Eri");
        java.lang.reflect.Field field = AddressText.class.getDeclaredField("candidates");
        field.setAccessible(true);
        android.widget.ArrayAdapter<?> candidates = (android.widget.ArrayAdapter<?>) field.get(address);
        // Two candidates means both data rows of the matched contact, the phone and the SIP
        // address.
        assertTrue(harness.waitFor(() -> candidates.getCount() == 2, 5));
        DialingCandidate sip = (DialingCandidate) candidates.getItem(1);
        assertEquals("erin@localhost", sip.getNumberOrAddress());
        // Position 1 picks the SIP candidate, which fills both the address and the displayed name.
        address.onItemClick(null, null, 1, 1);
        assertEquals("erin@localhost", address.getText().toString());
        assertEquals("Erin", address.getDisplayedName());
        main.findViewById(R.id.call).performClick();
        LinphoneCall call = lc.getCurrentCall();
        assertEquals(CallDirection.Outgoing, call.getDirection());
        // The bare address typed into the field gains the "sip:" scheme.
        assertEquals("sip:erin@localhost", call.getRemoteAddress().asStringUriOnly());
        assertEquals("Erin", call.getRemoteAddress().getDisplayName());
        assertEquals(LinphoneCall.State.OutgoingRinging, call.getState());
        assertEquals(InCallActivity.class.getName(), shadowOf(harness.app).getNextStartedActivity().getComponent().getClassName());
        // Ends the call so that the next part starts without a current call.
        lc.farEndHangsUp(call);

        // A number shown in a chat: the call options, as the chat screen opens them.
        CallOptionDialog options = new CallOptionDialog();
        // The tel: scheme is dropped and the account's domain added: "tel:5551234" is called as
        // sip:5551234@localhost.
        options.setPhoneNumber("tel:5551234");
        options.setDisplayName("Erin");
        options.setCallType(CallOptionDialog.CallType.CALL_TYPE_SIP, false);
        options.setActionType(true, true);
        options.show(main.getSupportFragmentManager(), "call_option_d");
        shadowOf(Looper.getMainLooper()).idle();
        options.getView().findViewById(R.id.ok_button).performClick();
        assertEquals("sip:5551234@localhost", lc.getCurrentCall().getRemoteAddress().asStringUriOnly());
        assertEquals(InCallActivity.class.getName(), shadowOf(harness.app).getNextStartedActivity().getComponent().getClassName());
        // Clears the SIP call before the GSM case, which checks below that no call remains.
        lc.terminateAllCalls();

        options = new CallOptionDialog();
        options.setPhoneNumber("5551234");
        options.setCallType(CallOptionDialog.CallType.CALL_TYPE_SIP, false);
        options.setActionType(true, true);
        options.show(main.getSupportFragmentManager(), "call_option_d");
        shadowOf(Looper.getMainLooper()).idle();
        // Switches the dialog to a PSTN call before OK.
        options.getView().findViewById(R.id.call_type_pstn).performClick();
        options.getView().findViewById(R.id.ok_button).performClick();
        Intent gsm = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, gsm.getAction());
        // Only the scheme and the trailing digits are checked, so any formatting the app puts
        // between them passes.
        assertTrue(gsm.getData().toString(), gsm.getData().toString().startsWith("tel:") && gsm.getData().toString().endsWith("5551234"));
        // The PSTN choice hands the call to the system and starts no SIP call.
        assertEquals(0, lc.getCallsNb());
    }
}
