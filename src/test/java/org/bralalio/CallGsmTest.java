/*
 * Drives the app through a cellular call that arrives during a SIP call, using Robolectric
 * shadows. Before the activity starts, the test fakes a connected Bluetooth headset and an EDGE
 * mobile network. It then places and answers a SIP call and broadcasts phone-state changes so the
 * app holds, rejects and resumes SIP calls. Every broadcast is followed by idling the main looper,
 * because receivers run there and the asserts read the state they set. The harness is stopped
 * after each test.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CallGsmTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets its own harness and no
     * app state carries over.
     */
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    /**
     * Sends the broadcast the platform sends on a cellular state change, with the state as its
     * extra. Idling the main looper runs the registered receivers before this returns, so callers
     * can assert on the result right away.
     */
    private void phoneState(String state) {
        harness.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aGsmCallHoldsTheSipCallsAndASlowNetworkGivesLowBandwidthCalls() throws Exception {
        // A Bluetooth headset is connected.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter is enabled and the headset proxy is registered before start(), so whatever
        // the app reads at startup sees a connected headset.
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        // The network is a slow mobile one.
        ConnectivityManager cm = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A mobile network of subtype EDGE, connected: this is the slow network that should make
        // calls low-bandwidth.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));

        LinphoneActivity main = harness.start();
        LinphoneCore lc = LinphoneManager.getLc();
        new LinphonePreferences.AccountBuilder(main, lc).setUsername("dave").setPassword("davepw").setDomain("localhost").saveNewAccount();
        // Collects each proxy config whose registration reaches RegistrationOk, to check when
        // re-registration happens.
        List<LinphoneProxyConfig> registered = new ArrayList<>();
        lc.addListener(new LinphoneCoreListener() {
            @Override
            public void registrationState(LinphoneCore core, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String message) {
                if (state == LinphoneCore.RegistrationState.RegistrationOk) {
                    registered.add(cfg);
                }
            }
        });

        main.requestPhoneCall("erin", null);
        LinphoneCall call = lc.getCurrentCall();
        lc.farEndAnswers(call);
        LinphoneCallParams params = call.getCurrentParamsCopy();
        // The flag is read by reflection from the private mLowBandwidth field of the params copy;
        // if that field is renamed, getDeclaredField throws NoSuchFieldException.
        Field low = LinphoneCallParams.class.getDeclaredField("mLowBandwidth");
        low.setAccessible(true);
        assertTrue(low.getBoolean(params));
        assertFalse(params.getVideoEnabled());

        // Off-hook means a cellular call is active, so the ongoing SIP call is expected to be
        // paused.
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(LinphoneCall.State.Paused, call.getState());
        // A SIP call coming in during the GSM call is turned down.
        LinphoneCall second = lc.farEndCallsIn("sip:erin@localhost");
        assertEquals(LinphoneCall.State.Released, second.getState());

        // Back to idle, the paused call streams again and audio goes back over Bluetooth SCO; no
        // registration has been seen yet.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(LinphoneCall.State.StreamsRunning, call.getState());
        AudioManager audio = (AudioManager) harness.app.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isBluetoothScoOn());
        assertTrue(registered.isEmpty());

        // Once the last SIP call ends, a further idle broadcast is expected to give exactly one
        // successful registration.
        lc.farEndHangsUp(call);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(1, registered.size());
    }
}
