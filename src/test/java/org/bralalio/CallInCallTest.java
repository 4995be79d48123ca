/*
 * Exercises the in-call screen's buttons against the core's call state. After the app starts, the
 * record of launched activities is cleared, so the next started activity is the in-call screen
 * opened by the call request; the harness builds and runs it. The test toggles mute, speaker, hold
 * and the DTMF pad. It then places a second call, merges both into a conference and hangs up one
 * call at a time, checking that the screen finishes only with the last call.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallInCallTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void theInCallScreenActsOnTheCalls() throws Exception {
        LinphoneActivity main = harness.start();
        // Clearing here drops whatever start() launched, so runNextActivity picks up the in-call
        // screen.
        shadowOf(harness.app).clearNextStartedActivities();
        LinphoneCore lc = LinphoneManager.getLc();
        new LinphonePreferences.AccountBuilder(main, lc).setUsername("dave").setPassword("davepw").setDomain("localhost").saveNewAccount();

        main.requestPhoneCall("erin", "Erin");
        LinphoneCall first = lc.getCurrentCall();
        ActivityController<InCallActivity> controller = harness.runNextActivity(InCallActivity.class);
        InCallActivity inCall = controller.get();
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.incall_controls).getVisibility());
        lc.farEndAnswers(first);

        inCall.findViewById(R.id.incall_micro).performClick();
        assertTrue(lc.isMicMuted());
        inCall.findViewById(R.id.incall_speaker).performClick();
        assertTrue(lc.isSpeakerEnabled());
        Button pause = (Button) inCall.findViewById(R.id.incall_pause);
        // The pause button toggles: the first click holds the call and relabels the button with
        // the resume text, and the second click resumes it.
        pause.performClick();
        assertEquals(LinphoneCall.State.Paused, first.getState());
        assertEquals(inCall.getString(R.string.incall_resume), pause.getText().toString());
        pause.performClick();
        assertEquals(LinphoneCall.State.StreamsRunning, first.getState());
        inCall.findViewById(R.id.incall_dialer_button).performClick();
        assertEquals(View.VISIBLE, inCall.findViewById(R.id.incall_dialer).getVisibility());
        // Dial-pad keys are found by their label text and sent in click order, so clicking 5 and
        // then # gives the string "5#".
        AppHarness.find(inCall.findViewById(R.id.incall_dialer), "5").performClick();
        AppHarness.find(inCall.findViewById(R.id.incall_dialer), "#").performClick();
        assertEquals("5#", first.getSentDtmfs());

        // A second call puts the first on hold; the conference joins them.
        main.requestPhoneCall("5551234", null);
        LinphoneCall second = lc.getCurrentCall();
        assertEquals(LinphoneCall.State.Paused, first.getState());
        lc.farEndAnswers(second);
        // With both calls answered, each has a row in the call list and the conference button is
        // enabled.
        assertEquals(2, ((android.view.ViewGroup) inCall.findViewById(R.id.incall_call_list)).getChildCount());
        assertTrue(inCall.findViewById(R.id.incall_conference).isEnabled());
        inCall.findViewById(R.id.incall_conference).performClick();
        assertTrue(first.isInConference() && second.isInConference());
        assertEquals(3, lc.getConferenceSize());

        // The first hang-up ends one call and the screen stays open; the second ends the last call
        // and the activity finishes.
        inCall.findViewById(R.id.incall_hang_up).performClick();
        assertEquals(1, lc.getCallsNb());
        assertFalse(inCall.isFinishing());
        inCall.findViewById(R.id.incall_hang_up).performClick();
        assertEquals(0, lc.getCallsNb());
        assertTrue(inCall.isFinishing());
        // Runs the activity's remaining lifecycle callbacks before the harness is stopped.
        controller.pause().stop().destroy();
    }
}
