/*
 * The running-calls screen. A static instance is set at the end of onCreate and cleared in
 * onDestroy. Changes arrive from two sources, the engine's callState listener and the CallManager
 * call-ended listener, and both lead to refresh. refresh closes the screen once getCall finds no
 * call. Every button acts on the call getCall returns at the moment of the click and then
 * refreshes. The DTMF keypad is built in code, each key's tag holding its character. Both
 * listeners are removed in onDestroy, so neither keeps calling into a destroyed activity.
 */
package org.bralalio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.List;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;

/**
 * The screen of the running calls: hosts AudioCallFragment, lists the calls, and acts on the
 * current one through CallManager (mute, speaker, hold or resume, conference, DTMF keypad, hang
 * up). It follows the SIP calls through the engine and the telecom calls through
 * BralalioInCallService, and closes once no call is left.
 */
public class InCallActivity extends FragmentActivity implements View.OnClickListener, CallManager.OnCallEndedListener {
	private static InCallActivity instance;

	private AudioCallFragment audioCallFragment;
	private View controls;
	private LinearLayout callList;
	private GridLayout dialer;
	private ToggleButton micro, speaker;
	private Button pause, conference, dialerButton;

	/**
	 * Any state change of any call triggers a full refresh.
	 */
	private final LinphoneCoreListener coreListener = new LinphoneCoreListener() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
			refresh();
		}
	};

	private final View.OnClickListener dtmfListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag is a Character boxed from the char set below; valueOf turns it into a
			// one-character string.
			processExtension(String.valueOf(v.getTag()));
		}
	};

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static InCallActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall);

		controls = findViewById(R.id.incall_controls);
		callList = (LinearLayout) findViewById(R.id.incall_call_list);
		dialer = (GridLayout) findViewById(R.id.incall_dialer);
		micro = (ToggleButton) findViewById(R.id.incall_micro);
		speaker = (ToggleButton) findViewById(R.id.incall_speaker);
		pause = (Button) findViewById(R.id.incall_pause);
		conference = (Button) findViewById(R.id.incall_conference);
		dialerButton = (Button) findViewById(R.id.incall_dialer_button);
		for (View v : new View[] { micro, speaker, pause, conference, dialerButton, findViewById(R.id.incall_hang_up) }) {
			v.setOnClickListener(this);
		}
		// The keys fill the GridLayout in this order (1 to 9, *, 0, #); the number of columns
		// comes from the layout.
		for (char c : "123456789*0#".toCharArray()) {
			Button key = new Button(this);
			key.setText(String.valueOf(c));
			key.setTag(c);
			key.setOnClickListener(dtmfListener);
			dialer.addView(key);
		}

		// Added only on first creation. After a recreation the fragment manager restores the
		// fragment itself, and adding it again would stack two copies.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.incall_fragment_container, new AudioCallFragment()).commit();
		}

		// When the engine is already gone, only CallManager events cause a refresh.
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.addListener(coreListener);
		}
		CallManager.getInstance().addOnCallEndedListener(this);
		instance = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume shows changes that happened while the screen was paused, and
		// closes it if the calls ended meanwhile.
		refresh();
	}

	@Override
	protected void onDestroy() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			lc.removeListener(coreListener);
		}
		CallManager.getInstance().removeOnCallEndedListener(this);
		instance = null;
		super.onDestroy();
	}

	@Override
	public void onCallEnded() {
		refresh();
	}

	/** The current call, else the first call (a call on hold is no current call), or null. */
	private CallManager.CallWrapper getCall() {
		CallManager.CallWrapper call = CallManager.getInstance().getCurrentCall();
		List<CallManager.CallWrapper> calls = CallManager.getInstance().getCalls();
		// For example, with one call on hold and no current call, the held call is used. With no
		// calls at all, the result is null.
		return call != null ? call : calls.isEmpty() ? null : calls.get(0);
	}

	/** Closes the screen when no call is left, else shows the calls and the actions of the current one. */
	private void refresh() {
		CallManager.CallWrapper call = getCall();
		if (call == null) {
			finish();
			return;
		}
		// Only an active or held call enables pause and the keypad. For any other state the
		// buttons are left as they are; they are never disabled here.
		if (call.isActive() || call.isOnHold()) {
			enableAndRefreshInCallActions();
		} else {
			refreshInCallActions();
		}
		refreshCallList();
	}

	@Override
	public void onClick(View v) {
		CallManager.CallWrapper call = getCall();
		if (call == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.incall_hang_up) {
			call.disconnectCall(true);
		} else if (id == R.id.incall_micro) {
			// The toggle has already changed when the click arrives, so isChecked is the new state
			// wanted.
			call.muteCall(micro.isChecked());
		} else if (id == R.id.incall_speaker) {
			call.enableSpeaker(speaker.isChecked());
		} else if (id == R.id.incall_pause) {
			// One button both holds and resumes; refreshInCallActions keeps its label matching the
			// call's state.
			if (call.isOnHold()) {
				call.unholdCall();
			} else {
				call.holdCall();
			}
		} else if (id == R.id.incall_conference) {
			call.createOrJoinConference();
		} else if (id == R.id.incall_dialer_button) {
			dialer.setVisibility(dialer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		}
		// Runs after every action. If no call is left by now, for example after hanging up the
		// last one, the screen closes.
		refresh();
	}

	/** Sends the digits as DTMF in the current call. */
	public void processExtension(String nextDtmf) {
		CallManager.CallWrapper call = getCall();
		if (call == null) {
			return;
		}
		// Each digit is started and stopped at once, so a string such as "12#" sends three short
		// tones in order.
		for (char c : nextDtmf.toCharArray()) {
			call.playDtmf(getContentResolver(), c);
			call.stopDtmf();
		}
	}

	/** Asks whether to send the digits left to dial after the number. */
	public void showDialExtensionDialog(final String remainingPostDial) {
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.incall_dial_extension, remainingPostDial))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						postDialContinue(true, remainingPostDial);
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						postDialContinue(false, remainingPostDial);
					}
				})
				.show();
	}

	private void postDialContinue(boolean proceed, String remainingPostDial) {
		// The call is looked up when the button is pressed, not when the dialog opened, so the
		// answer goes to whichever call is current then.
		CallManager.CallWrapper call = getCall();
		if (call != null) {
			call.postDialContinue(proceed, remainingPostDial);
		}
	}

	public void refreshInCallActions() {
		CallManager.CallWrapper call = getCall();
		if (call == null) {
			return;
		}
		updateMicroState();
		updateAudioRouteState();
		pause.setText(call.isOnHold() ? R.string.incall_resume : R.string.incall_hold);
		// Conference is enabled only when canJoinConference says the call can join.
		conference.setEnabled(call.canJoinConference());
	}

	/** Enables the actions that need an answered call, then refreshes them all. */
	public void enableAndRefreshInCallActions() {
		pause.setEnabled(true);
		dialerButton.setEnabled(true);
		refreshInCallActions();
	}

	public void refreshCallList() {
		// The rows are rebuilt from scratch; each duration is the value at the moment of this call
		// and is not updated afterwards.
		callList.removeAllViews();
		for (CallManager.CallWrapper call : CallManager.getInstance().getCalls()) {
			TextView row = new TextView(this);
			row.setText(call.getDisplayName(getContentResolver()) + "  "
					+ (call.isOnHold() ? getString(R.string.incall_on_hold) : DateUtils.formatElapsedTime(call.getDuration())));
			callList.addView(row);
		}
	}

	public void updateMicroState() {
		CallManager.CallWrapper call = getCall();
		if (call != null) {
			micro.setChecked(call.isMuted());
		}
	}

	public void updateAudioRouteState() {
		CallManager.CallWrapper call = getCall();
		if (call != null) {
			speaker.setChecked(call.isSpeakerEnabled());
		}
	}

	public void bindAudioFragment(AudioCallFragment fragment) {
		audioCallFragment = fragment;
	}

	public void setCallControlsVisible() {
		controls.setVisibility(View.VISIBLE);
	}
}
