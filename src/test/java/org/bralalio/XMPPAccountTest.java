/*
 * Checks the start with an XMPP account already set. No setup is opened, and the chat list is
 * shown and selected. Once online, the roster contact appears and the status reads "Available"; a
 * manual disconnect ends Offline with the label "Offline", and a reconnect brings the state back
 * to Online. A connection listener, added before the start, holds the login thread after
 * authentication. It waits until the roster has loaded and the chat list is resumed, and then
 * until the AsyncTask serial queue has drained, so the login returns only after that.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.bralalio.xmpp.XMPPConnectionState;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.roster.Roster;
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

    /** Whether the chat list is the screen shown, resumed. */
    private boolean chatListResumed() {
        Fragment shown = harness.activity.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return shown instanceof XMPPClientFragment && shown.isResumed();
    }

    @Test
    public void logsInAtStartShowsTheChatListAndFollowsTheConnection() throws Exception {
        // Carol is in Alice's roster. The app's login returns only once the roster has loaded and
        // the chat list, shown meanwhile, has done its loading (whose roster reload finds none yet).
        AppHarness.befriend("alice", "carol");
        // Added before the app starts, so that it reaches the connection the app creates, and in
        // turn gives the connection this listener and its roster.
        XMPPConnectionRegistry.addConnectionCreationListener(connection -> {
            Roster roster = Roster.getInstanceFor(connection);
            connection.addConnectionListener(new AbstractConnectionListener() {
                @Override
                public void authenticated(XMPPConnection loggedIn, boolean resumed) {
                    // At most 300 checks 100 ms apart, so about 30 seconds; if the condition never
                    // holds, the loop ends and the login goes on anyway.
                    for (int i = 0; i < 300 && !(roster.isLoaded() && chatListResumed()); i++) {
                        LockSupport.parkNanos(100_000_000L);
                    }
                    FutureTask<Void> queued = new FutureTask<>(() -> null);
                    // The serial executor runs tasks in order, so when this empty task has run,
                    // every task queued before it (the chat list's loading among them) has
                    // finished.
                    AsyncTask.SERIAL_EXECUTOR.execute(queued);
                    try {
                        queued.get(30, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        // authenticated declares no checked exceptions, so a timeout or an
                        // interruption is rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                }
            });
        });
        LinphoneActivity activity = harness.withAccount("alice").start();
        // With an account already stored, no setup activity may be started.
        assertNull(shadowOf(harness.app).getNextStartedActivity());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof XMPPClientFragment);
        assertTrue(activity.findViewById(R.id.chat).isSelected());
        TextView status = (TextView) activity.findViewById(R.id.xmpp_user_status);

        assertTrue(harness.waitUntilOnline());
        assertTrue(BralalioManager.getInstance().isAuthenticated());
        // The roster entry made by befriend must show up as a row in the chat list.
        assertTrue(harness.waitFor(() -> harness.chatListRow("carol") != null, 10));
        harness.waitFor(() -> false, 1);
        assertEquals("Available", status.getText().toString());

        // A disconnect asked for by the app ends in Offline, not in Disconnected, and the label
        // must follow.
        BralalioManager.getInstance().tryToDisconnectXMPPServer();
        assertTrue(harness.waitFor(() -> state() == XMPPConnectionState.Offline, 30));
        harness.waitFor(() -> false, 1);
        assertEquals("Offline", status.getText().toString());

        BralalioManager.getInstance().reconnectToXMPPServer();
        assertTrue(harness.waitFor(() -> state() == XMPPConnectionState.Online, 30));
    }
}
