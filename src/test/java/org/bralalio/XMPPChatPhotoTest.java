/*
 * Checks photo messages in both directions against a real chat server and a web upload server.
 * Photos from the gallery and from the camera are uploaded and sent to dave as a photo extension
 * carrying the upload URL. A camera shot also goes through a location lookup, and its address
 * becomes the message body. When no address is found, the photo is sent anyway after a toast. A
 * photo dave sends is then downloaded, shown, opened in a preview and saved to the gallery folder.
 * The test thread consumes the daveReceived queue in send order, DeviceGeocoder.nowhere switches
 * the fake geocoder, and harness.history indices 0 to 3 follow the order of the four photos.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.makeramen.roundedimageview.RoundedImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bralalio.services.FetchLocationAddressIntentService;
import org.bralalio.xmpp.XMPPMessageBuilder;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Carol uses the app; Dave is a plain XMPP client. Needs the Prosody and the web server stand-in of
 * scripts/servers.sh.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = XMPPChatPhotoTest.DeviceGeocoder.class)
public class XMPPChatPhotoTest {
    private final AppHarness harness = new AppHarness();
    /**
     * Filled on the connection's listener thread and drained with take() on the test thread; the
     * blocking queue makes that hand-off safe between the two threads.
     */
    private final LinkedBlockingQueue<Message> daveReceived = new LinkedBlockingQueue<>();
    /**
     * A field so tearDown can disconnect it even after a failed assertion.
     */
    private XMPPTCPConnection dave;

    @After
    public void tearDown() throws Exception {
        // Null if the test failed before connectDave ran.
        if (dave != null) {
            dave.disconnect();
        }
        harness.stop();
    }

    @Test
    public void photosFromTheGalleryAndTheCameraGoOutAndComeIn() throws Exception {
        // External storage must read as mounted before picked and captured files are written under
        // it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Set before start(), so the app is already running with file sharing on.
        XMPPSharedPreferences.instance(harness.app).setXMPPFileSharingEnabled(true);
        LinphoneActivity activity = harness.withAccount("carol").start();
        assertTrue(harness.waitUntilOnline());
        // Connected after the app is online; connectDave registers the listener before login, so
        // no photo can slip past the queue.
        dave = connectDave();
        // Added before openChat, which looks the chat up by the name "Dave".
        BralalioManager.getInstance().addContact("dave@localhost", "Dave");
        XMPPChatFragment chat = harness.openChat("Dave");

        // From the gallery: uploaded, then sent to Dave as a link to the upload.
        File picked = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg"));
        chat.getView().findViewById(R.id.btn_send_photo).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The generous timeout covers both the upload and the XMPP send.
        assertTrue(harness.waitFor(() -> !daveReceived.isEmpty(), 20));
        // take() removes the message, so the next isEmpty wait can only see the next photo.
        String url = photoUrl(daveReceived.take());
        assertTrue(url, url.startsWith("http://localhost/uploads/"));
        // A GET proves that the uploaded file is really stored and served at that URL.
        assertEquals(200, get(url).code());
        // Index 0 is this first photo; the wait is for its stored delivery status to reach 4.
        assertTrue(harness.waitFor(() -> harness.history("dave@localhost").get(0).getDeliveryStatus() == 4, 10));
        // The chat history keeps the local file path, not the upload URL.
        assertEquals(picked.getPath(), harness.history("dave@localhost").get(0).getUrl());

        // From the camera, which writes the file the app named; then the location prompt: OK
        // sends the photo with the address.
        shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Declares a camera feature, and the next lines register one capture activity, so the
        // camera button finds a camera to start.
        shadowOf(harness.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(harness.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(harness.app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        // A fresh fix (time set to now) at 48.85, 2.35; the fake geocoder ignores the coordinates
        // anyway.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) harness.app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        // The provider records in scanned the path of the file the app creates for the shot.
        Robolectric.setupContentProvider(AppHarness.MediaScanner.class, MediaStore.AUTHORITY);

        chat.getView().findViewById(R.id.btn_send_camera_photo).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Writes the picture into the file the app named, before the result is delivered with null
        // data.
        File shot = jpeg(new File(AppHarness.MediaScanner.scanned));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // Robolectric only records a started service, so the test waits for the lookup intent and
        // runs FetchLocationAddressIntentService itself with it.
        assertTrue(harness.waitFor(() -> shadowOf(harness.app).peekNextStartedService() != null, 20));
        Intent lookup = shadowOf(harness.app).getNextStartedService();
        Robolectric.buildIntentService(FetchLocationAddressIntentService.class, lookup).create().startCommand(0, 1);
        // The location prompt appears once the address is known; its positive button sends the
        // photo.
        assertTrue(harness.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(harness.waitFor(() -> !daveReceived.isEmpty(), 10));
        Message fromCamera = daveReceived.take();
        assertTrue(photoUrl(fromCamera).startsWith("http://localhost/uploads/"));
        // The body is the single address line the fake geocoder returns.
        assertEquals("1 Rue de Rivoli, Paris", fromCamera.getBody());
        // Index 1 is the camera photo, again stored with its local path.
        assertEquals(shot.getPath(), harness.history("dave@localhost").get(1).getUrl());

        // Where no address is found for the place, the user is told so and the photo goes without one.
        DeviceGeocoder.nowhere = true;
        chat.getView().findViewById(R.id.btn_send_camera_photo).performClick();
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Each capture gets a new file, so the path is read from scanned again.
        jpeg(new File(AppHarness.MediaScanner.scanned));
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(harness.waitFor(() -> shadowOf(harness.app).peekNextStartedService() != null, 20));
        Robolectric.buildIntentService(FetchLocationAddressIntentService.class, shadowOf(harness.app).getNextStartedService()).create().startCommand(0, 1);
        // Checked right after the service has run; no dialog is clicked in this case.
        assertEquals(harness.app.getString(R.string.str_no_address_found), ShadowToast.getTextOfLatestToast());
        assertTrue(harness.waitFor(() -> !daveReceived.isEmpty(), 10));
        // The photo is still sent, this time with no address.
        assertTrue(photoUrl(daveReceived.take()).startsWith("http://localhost/uploads/"));

        // Dave sends a photo he uploaded: downloaded to the device, shown in the chat.
        String path = upload(jpeg(File.createTempFile("dave", ".jpg")));
        dave.sendStanza(XMPPMessageBuilder.buildPhotoMessage("carol@localhost", path, "", XMPPContactBase.Type.NORMAL_CHAT));
        // Waits for a fourth history entry whose url names a local file that exists, which shows
        // the download has finished.
        assertTrue(harness.waitFor(() -> harness.history("dave@localhost").size() == 4 && new File(harness.history("dave@localhost").get(3).getUrl()).isFile(), 15));
        String local = harness.history("dave@localhost").get(3).getUrl();
        // Only a pause of up to a second for the message list to draw the new row.
        harness.waitFor(() -> false, 1);
        List<View> photos = new ArrayList<>();
        // Collects every RoundedImageView in the message list in view order, so the last one is
        // the newest photo.
        AppHarness.findAll(chat.getView().findViewById(R.id.xmpp_chat_messagelist), RoundedImageView.class, photos);

        // Its row opens the preview of the local file; save puts a copy in the gallery folder.
        photos.get(photos.size() - 1).performClick();
        // Pauses for up to a second while the preview fragment is shown.
        harness.waitFor(() -> false, 1);
        PhotoPreviewDialog preview = (PhotoPreviewDialog) activity.getSupportFragmentManager().findFragmentByTag("photo_preview_dialog");
        // The preview opens the downloaded local file, not the server path.
        assertEquals(local, preview.mPhotoUri);
        preview.mStoreToGallery.performClick();
        // Exactly one non-empty copy is expected in the org.bralalio folder of external storage.
        File[] saved = new File(Environment.getExternalStorageDirectory(), "org.bralalio").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].length() > 0);
        // The first broadcast the app sent asks the media scanner to index the saved copy.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(harness.app).getBroadcastIntents().get(0).getAction());
    }

    /** The device's geocoder: every place is in Paris, or nowhere. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static because Robolectric creates the shadow instances itself, so the test can only
         * reach this switch through the class.
         */
        static boolean nowhere;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present on every call.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "1 Rue de Rivoli, Paris");
            return nowhere ? Collections.emptyList() : Collections.singletonList(address);
        }
    }

    private static String photoUrl(Message message) {
        return ((DefaultExtensionElement) message.getExtension("photo", "http://bralalio.net")).getValue("url");
    }

    /**
     * Receipts and the listener are set up before connect and login, so nothing that arrives early
     * is missed.
     */
    private XMPPTCPConnection connectDave() throws Exception {
        XMPPTCPConnection connection = AppHarness.connection("dave", "test");
        // Always sends receipts, so the app's outgoing photos get acknowledged.
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // Queues only stanzas that carry the photo extension, so receipts and other stanzas never
        // reach daveReceived.
        connection.addAsyncStanzaListener(stanza -> daveReceived.add((Message) stanza),
                stanza -> stanza.hasExtension("photo", "http://bralalio.net"));
        connection.connect();
        connection.login();
        return connection;
    }

    /**
     * Writes a 64x48 all-black JPEG, creating parent folders first, and returns the same file so
     * calls can be chained.
     */
    private static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** Dave's upload to the web server: answers the stored file's path. */
    private static String upload(File file) throws Exception {
        // Multipart form with the fields acct, password and imgFile, the last one holding the
        // JPEG.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("acct", "dave").addFormDataPart("password", "davepw")
                .addFormDataPart("imgFile", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file)).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:8082/mobilevpn/mobileUpload.php").post(body).build()).execute()) {
            // The response body is returned as-is, which is the stored file's path.
            return response.body().string();
        }
    }

    private static Response get(String url) throws Exception {
        // The test reads only the status code of the returned response.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response;
        }
    }
}
