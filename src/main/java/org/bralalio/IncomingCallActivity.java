/*
 * The ringing-call screen. Both the engine's callState listener and the CallManager call-ended
 * listener run onCallEnded, which closes the screen once CallManager reports no ringing call.
 * onResume picks the ringing call again and shows the caller, or closes at once if there is none.
 * Answering or declining acts on the call picked in onResume and always closes the screen.
 */
package org.bralalio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;

/**
 * The screen of a ringing call: answer or decline it. It closes once no call rings any more.
 */
public class IncomingCallActivity extends FragmentActivity implements View.OnClickListener, CallManager.OnCallEndedListener {
	private static IncomingCallActivity instance;

	/**
	 * Set on every resume; the buttons act on this call, not on whatever rings at click time.
	 */
	private CallManager.CallWrapper mCall;

	private final LinphoneCoreListener coreListener = new LinphoneCoreListener() {
		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
			// Any state change of any call runs the same ringing-call check.
			onCallEnded();
		}
	};

	public static boolean isInstanciated() {
		return instance != null;
	}

	public static IncomingCallActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incoming);
		findViewById(R.id.incoming_answer).setOnClickListener(this);
		findViewById(R.id.incoming_decline).setOnClickListener(this);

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
		mCall = CallManager.getInstance().getRingingCall();
		if (mCall == null) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.incoming_caller)).setText(mCall.getDisplayName(getContentResolver()));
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
		if (CallManager.getInstance().getRingingCall() == null) {
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.incoming_answer) {
			// A telecom call answered here reaches the in-call screen through BralalioInCallService.
			if (mCall.answerCall()) {
				startActivity(new Intent(this, InCallActivity.class));
			}
		} else {
			mCall.declineCall();
		}
		// The screen closes after either button, even when answering failed.
		finish();
	}
}
