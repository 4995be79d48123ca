/*
 * Checks that the XMPP connection follows the device's network. With an account online, the active
 * network is removed and a connectivity broadcast is sent; the test then expects the state to
 * become Disconnected, the last network event to report a disconnect and the status label to read
 * "Offline". Restoring a connected Wi-Fi network must bring the state back to Online. Both helpers
 * work on the running app held by the harness.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.bralalio.xmpp.XMPPConnectionState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Needs the Prosody of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    private XMPPConnectionState state() {
        return BralalioManager.getInstance().getXMPPConnectionState();
    }

    /**
     * Sets the shadow's active network before sending the broadcast, so the new network is already
     * in place when the broadcast is handled; a null network means there is no active network at
     * all.
     */
    private void networkChanges(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(network);
        harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void theConnectionFollowsTheNetwork() throws Exception {
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());

        networkChanges(null);
        assertTrue(harness.waitFor(() -> state() == XMPPConnectionState.Disconnected, 30));
        assertTrue(BralalioManager.getInstance().getLastNetStateChangeEvent().getIsDisconnected());
        // The condition never holds, so this only waits out the whole timeout, which gives the
        // status label time to change before it is read.
        harness.waitFor(() -> false, 1);
        assertEquals("Offline", ((TextView) activity.findViewById(R.id.xmpp_user_status)).getText().toString());

        // A connected Wi-Fi network; within 30 seconds the app must log in again without any other
        // action.
        networkChanges(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(harness.waitFor(() -> state() == XMPPConnectionState.Online, 30));
    }
}
