/*
 * Routes call audio to a Bluetooth headset through a lazily created singleton. The constructor
 * gets the AudioManager and asks for the headset profile proxy, but only if a default adapter
 * exists and is enabled at that moment. The proxy arrives later in onServiceConnected and is
 * cleared in onServiceDisconnected. Until it arrives, no headset counts as available and
 * routeAudioToBluetooth does nothing. The constructor runs once, so if the adapter was off at the
 * first getInstance, the proxy is never requested again.
 */
package org.bralalio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

/**
 * Routes call audio to a connected Bluetooth headset (SCO), which it learns of through the
 * headset profile.
 */
public class BluetoothManager implements BluetoothProfile.ServiceListener {
	private static BluetoothManager instance;

	private final AudioManager mAudioManager;
	private BluetoothHeadset mBluetoothHeadset;

	private BluetoothManager() {
		Context context = LinphoneManager.getInstance().getContext();
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getDefaultAdapter returns null on a device without Bluetooth.
		if (adapter != null && adapter.isEnabled()) {
			adapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
		}
	}

	public static synchronized BluetoothManager getInstance() {
		if (instance == null) {
			instance = new BluetoothManager();
		}
		return instance;
	}

	public boolean isBluetoothHeadsetAvailable() {
		// A connected proxy with no connected device still counts as no headset.
		return mBluetoothHeadset != null && !mBluetoothHeadset.getConnectedDevices().isEmpty();
	}

	public boolean isUsingBluetoothAudioRoute() {
		return mAudioManager.isBluetoothScoOn();
	}

	public void routeAudioToBluetooth() {
		if (isBluetoothHeadsetAvailable()) {
			// Sets the SCO flag and then starts the SCO link; isUsingBluetoothAudioRoute only
			// reads that flag back.
			mAudioManager.setBluetoothScoOn(true);
			mAudioManager.startBluetoothSco();
		}
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		mBluetoothHeadset = (BluetoothHeadset) proxy;
	}

	@Override
	public void onServiceDisconnected(int profile) {
		mBluetoothHeadset = null;
	}
}
