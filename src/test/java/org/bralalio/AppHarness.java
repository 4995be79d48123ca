package org.bralalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.time.Duration;

import org.bralalio.xmpp.XMPPConnectionState;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The device's part in the tests: its id, creating what the app asks the system to start, and
 * time passing on the main looper while the app's threads work against the servers.
 */
final class AppHarness {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<LinphoneActivity> activity;
    ServiceController<LinphoneService> service;

    AppHarness() {
        // The JVM's PBE cipher that keeps the passwords takes an 8-byte salt only.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "89abcdef");
    }

    AppHarness withAccount(String user) {
        XMPPSharedPreferences.instance(app).saveNewAccount(user + "@localhost", user + "pw", "localhost");
        return this;
    }

    /** Starts the launcher activity, then the service it asks for. */
    LinphoneActivity start() {
        activity = Robolectric.buildActivity(LinphoneActivity.class).setup();
        Intent intent = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(LinphoneService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity.get();
    }

    boolean waitFor(Callable<Boolean> condition, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            if (condition.call()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        return condition.call();
    }

    /**
     * Waits for the XMPP login. The chat list may restart a login in progress once, so the state
     * is read again after a while.
     */
    boolean waitUntilOnline() throws Exception {
        Callable<Boolean> online = () -> BralalioManager.getInstance().getXMPPConnectionState() == XMPPConnectionState.Online;
        waitFor(online, 30);
        waitFor(() -> false, 2);
        return waitFor(online, 30);
    }

    /** The chat list's row of the contact shown under that name, null when not shown. */
    View chatListRow(String name) {
        ExpandableListView list = (ExpandableListView) activity.get().findViewById(R.id.xmpp_chatlist);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.xmpp_chatlist_item_name);
            if (nameView != null && name.equals(nameView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the contact's row in the chat list; answers the chat screen it opens. */
    XMPPChatFragment openChat(String name) throws Exception {
        waitFor(() -> chatListRow(name) != null, 10);
        ExpandableListView list = (ExpandableListView) activity.get().findViewById(R.id.xmpp_chatlist);
        View row = chatListRow(name);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        waitFor(() -> false, 1);
        return (XMPPChatFragment) activity.get().getSupportFragmentManager().findFragmentByTag("CHAT");
    }

    void stop() throws Exception {
        // Lets the screens finish what they are loading before they go.
        waitFor(() -> false, 1);
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }
}
