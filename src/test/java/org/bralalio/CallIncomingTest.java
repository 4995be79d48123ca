/*
 * Checks the incoming-call screen for both outcomes of a ringing call. A call from the far end
 * launches the incoming screen, which is run through the harness. Answering starts the stream,
 * finishes that screen and opens the in-call screen, which finishes when the far end hangs up. A
 * second ringing call is declined: it is released, logged as declined, and no other screen opens.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallIncomingTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void aRingingCallIsAnsweredOrDeclined() throws Exception {
        LinphoneActivity main = harness.start();
        shadowOf(harness.app).clearNextStartedActivities();
        LinphoneCore lc = LinphoneManager.getLc();
        new LinphonePreferences.AccountBuilder(main, lc).setUsername("dave").setPassword("davepw").setDomain("localhost").saveNewAccount();

        LinphoneCall call = lc.farEndCallsIn("sip:erin@localhost");
        // The launched-activity record was cleared after start(), so the next started activity is
        // the one the ringing call opened.
        ActivityController<IncomingCallActivity> incoming = harness.runNextActivity(IncomingCallActivity.class);
        assertTrue(((TextView) incoming.get().findViewById(R.id.incoming_caller)).getText().toString().contains("erin"));
        incoming.get().findViewById(R.id.incoming_answer).performClick();
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        assertTrue(incoming.get().isFinishing());
        ActivityController<InCallActivity> inCall = harness.runNextActivity(InCallActivity.class);
        assertTrue(!inCall.get().isFinishing());
        lc.farEndHangsUp(call);
        assertTrue(inCall.get().isFinishing());
        // Both screens go through their remaining lifecycle before the second call rings.
        incoming.pause().stop().destroy();
        inCall.pause().stop().destroy();

        call = lc.farEndCallsIn("sip:erin@localhost");
        incoming = harness.runNextActivity(IncomingCallActivity.class);
        incoming.get().findViewById(R.id.incoming_decline).performClick();
        assertEquals(LinphoneCall.State.Released, call.getState());
        // Index 0 is expected to hold the declined call, which is the later of the two calls made.
        assertEquals(LinphoneCallLog.CallStatus.Declined, lc.getCallLogs()[0].getStatus());
        assertTrue(incoming.get().isFinishing());
        // Unlike answering, declining starts no further activity.
        assertEquals(null, shadowOf(harness.app).getNextStartedActivity());
        incoming.pause().stop().destroy();
    }
}
