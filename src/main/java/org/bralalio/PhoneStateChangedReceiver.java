/*
 * Pauses SIP calls while a cellular call is off-hook and resumes them when the phone goes idle
 * again, using the shared LinphoneManager core and its GSM-idle flag. When the phone returns to
 * idle it also refreshes SIP registrations, but only if no SIP call exists.
 */
package org.bralalio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.bralalio.services.BralalioConnectionService;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class PhoneStateChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String extra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

		// Pausing and resuming are done here only up to API level M, or whenever the connection
		// service reports the SIP account as not enabled.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ||
			!BralalioConnectionService.isSipAccountEnabled()) {
			if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(extra)) {
				LinphoneManager.setGsmIdle(false);
				if (!LinphoneManager.isInstanciated()) {
					return;
				}

				LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
				if (lc != null) {
					lc.pauseAllCalls();
				}
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(extra)) {
				LinphoneManager.setGsmIdle(true);
				if (LinphoneManager.isInstanciated()) {
					LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
					if (lc != null) {
						LinphoneCall[] calls = lc.getCalls();
						if (calls != null && calls.length > 0) {
							// Only the first call in the list is resumed; any other calls stay
							// paused.
							lc.resumeCall(calls[0]);
							if (BluetoothManager.getInstance().isBluetoothHeadsetAvailable()) {
								BluetoothManager.getInstance().routeAudioToBluetooth();
							}
						}
					}
				}
			}
		}

		if (TelephonyManager.EXTRA_STATE_IDLE.equals(extra)) {
			// refresh registers when no call is active
			LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if (lc != null) {
				// From API level M with the SIP account enabled, the block above is skipped, so
				// the GSM-idle flag is set here instead.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && BralalioConnectionService.isSipAccountEnabled()) {
					LinphoneManager.setGsmIdle(true);
				}
				if(lc.getCallsNb() < 1) {
					lc.refreshRegisters();
				}

			}
		}
	}
}
