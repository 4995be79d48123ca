package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallDialTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void dialerCallsTheTypedAddressAndCallOptionsCallBySipOrGsm() throws Exception {
        LinphoneActivity main = harness.start();
        shadowOf(harness.app).clearNextStartedActivities();
        LinphoneCore lc = LinphoneManager.getLc();
        new LinphonePreferences.AccountBuilder(main, lc).setUsername("dave").setPassword("davepw").setDomain("localhost").saveNewAccount();

        main.findViewById(R.id.dialer).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.address)).setText("erin");
        main.findViewById(R.id.call).performClick();
        LinphoneCall call = lc.getCurrentCall();
        assertEquals(CallDirection.Outgoing, call.getDirection());
        assertEquals("sip:erin@localhost", call.getRemoteAddress().asStringUriOnly());
        assertEquals(LinphoneCall.State.OutgoingRinging, call.getState());
        assertEquals(InCallActivity.class.getName(), shadowOf(harness.app).getNextStartedActivity().getComponent().getClassName());
        lc.farEndHangsUp(call);

        // A number shown in a chat: the call options, as the chat screen opens them.
        CallOptionDialog options = new CallOptionDialog();
        options.setPhoneNumber("tel:5551234");
        options.setDisplayName("Erin");
        options.setCallType(CallOptionDialog.CallType.CALL_TYPE_SIP, false);
        options.setActionType(true, true);
        options.show(main.getSupportFragmentManager(), "call_option_d");
        shadowOf(Looper.getMainLooper()).idle();
        options.getView().findViewById(R.id.ok_button).performClick();
        assertEquals("sip:5551234@localhost", lc.getCurrentCall().getRemoteAddress().asStringUriOnly());
        assertEquals(InCallActivity.class.getName(), shadowOf(harness.app).getNextStartedActivity().getComponent().getClassName());
        lc.terminateAllCalls();

        options = new CallOptionDialog();
        options.setPhoneNumber("5551234");
        options.setCallType(CallOptionDialog.CallType.CALL_TYPE_SIP, false);
        options.setActionType(true, true);
        options.show(main.getSupportFragmentManager(), "call_option_d");
        shadowOf(Looper.getMainLooper()).idle();
        options.getView().findViewById(R.id.call_type_pstn).performClick();
        options.getView().findViewById(R.id.ok_button).performClick();
        Intent gsm = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, gsm.getAction());
        assertTrue(gsm.getData().toString(), gsm.getData().toString().startsWith("tel:") && gsm.getData().toString().endsWith("5551234"));
        assertEquals(0, lc.getCallsNb());
    }
}
