/*
 * Runs SIP calls through the Android telecom framework, with the test playing the system side. On
 * start the app asks to become the default dialer, records the previous dialer and registers a
 * calling account. The test enables that account, then binds the app's connection service the way
 * telecom would. For each call, the core raises the call first, then the test asks the service for
 * a connection and checks that the connection state follows the call: ringing, active, holding,
 * dialing, and the disconnect causes for a local hang-up and a missed call.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.Logging.Session;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.android.internal.telecom.IConnectionService;
import com.android.internal.telecom.IConnectionServiceAdapter;
import com.android.internal.telecom.RemoteServiceCallback;

import java.util.Collections;

import org.bralalio.services.BralalioConnectionService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallTelecomTest {
    private final AppHarness harness = new AppHarness();
    /**
     * Set by bindAsTelecom and used by connect, so connect throws NullPointerException if it is
     * called before binding.
     */
    private IConnectionService telecom;

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    /** Telecom's part: it binds the connection service and attaches to it, with no remote services. */
    private void bindAsTelecom() throws Exception {
        IBinder binder = new Binder();
        // The adapter answers the remote-services query at once with two empty lists and returns
        // one fixed binder object as its identity.
        IConnectionServiceAdapter adapter = new IConnectionServiceAdapter.Default() {
            @Override
            public void queryRemoteConnectionServices(RemoteServiceCallback callback, String caller, Session.Info info) throws RemoteException {
                callback.onResult(Collections.emptyList(), Collections.emptyList());
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        };
        ConnectionService service = Robolectric.buildService(BralalioConnectionService.class).create().get();
        // onBind returns the service's binder for the telecom interface, and Stub.asInterface
        // wraps it so the calls below reach the service.
        telecom = IConnectionService.Stub.asInterface(service.onBind(new Intent(ConnectionService.SERVICE_INTERFACE)));
        telecom.addConnectionServiceAdapter(adapter, null);
        // The connection service handles the adapter on the main looper, so idling makes it
        // attached before any connection is requested.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Telecom's part: it asks the service for the call's connection and gives it the audio state. */
    private Connection connect(String id, ConnectionRequest request, boolean incoming) throws Exception {
        // The request and then an audio state (not muted, earpiece route, earpiece and speaker
        // supported) are handled on the main looper, so the loop below sees the new connection
        // only after the idle.
        telecom.createConnection(null, id, request, incoming, false, null);
        telecom.onCallAudioStateChanged(id, new CallAudioState(false, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER), null);
        shadowOf(Looper.getMainLooper()).idle();
        // The connection is matched by the telecom call id passed in; null comes back when the
        // service made none for it.
        for (Connection connection : BralalioConnectionService.instance().getAllConnections()) {
            if (id.equals(connection.getTelecomCallId())) {
                return connection;
            }
        }
        return null;
    }

    @Test
    public void sipCallsGoThroughTelecomOnceItsAccountIsEnabled() throws Exception {
        TelecomManager tm = (TelecomManager) harness.app.getSystemService(Context.TELECOM_SERVICE);
        // A default dialer is set before start, so the app has one to record as the previous
        // default.
        shadowOf(tm).setDefaultDialerPackage("com.android.dialer");
        LinphoneActivity main = harness.start();
        // dialerRequest is the harness's record of the intent the app launched to ask for the
        // dialer role.
        assertEquals(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER, harness.dialerRequest.getAction());
        assertEquals("com.android.dialer", XMPPSharedPreferences.instance(main).getPreviousDefaultDialer());
        // Android offers the role only to an app whose activity answers DIAL, with and without a number.
        for (Intent dial : new Intent[] {new Intent(Intent.ACTION_DIAL), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:5551234"))}) {
            assertEquals(LinphoneActivity.class.getName(), main.getPackageManager().resolveActivity(dial, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        }
        LinphoneCore lc = LinphoneManager.getLc();
        new LinphonePreferences.AccountBuilder(main, lc).setUsername("dave").setPassword("davepw").setDomain("localhost").saveNewAccount();
        // The user enables the account the app registered in the device's calling accounts.
        assertEquals(1, shadowOf(tm).getAllPhoneAccountHandles().size());
        // This is the one handle the app registered; the test enables it as the user would in the
        // device settings.
        PhoneAccountHandle handle = shadowOf(tm).getAllPhoneAccountHandles().get(0);
        shadowOf(tm).enablePhoneAccount(handle, true);
        bindAsTelecom();

        // Robolectric keeps destroyed connections in the service: each call has its own address.
        shadowOf(harness.app).clearNextStartedActivities();
        // The far-end call must reach telecom as an incoming call on the enabled account before
        // its connection is requested.
        LinphoneCall in = lc.farEndCallsIn("sip:erin@localhost");
        assertEquals(handle, shadowOf(tm).getOnlyIncomingCall().phoneAccount);
        // With incoming set to true, the service builds an incoming connection for the call just
        // raised.
        Connection ringing = connect("in", new ConnectionRequest(handle, null, new Bundle()), true);
        ActivityController<IncomingCallActivity> incoming = harness.runNextActivity(IncomingCallActivity.class);
        assertEquals("erin", ((TextView) incoming.get().findViewById(R.id.incoming_caller)).getText().toString());
        incoming.get().findViewById(R.id.incoming_answer).performClick();
        // Answering in the app makes the connection active; the pause button then maps to holding
        // and back.
        assertEquals(Connection.STATE_ACTIVE, ringing.getState());
        assertEquals(LinphoneCall.State.StreamsRunning, in.getState());
        ActivityController<InCallActivity> inCall = harness.runNextActivity(InCallActivity.class);
        inCall.get().findViewById(R.id.incall_pause).performClick();
        assertEquals(Connection.STATE_HOLDING, ringing.getState());
        assertEquals(LinphoneCall.State.Paused, in.getState());
        inCall.get().findViewById(R.id.incall_pause).performClick();
        assertEquals(LinphoneCall.State.StreamsRunning, in.getState());
        inCall.get().findViewById(R.id.incall_hang_up).performClick();
        assertEquals(LinphoneCall.State.Released, in.getState());
        // A hang-up from the in-call screen ends the connection with a LOCAL cause.
        assertEquals(DisconnectCause.LOCAL, ringing.getDisconnectCause().getCode());
        incoming.pause().stop().destroy();
        inCall.pause().stop().destroy();

        main.requestPhoneCall("frank", null);
        LinphoneCall out = lc.getCurrentCall();
        // The dialled name reaches telecom as a SIP address on the account's domain.
        assertEquals("sip:frank@localhost", shadowOf(tm).getOnlyOutgoingCall().address.toString());
        // The request carries that same address, and the connection stays dialing until the far
        // end answers.
        Connection dialing = connect("out", new ConnectionRequest(handle, shadowOf(tm).getOnlyOutgoingCall().address, new Bundle()), false);
        assertEquals(Connection.STATE_DIALING, dialing.getState());
        lc.farEndAnswers(out);
        assertEquals(Connection.STATE_ACTIVE, dialing.getState());
        lc.farEndHangsUp(out);

        LinphoneCall missed = lc.farEndCallsIn("sip:carol@localhost");
        Connection unanswered = connect("missed", new ConnectionRequest(handle, null, new Bundle()), true);
        // A call the far end hangs up before it is answered ends its connection with MISSED.
        lc.farEndHangsUp(missed);
        assertEquals(DisconnectCause.MISSED, unanswered.getDisconnectCause().getCode());
    }
}
