/*
 * Walks a chat's send-location button through three cases: the first use asks for the location
 * permission, with no network it shows the requirement dialog, and online it turns a GPS fix into
 * an address. Once the user confirms, that address reaches a plain Smack client as a message with
 * a geoloc extension. Two Robolectric shadows make the device's parts behave. KnownPlaces answers
 * any reverse geocoding with one prepared address and records the coordinates asked.
 * HandlerResultReceiver delivers a result on the receiver's handler. tap and networkChanges drive
 * clicks and connectivity broadcasts.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v7.app.AlertDialog;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import org.bralalio.management.RuntimePermissionManagement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Erin uses the app; Frank is a plain XMPP client. Needs the Prosody of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {XMPPLocationMessageTest.KnownPlaces.class, XMPPLocationMessageTest.HandlerResultReceiver.class})
public class XMPPLocationMessageTest {
    // Both location permissions are requested together and reported granted in this same order to
    // onRequestPermissionsResult.
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection frank;

    @After
    public void tearDown() throws Exception {
        if (frank != null) {
            frank.disconnect();
        }
        harness.stop();
    }

    @Test
    public void findsTheAddressOfThePositionAndSendsIt() throws Exception {
        // The device: a GPS that is on, and a geocoder that knows the place.
        LocationManager lm = (LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Harbour Road");
        address.setAddressLine(1, "Port Town");
        // Static, so the geocoder shadow returns this address whichever Geocoder instance the app
        // creates.
        KnownPlaces.place = address;

        // Location sending is turned on in the app's preferences before the activity starts, and
        // the button is then required to be visible.
        XMPPSharedPreferences.instance(harness.app).setGPSLocationEnabled(true);
        LinphoneActivity activity = harness.withAccount("erin").start();
        assertTrue(harness.waitUntilOnline());
        LinkedBlockingQueue<Message> frankReceived = new LinkedBlockingQueue<>();
        frank = connectFrank(frankReceived);
        BralalioManager.getInstance().addContact("frank@localhost", "Frank");
        XMPPChatFragment chat = harness.openChat("Frank");
        assertNotNull(chat);
        View locationButton = chat.getView().findViewById(R.id.btn_send_location);
        assertEquals(View.VISIBLE, locationButton.getVisibility());

        // First the location permission is asked for; the user allows it.
        tap(chat.getView().findViewById(R.id.btn_send_options));
        // The options button is tapped before the location button, and each tap drains the main
        // looper before the next one.
        tap(locationButton);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(RuntimePermissionManagement.PERMS_REQ_LOCATION, request.requestCode);
        // Granting in the shadow application makes later permission checks agree with the grant
        // results passed to the callback.
        shadowOf(harness.app).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(RuntimePermissionManagement.PERMS_REQ_LOCATION, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        // Without a network the app asks for one.
        networkChanges(null);
        // A null active network plus the connectivity broadcast makes the app see itself as
        // offline; the wait is on the disconnect event the manager records.
        assertTrue(harness.waitFor(() -> BralalioManager.getInstance().getLastNetStateChangeEvent().getIsDisconnected(), 5));
        tap(locationButton);
        Dialog requirement = ShadowDialog.getLatestDialog();
        assertTrue(requirement instanceof BralalioRequirementDialog && requirement.isShowing());
        ((AlertDialog) requirement).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // After the requirement dialog is dismissed with its negative button, a connected Wi-Fi
        // network is restored and the app must come back online.
        networkChanges(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(harness.waitUntilOnline());

        // Online: the position comes from the GPS, its address from the address service.
        tap(locationButton);
        // Pauses a second after the tap so the app's location request is in place before the fix
        // is injected.
        harness.waitFor(() -> false, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(-2.25);
        fix.setTime(System.currentTimeMillis());
        // The fix answers the app's location request; its coordinates 48.5 and -2.25 come back in
        // KnownPlaces.asked as "48.5,-2.25".
        shadowOf(lm).simulateLocation(fix);
        // The address lookup runs as a started service, so runNextService executes it, and its
        // result comes back through HandlerResultReceiver.
        assertTrue(harness.waitFor(() -> shadowOf(harness.app).peekNextStartedService() != null, 5));
        harness.runNextService();
        // Any dialog other than the requirement dialog is the confirmation that shows the address.
        assertTrue(harness.waitFor(() -> ShadowDialog.getLatestDialog() != requirement, 10));

        // The user agrees to send the address shown.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming sends the message, and Frank's queue is then searched for a message carrying
        // the geoloc extension.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(harness.waitFor(() -> frankReceived.stream().anyMatch(m -> m.hasExtension("geoloc", "http://jabber.org/protocol/geoloc")), 10));
        Message sent = frankReceived.stream().filter(m -> m.hasExtension("geoloc", "http://jabber.org/protocol/geoloc")).findFirst().get();
        // The body is the two address lines joined by a space: "1 Harbour Road" and "Port Town"
        // give "1 Harbour Road Port Town".
        assertEquals("1 Harbour Road Port Town", sent.getBody());
        assertEquals("48.5,-2.25", KnownPlaces.asked);
    }

    /** The device's address service: Robolectric's own gives each Geocoder its addresses, and the app makes its own. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        static Address place;
        static String asked;

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Records the coordinates as latitude, a comma, then longitude, in Java's default
            // double formatting.
            asked = latitude + "," + longitude;
            // Every call gets the same one-element list, whatever the coordinates or maxResults.
            return Collections.singletonList(place);
        }
    }

    /** As on Android, a result goes to the receiver's handler (Robolectric's calls it on the sender's thread). */
    @Implements(ResultReceiver.class)
    public static class HandlerResultReceiver {
        @RealObject
        private ResultReceiver real;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // The receiver's protected onReceiveResult is called by reflection, since the shadow
            // cannot call it directly.
            Runnable receive = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                    ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
            // mHandler is the handler the receiver was built with: when present, the result is
            // posted to its queue; when absent, it runs at once on the sending thread.
            Handler handler = ReflectionHelpers.getField(real, "mHandler");
            if (handler != null) {
                handler.post(receive);
            } else {
                receive.run();
            }
        }
    }

    /** A tap, then the frame it ends in (the buttons take one tap a frame). */
    private static void tap(View view) {
        // The click alone queues work on the main looper.
        view.performClick();
        // Idling runs everything queued on the main looper, so the next tap starts in a new frame.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void networkChanges(NetworkInfo network) {
        ConnectivityManager cm = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network makes the device report no connection; the broadcast then makes the app's
        // receivers read the state again.
        shadowOf(cm).setActiveNetworkInfo(network);
        harness.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private XMPPTCPConnection connectFrank(LinkedBlockingQueue<Message> received) throws Exception {
        XMPPTCPConnection connection = AppHarness.connection("frank", "test");
        // The filter admits only Message stanzas that have a body, so the cast holds and bodiless
        // stanzas never enter the queue.
        connection.addAsyncStanzaListener(stanza -> received.add((Message) stanza),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        // The listener is registered before connect and login, so a message delivered right after
        // login is not missed.
        connection.connect();
        connection.login();
        return connection;
    }
}
