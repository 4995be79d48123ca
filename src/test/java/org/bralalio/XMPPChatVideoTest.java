/*
 * Covers video messages end to end, in one test whose steps depend on each other. The app records
 * through a camera activity registered in Robolectric's package manager, uploads the file and
 * sends dave a link. It then receives a video dave uploaded, downloads it and plays it from its
 * row. Finally it resends a video that failed while offline. dave's connection queues only stanzas
 * that carry the video extension, and videoUrl reads their url. upload and get talk HTTP to the
 * web server directly, so uploaded bytes are compared exactly. History indices 0, 1 and 2 are the
 * sent, received and resent videos.
 */
package org.bralalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bralalio.xmpp.XMPPConnectionState;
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
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Carol uses the app; Dave is a plain XMPP client. Needs the Prosody and the web server stand-in of
 * scripts/servers.sh.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPChatVideoTest {
    /**
     * Fixed content written into each recorded file and compared with what the server returns;
     * only the round trip of these bytes is checked.
     */
    private static final byte[] VIDEO = "a short film, as the camera app recorded it".getBytes();
    private final AppHarness harness = new AppHarness();
    /**
     * Filled by connectDave's listener. The test takes one element per video the app sends, so
     * each wait on isEmpty matches exactly one send.
     */
    private final LinkedBlockingQueue<Message> daveReceived = new LinkedBlockingQueue<>();
    private XMPPTCPConnection dave;

    @After
    public void tearDown() throws Exception {
        if (dave != null) {
            dave.disconnect();
        }
        harness.stop();
    }

    @Test
    public void videosFromTheCameraGoOutComeInAndPlay() throws Exception {
        // Storage, the three permissions and the camera feature are set before the activity
        // starts, so they are in place when the record button is clicked.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(harness.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(harness.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        // An activity that answers ACTION_VIDEO_CAPTURE in the default category is registered, so
        // the app's capture intent resolves to it. Robolectric records the start instead of
        // launching anything.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Record");
        shadowOf(harness.app.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_VIDEO_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(harness.app.getPackageManager()).addIntentFilterForActivity(camera, filter);
        LinphoneActivity activity = harness.withAccount("carol").start();
        assertTrue(harness.waitUntilOnline());
        dave = connectDave();
        BralalioManager.getInstance().addContact("dave@localhost", "Dave");
        XMPPChatFragment chat = harness.openChat("Dave");

        // Captured by the camera app, which answers the Uri of the file it wrote; uploaded, then
        // sent to Dave as a link to the upload.
        Robolectric.setupContentProvider(AppHarness.MediaScanner.class, MediaStore.AUTHORITY);
        // The click must start the capture for a result; getNextStartedActivityForResult hands
        // back that intent, and the next line checks its action.
        chat.getView().findViewById(R.id.btn_send_camera_video).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // The path kept in AppHarness.MediaScanner.scanned, the content provider set up under
        // MediaStore's authority, is taken as the file the camera writes.
        File recorded = new File(AppHarness.MediaScanner.scanned);
        Files.write(recorded.toPath(), VIDEO);
        // The result carries the written file's Uri as its data, as the registered camera would
        // answer.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
        // Twenty seconds allows for the upload as well as the XMPP send.
        assertTrue(harness.waitFor(() -> !daveReceived.isEmpty(), 20));
        String url = videoUrl(daveReceived.take());
        // The url is passed as the assertion message, so a failure shows the link that was sent.
        assertTrue(url, url.startsWith("http://localhost/uploads/"));
        assertArrayEquals(VIDEO, get(url));
        // The result of this wait is ignored; the next assertEquals reports the actual status if
        // the wait ran out.
        harness.waitFor(() -> harness.history("dave@localhost").get(0).getDeliveryStatus() == 4, 10);
        assertEquals(4, harness.history("dave@localhost").get(0).getDeliveryStatus());
        // The stored row keeps the local recorded path, not the upload link.
        assertEquals(recorded.getPath(), harness.history("dave@localhost").get(0).getUrl());

        // Dave sends a video he uploaded: downloaded to the device.
        String path = upload(VIDEO);
        // The message carries the path the upload returned, built the same way the app's own video
        // messages are.
        dave.sendStanza(XMPPMessageBuilder.buildVideoMessage("carol@localhost", path, XMPPContactBase.Type.NORMAL_CHAT));
        // A second row alone is not enough: its url must also name an existing file, so the
        // download has finished.
        assertTrue(harness.waitFor(() -> harness.history("dave@localhost").size() == 2 && new File(harness.history("dave@localhost").get(1).getUrl()).isFile(), 15));
        String local = harness.history("dave@localhost").get(1).getUrl();
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(local).toPath()));

        // Its row's play button plays the local file.
        harness.waitFor(() -> false, 1);
        List<View> buttons = new ArrayList<>();
        // Every ImageButton in the message list is collected in view order. The last one is taken
        // as the play button of dave's video, the newest row.
        AppHarness.findAll(chat.getView().findViewById(R.id.xmpp_chat_messagelist), ImageButton.class, buttons);
        buttons.get(buttons.size() - 1).performClick();
        // The started intent is only recorded, so the player is built separately from that same
        // intent to check what it plays.
        Intent play = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(VideoPlaybackActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(local, play.getStringExtra("VIDEO_FILE_PATH"));
        VideoPlaybackActivity player = Robolectric.buildActivity(VideoPlaybackActivity.class, play).setup().get();
        assertEquals(local, shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());

        // Recorded offline, a video is stored as failed; online again, a tap on its failed icon
        // uploads it and sends it to Dave.
        BralalioManager.getInstance().tryToDisconnectXMPPServer();
        // The test waits for the offline state so the next recording is made with no connection.
        assertTrue(harness.waitFor(() -> BralalioManager.getInstance().getXMPPConnectionState() == XMPPConnectionState.Offline, 10));
        chat.getView().findViewById(R.id.btn_send_camera_video).performClick();
        capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        File failed = new File(AppHarness.MediaScanner.scanned);
        Files.write(failed.toPath(), VIDEO);
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(failed)));
        ListView messages = (ListView) chat.getView().findViewById(R.id.xmpp_chat_messagelist);
        // Both the third adapter row and the stored status of 3 are awaited, because the list and
        // the database update separately.
        assertTrue(harness.waitFor(() -> messages.getAdapter().getCount() == 3 && harness.history("dave@localhost").get(2).getDeliveryStatus() == 3, 10));
        BralalioManager.getInstance().reconnectToXMPPServer();
        assertTrue(harness.waitUntilOnline());
        // getChildAt indexes visible children only, so position 2 is shifted by the first visible
        // position; it returns null if that row is off screen.
        messages.getChildAt(2 - messages.getFirstVisiblePosition()).findViewById(R.id.xmpp_message_status).performClick();
        assertTrue(harness.waitFor(() -> !daveReceived.isEmpty(), 20));
        assertArrayEquals(VIDEO, get(videoUrl(daveReceived.take())));
        // The resent row reaches status 4, the same value the first sent video reached after
        // dave's receipt.
        assertTrue(harness.waitFor(() -> harness.history("dave@localhost").get(2).getDeliveryStatus() == 4, 10));
    }

    /**
     * Reads the url value of the video extension in the bralalio.net namespace. The cast holds
     * because Smack parses unknown extensions as DefaultExtensionElement.
     */
    private static String videoUrl(Message message) {
        return ((DefaultExtensionElement) message.getExtension("video", "http://bralalio.net")).getValue("url");
    }

    private XMPPTCPConnection connectDave() throws Exception {
        XMPPTCPConnection connection = AppHarness.connection("dave", "test");
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // Only stanzas with the video extension are queued, so receipts and other traffic from the
        // app never reach daveReceived.
        connection.addAsyncStanzaListener(stanza -> daveReceived.add((Message) stanza),
                stanza -> stanza.hasExtension("video", "http://bralalio.net"));
        connection.connect();
        connection.login();
        return connection;
    }

    /** Dave's upload to the web server: answers the stored file's path. */
    private static String upload(byte[] video) throws Exception {
        // A multipart form with account, password and the file, sent as video/mp4. The response
        // body is returned as the path later put into the video message.
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("acct", "dave").addFormDataPart("password", "davepw")
                .addFormDataPart("imgFile", "dave.mp4", RequestBody.create(MediaType.parse("video/mp4"), video)).build();
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url("http://127.0.0.1:8082/mobilevpn/mobileUpload.php").post(body).build()).execute()) {
            return response.body().string();
        }
    }

    /**
     * Returns the whole body of a plain GET without checking the status code, so an error reply
     * fails only the byte comparison.
     */
    private static byte[] get(String url) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            return response.body().bytes();
        }
    }
}
