/*
 * A lazily created singleton that sets a call's parameters from the connection speed.
 * LinphoneUtils decides whether the connection is fast, and low-bandwidth mode and video are then
 * set as opposites.
 */
package org.bralalio;

import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;

/**
 * Fits call parameters to the network: on a slow connection a call is made in low-bandwidth mode
 * and without video.
 */
public class BandwidthManager {
	private static BandwidthManager instance;

	public static synchronized BandwidthManager getInstance() {
		if (instance == null) {
			instance = new BandwidthManager();
		}
		return instance;
	}

	public void updateWithProfileSettings(LinphoneCore lc, LinphoneCallParams callParams) {
		boolean lowBandwidth = !LinphoneUtils.isHighBandwidthConnection(LinphoneManager.getInstance().getContext());
		callParams.enableLowBandwidth(lowBandwidth);
		// Video always follows the speed test: a slow link turns it off, and a fast one turns it
		// on whatever the parameters held before.
		callParams.setVideoEnabled(!lowBandwidth);
	}
}
