package org.bralalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;

import java.time.Duration;

import org.bralalio.xmpp.XMPPConnectionState;
import org.bralalio.xmpp.model.XMPPRoster;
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

    /** Opens the contact's chat from the chat list, as a tap on its row does. */
    XMPPChatFragment openChat(String jid) throws Exception {
        LinphoneActivity activity = this.activity.get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.xmpp_chatlist);
        long[] packed = new long[1];
        if (!waitFor(() -> {
            for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
                for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(g); c++) {
                    Object child = list.getExpandableListAdapter().getChild(g, c);
                    if (child instanceof XMPPRoster && jid.equals(((XMPPRoster) child).getJid())) {
                        list.expandGroup(g);
                        packed[0] = ExpandableListView.getPackedPositionForChild(g, c);
                        return true;
                    }
                }
            }
            return false;
        }, 10)) {
            return null;
        }
        waitFor(() -> false, 1);
        int position = list.getFlatListPosition(packed[0]);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        waitFor(() -> false, 1);
        return (XMPPChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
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

    /**
     * The device's media provider, as far as Android asks it when an app targeting an SDK below
     * 30 hands a file:// output Uri to the camera: the file becomes a media content Uri.
     */
    public static class MediaScanner extends ContentProvider {
        static String scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            scanned = arg;
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
