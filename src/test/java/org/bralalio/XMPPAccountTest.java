package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.bralalio.xmpp.XMPPConnectionState;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Needs the Prosody of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class XMPPAccountTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    private XMPPConnectionState state() {
        return BralalioManager.getInstance().getXMPPConnectionState();
    }

    @Test
    public void logsInAtStartShowsTheChatListAndFollowsTheConnection() throws Exception {
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertNull(shadowOf(harness.app).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPClientFragment);
        assertTrue(activity.findViewById(R.id.chat).isSelected());
        TextView status = (TextView) activity.findViewById(R.id.xmpp_user_status);

        assertTrue(harness.waitUntilOnline());
        assertTrue(BralalioManager.getInstance().isAuthenticated());
        harness.waitFor(() -> false, 1);
        assertEquals("Available", status.getText().toString());

        BralalioManager.getInstance().tryToDisconnectXMPPServer();
        assertTrue(harness.waitFor(() -> state() == XMPPConnectionState.Offline, 30));
        harness.waitFor(() -> false, 1);
        assertEquals("Offline", status.getText().toString());

        BralalioManager.getInstance().reconnectToXMPPServer();
        assertTrue(harness.waitFor(() -> state() == XMPPConnectionState.Online, 30));
    }
}
