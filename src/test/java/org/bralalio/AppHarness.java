/*
 * Drives the app under Robolectric for end-to-end tests against XMPP and web servers reached on
 * 127.0.0.1. The constructor sets the device id and installs the providers from the manifest.
 * withAccount stores an account, and start builds LinphoneActivity, keeps and clears the
 * activities it started, and starts the service it asked for. waitFor is the polling step the
 * other waits build on: it advances the main looper and sleeps so the app's background threads
 * make progress. Static helpers prepare server-side rosters with plain Smack clients, search view
 * trees and tap preferences, and stop tears down the activity and then the service.
 */
package org.bralalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.bralalio.setup.SetupVPNFragment;
import org.bralalio.xmpp.XMPPConnectionState;
import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.model.XMPPChatMessage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The device's part in the tests: its id, creating what the app asks the system to start, and
 * time passing on the main looper while the app's threads work against the servers.
 */
final class AppHarness {
    /**
     * The test's Robolectric application; shadows, preferences and the content resolver are all
     * taken from it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until start runs; stop checks it before tearing down.
     */
    ActivityController<LinphoneActivity> activity;
    ServiceController<LinphoneService> service;
    /** What the app asked the device at its start to become the default dialer, if it did. */
    Intent dialerRequest;

    AppHarness() {
        // The JVM's PBE cipher that keeps the passwords takes an 8-byte salt only.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "89abcdef");
        // Installed in the constructor so the providers exist before any test touches the resolver
        // or starts the app.
        installProviders(app);
    }

    /** Creates the content providers that the app's manifest declares, as a device does when the app starts. */
    static void installProviders(Application app) {
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            // Checked exceptions are rewrapped, so neither the constructor nor AppStart needs a
            // throws clause for them.
            throw new IllegalStateException(e);
        }
    }

    AppHarness withAccount(String user) {
        // Matches the credentials connection() uses: withAccount("u") stores "u@localhost" with
        // password "upw" and domain localhost.
        XMPPSharedPreferences.instance(app).saveNewAccount(user + "@localhost", user + "pw", "localhost");
        return this;
    }

    /** Starts the launcher activity, then the service it asks for. */
    LinphoneActivity start() {
        // setup() runs create, start, resume and makes the window visible.
        activity = Robolectric.buildActivity(LinphoneActivity.class).setup();
        // The device's default-dialer dialog stays unanswered.
        dialerRequest = shadowOf(app).peekNextStartedActivity();
        // Peeked first, then every queued activity is cleared, so later getNextStartedActivity
        // calls see only activities started after this.
        shadowOf(app).clearNextStartedActivities();
        Intent intent = shadowOf(app).getNextStartedService();
        // Built from the intent the activity queued during setup, with flags 0 and start id 1.
        service = Robolectric.buildService(LinphoneService.class, intent).create().startCommand(0, 1);
        // Gives work posted during start 100 ms of main-looper time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity.get();
    }

    /**
     * Polls in about 100 ms steps: seconds*10 rounds, each checking, advancing the main looper by
     * 100 ms and sleeping 100 ms so other threads run. One last check follows, so waitFor(c, 5)
     * checks up to 51 times over about 5 s, and seconds 0 checks once. waitFor(() -> false, n) is
     * a plain pause of n seconds with the looper running.
     */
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
        // The result is ignored: only the wait after the pause decides.
        waitFor(online, 30);
        waitFor(() -> false, 2);
        return waitFor(online, 30);
    }

    /** A plain XMPP client of the account user@localhost (password user + "pw"), not yet connected. */
    static XMPPTCPConnection connection(String user, String resource) {
        return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setUsernameAndPassword(user, user + "pw").setServiceName("localhost").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setResource(resource).build());
    }

    /** A plain XMPP client of the account user@localhost, logged in, accepting subscriptions. */
    static XMPPTCPConnection plainClient(String user, String resource) throws Exception {
        XMPPTCPConnection connection = connection(user, resource);
        // Set before connecting so subscription requests that arrive right after login are
        // accepted automatically.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        connection.connect();
        connection.login();
        return connection;
    }

    /** Makes two accounts see each other's presence on the server (kept there), before the app starts. */
    static void befriend(String user, String other) throws Exception {
        XMPPTCPConnection a = plainClient(user, "setup");
        XMPPTCPConnection b = plainClient(other, "setup");
        // Each side adds the other; with accept_all on both, the requests are approved and the
        // subscription becomes both ways.
        Roster.getInstanceFor(a).createEntry(other + "@localhost", other, null);
        Roster.getInstanceFor(b).createEntry(user + "@localhost", user, null);
        // Polls a's roster for up to 50 × 100 ms; after that it goes on without failing, and only
        // a's view is checked.
        for (int i = 0; i < 50; i++) {
            RosterEntry entry = Roster.getInstanceFor(a).getEntry(other + "@localhost");
            if (entry != null && entry.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.both) {
                break;
            }
            Thread.sleep(100);
        }
        // The roster entries stay stored on the server after the clients leave.
        a.disconnect();
        b.disconnect();
    }

    /** The first view under root that shows this text, or null. */
    static View find(View root, String text) {
        // Compares the trimmed text exactly and searches depth first in child order, so the first
        // match in that order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Adds the views under view (itself included) of that type to found. */
    static void findAll(View view, Class<?> type, List<View> found) {
        // isInstance also takes subclasses of type; the search is depth first, parents before
        // their children.
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The stored messages of the chat with jid, oldest first (up to 10). */
    List<XMPPChatMessage> history(String jid) {
        // Offset 0, at most 10 messages, limited to the current profile.
        return XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().getXMPPMessagesByOffset(jid, 0, 10,
                ProfileManager.getInstance(app).getCurrentProfile().profileId);
    }

    /** The chat list's row of the contact shown under that name, null when not shown. */
    View chatListRow(String name) {
        ExpandableListView list = (ExpandableListView) activity.get().findViewById(R.id.xmpp_chatlist);
        View row = find(list, name);
        // Climbs from the matching TextView to the list's direct child, the view that
        // getPositionForView and performItemClick take.
        while (row != null && row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** The editor's first value field of that kind (its hint), or null while not shown. */
    EditText field(String hint) {
        // Null unless the contact editor is on screen; then no fields are collected and the method
        // returns null.
        View editor = activity.get().findViewById(R.id.contact_detail_list);
        List<View> fields = new ArrayList<>();
        if (editor != null) {
            AppHarness.findAll(editor, EditText.class, fields);
        }
        for (View field : fields) {
            // Only value fields count; String.valueOf turns a missing hint into "null".
            if (field.getId() == R.id.value && hint.equals(String.valueOf(((EditText) field).getHint()))) {
                return (EditText) field;
            }
        }
        return null;
    }

    /** Scrolls the chat list to its last row, where the rooms' group is; true when shown, for waitFor. */
    boolean scrollChatListToEnd() {
        ExpandableListView list = (ExpandableListView) activity.get().findViewById(R.id.xmpp_chatlist);
        // getCount() - 1 is the last flat position, counting group and child rows.
        list.setSelection(list.getCount() - 1);
        return true;
    }

    /** Taps the contact's row in the chat list, once it is there, and waits for the chat screen. */
    XMPPChatFragment openChat(String name) throws Exception {
        // Returns null when the row does not appear within 10 s.
        if (!waitFor(() -> chatListRow(name) != null, 10)) {
            return null;
        }
        ExpandableListView list = (ExpandableListView) activity.get().findViewById(R.id.xmpp_chatlist);
        View row = chatListRow(name);
        int position = list.getPositionForView(row);
        // The item id comes from the adapter at the position derived from the row view.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        Callable<Object> shown = () -> activity.get().getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        // The wait's result is ignored; if another fragment is still shown afterwards, the cast
        // below throws ClassCastException, and an empty container returns null.
        waitFor(() -> shown.call() instanceof XMPPChatFragment && ((XMPPChatFragment) shown.call()).isResumed(), 5);
        return (XMPPChatFragment) shown.call();
    }

    /** Creates the next activity the app asked for, as the system would. */
    <T extends Activity> ActivityController<T> runNextActivity(Class<T> type) {
        // Takes the intent off the queue; a later call gets the next one.
        return Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup();
    }

    /** Hands the result of a finished activity to the one that asked for it with that intent. */
    static void returnResult(Activity finished, Activity caller) {
        // receiveResult finds the request by the intent the caller started it with, so finished
        // must have been built from that intent.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Taps the preference's row of the settings list, as a user does. */
    static void tapPreference(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Matches the preference's title exactly; the first match is tapped.
            if (item instanceof Preference && title.equals(((Preference) item).getTitle().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        // The title is the message when no preference has it.
        throw new AssertionError(title);
    }

    /** Taps the preference, types the value in its dialog and presses OK. */
    static void editPreference(ListView list, String title, String value) {
        tapPreference(list, title);
        // Assumes the tap opened an AlertDialog whose text field has android.R.id.edit.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work the OK button posted, so the preference's new value is stored when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The file at that URL of the web server stand-in. */
    static byte[] download(String url) throws Exception {
        // Every "localhost" in the URL is replaced, so the client connects to the loopback
        // address.
        return new OkHttpClient().newCall(new Request.Builder().url(url.replace("localhost", "127.0.0.1")).build())
                .execute().body().bytes();
    }

    /** The text of the captcha the web server stand-in gave the VPN setup's session, from its log. */
    static String captcha() throws Exception {
        // A private static field read through reflection, hence get(null).
        Field session = SetupVPNFragment.class.getDeclaredField("PHPSESSID");
        session.setAccessible(true);
        // Log lines look like "PHPSESSID=<id> text=<captcha>": with id abc, the line
        // "PHPSESSID=abc text=XYZ " gives "XYZ".
        String prefix = "PHPSESSID=" + session.get(null) + " text=";
        // A missing log file throws an IOException; with no matching line the result is null, and
        // the first matching line wins.
        List<String> lines = Files.readAllLines(Paths.get("/tmp/bralalio-servers/web/captcha.log"), StandardCharsets.UTF_8);
        for (String line : lines) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length()).trim();
            }
        }
        return null;
    }

    /** A plain XMPP client of this Prosody account, logged in; it answers no subscription by itself. */
    static XMPPTCPConnection plainClient(String user) throws Exception {
        XMPPTCPConnection connection = connection(user, "test");
        // Manual mode leaves subscription requests for the test to answer.
        Roster.getInstanceFor(connection).setSubscriptionMode(Roster.SubscriptionMode.manual);
        connection.connect();
        connection.login();
        return connection;
    }

    /** Takes the two accounts off each other's rosters on the server, as left by earlier tests. */
    static void unfriend(String user, String other) throws Exception {
        // Runs once from each side, so each account removes the other from its own roster.
        for (String[] pair : new String[][] {{user, other}, {other, user}}) {
            XMPPTCPConnection connection = plainClient(pair[0]);
            Roster roster = Roster.getInstanceFor(connection);
            // Waits for the server's roster so getEntry sees stored entries and not an empty local
            // one.
            roster.reloadAndWait();
            RosterEntry entry = roster.getEntry(pair[1] + "@localhost");
            if (entry != null) {
                roster.removeEntry(entry);
            }
            connection.disconnect();
        }
    }

    /** Creates and starts the next service the app asked for, as the system would. */
    void runNextService() {
        Intent intent = shadowOf(app).getNextStartedService();
        try {
            // The class comes from the intent's component, so whatever service the app started is
            // created.
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent)
                    .create().startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    void stop() throws Exception {
        // Lets the screens finish what they are loading before they go.
        waitFor(() -> false, 1);
        if (activity != null) {
            // The usual lifecycle order; skipped when start never ran.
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
        /**
         * Static so a test can read it after the call; it holds the last argument and is never
         * reset.
         */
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
