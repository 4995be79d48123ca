/*
 * Runs the app end to end through AppHarness against live XMPP and web servers. The app's account
 * erin records a voice message by holding a button, uploads it, and sends Frank a message carrying
 * the upload's address. Frank then uploads his own recording and sends it; the app downloads and
 * plays it. Robolectric shadows provide mounted storage, granted permissions and MediaPlayers with
 * a known duration, and every created player is collected so playback and release can be checked.
 * The steps share one chat fragment and one recordings folder, so their order matters: later
 * checks count the files and list rows that earlier steps left behind.
 */
package org.bralalio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.LockSupport;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.bralalio.xmpp.DAO.XMPPDatabaseProvider;
import org.bralalio.xmpp.XMPPMessageBuilder;
import org.bralalio.xmpp.model.XMPPChatMessage;
import org.bralalio.xmpp.model.XMPPContactBase;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Erin uses the app; Frank is a plain XMPP client. Needs the servers of scripts/servers.sh. */
@RunWith(RobolectricTestRunner.class)
public class XMPPVoiceMessageTest {
    /**
     * Owns the app under test and its login; tearDown stops it after every run, whether the test
     * passed or failed.
     */
    private final AppHarness harness = new AppHarness();
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Frank's own client connection, separate from the app; connectFrank sets it, and the
     * interceptor below sends through it.
     */
    private XMPPTCPConnection frank;

    @After
    public void tearDown() throws Exception {
        // Still null when the test fails before Frank connects.
        if (frank != null) {
            frank.disconnect();
        }
        harness.stop();
    }

    @Test
    public void recordsUploadsAndSendsAVoiceMessageThenReceivesAndPlaysOne() throws Exception {
        // The device: storage mounted, the microphone allowed, players that know their files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Recording needs the microphone, and recordings are kept on external storage, so all
        // three permissions are granted.
        shadowOf(harness.app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every data source reports a duration of 2000 ms and no preparation delay, so playback
        // ends 2 s of looper time after it starts; the idleFor(2500) step relies on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the app creates, in order: players.get(0) is the first
        // playback, and a second player makes the size 2.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // A quick receipt: Frank's receipt for the voice message (his only one) is in before the
        // app's call that sends it returns.
        XMPPConnectionRegistry.addConnectionCreationListener(connection -> connection.addPacketInterceptor(stanza -> {
            // Runs on the sending thread inside the app's own send, and only for the voice stanza
            // to Frank; it answers on Frank's behalf because his automatic receipts are turned
            // off.
            Message receipt = new Message("erin@localhost");
            receipt.addExtension(new DeliveryReceipt(stanza.getStanzaId()));
            frank.sendStanza(receipt);
            // Holds the send for up to 100 × 100 ms = 10 s, until the app's stored message shows
            // status 4; this requires the message to be stored before it is sent.
            for (int i = 0; i < 100 && history().get(0).getDeliveryStatus() != 4; i++) {
                LockSupport.parkNanos(100_000_000L);
            }
        }, stanza -> "frank@localhost".equals(stanza.getTo()) && stanza.hasExtension("voice", "http://bralalio.net")));
        // The listener is registered before start so that it sees the app's connection when that
        // connection is created.
        harness.withAccount("erin").start();
        assertTrue(harness.waitUntilOnline());
        LinkedBlockingQueue<Message> frankReceived = new LinkedBlockingQueue<>();
        // Frank has to be connected before the first voice stanza goes out, because the
        // interceptor sends the receipt through this connection.
        frank = connectFrank(frankReceived);
        // Adds Frank under the display name that openChat is given next.
        BralalioManager.getInstance().addContact("frank@localhost", "Frank");
        XMPPChatFragment chat = harness.openChat("Frank");
        assertNotNull(chat);

        // Hold to talk for two seconds; the microphone fills the recorder's file meanwhile.
        chat.getView().findViewById(R.id.button_to_exchange_keyboard_voice).performClick();
        View talk = chat.getView().findViewById(R.id.button_to_record_voice);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A condition that is never true makes waitFor wait its full 2 s, giving the recording
        // time to run.
        harness.waitFor(() -> false, 2);
        // By now the recorder has made exactly one file in this folder.
        File[] recorded = new File(Environment.getExternalStorageDirectory(), "bralalio/audio").listFiles();
        assertEquals(1, recorded.length);
        byte[] voice = "erin's voice".getBytes(StandardCharsets.UTF_8);
        // Replaces whatever the recorder wrote, so the upload and download can be compared byte
        // for byte.
        Files.write(recorded[0].toPath(), voice);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        // Uploaded, then sent to Frank with the file's address on the web server.
        assertTrue(harness.waitFor(() -> !frankReceived.isEmpty(), 15));
        // The voice extension carries the upload address under the key url.
        DefaultExtensionElement sent = frankReceived.take().getExtension("voice", "http://bralalio.net");
        assertTrue(sent.getValue("url").startsWith("http://localhost/uploads/"));
        // The file served at that address must hold exactly the bytes written into the recording.
        assertArrayEquals(voice, AppHarness.download(sent.getValue("url")));
        // There is one stored message, and the receipt has turned its status to 4.
        assertTrue(harness.waitFor(() -> history().size() == 1 && history().get(0).getDeliveryStatus() == 4, 10));

        // A tap too short to record leaves the recording sent before on the device.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        // Waits 1 s so any work started by the short tap can finish before the check.
        harness.waitFor(() -> false, 1);
        // get(0) is the voice message sent above; its url here is a path on the device, not the
        // upload address, and the short tap must not have deleted that file.
        assertTrue(new File(history().get(0).getUrl()).exists());

        // A hold let go before its recording shows: the recording overlay stays hidden.
        View overlay = chat.getView().findViewById(R.id.layout_voice_recording_notification);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Held for 700 ms of main-looper time and then released; the extra 400 ms lets any delayed
        // show of the overlay run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, overlay.getVisibility());
        harness.waitFor(() -> false, 2);

        // A hold that the system takes away is cancelled: the button is let go, and no file is left.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // ACTION_CANCEL is what a view receives when the system takes the gesture away, for
        // example when a parent intercepts it.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        harness.waitFor(() -> false, 1);
        assertFalse(talk.isPressed());
        // Still one file, the first recording: neither the short tap, the early release nor the
        // cancel left a file behind.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "bralalio/audio").listFiles().length);

        // Frank uploads his recording and sends it; the app downloads it before it shows it.
        byte[] frankVoice = "frank's voice".getBytes(StandardCharsets.UTF_8);
        // upload returns the server's path for the file, so adding the host in front gives the
        // address the app must download.
        frank.sendStanza(XMPPMessageBuilder.buildVoiceMessage("erin@localhost",
                "http://localhost" + upload(frankVoice), XMPPContactBase.Type.NORMAL_CHAT));
        ListView messages = (ListView) chat.getView().findViewById(R.id.xmpp_chat_messagelist);
        // There are two rows, the voice message sent earlier and this one, so Frank's message is
        // at adapter position 1.
        assertTrue(harness.waitFor(() -> messages.getAdapter().getCount() == 2, 15));
        XMPPChatMessage received = (XMPPChatMessage) messages.getAdapter().getItem(1);
        assertTrue(received.isIncoming());
        // For an incoming message, getUrl is the local copy, which must hold exactly the uploaded
        // bytes.
        assertArrayEquals(frankVoice, Files.readAllBytes(new File(received.getUrl()).toPath()));

        // A tap on its row plays the downloaded file.
        View row = messages.getChildAt(1 - messages.getFirstVisiblePosition());
        AppHarness.find(row, harness.app.getString(R.string.voice_message) + ", "
                + harness.app.getString(R.string.touch_to_play)).performClick();
        // The tap created exactly one player, and with no preparation delay it is already playing.
        assertEquals(1, players.size());
        assertTrue(players.get(0).isPlaying());
        // The player reads the downloaded file rather than the web address.
        assertEquals(DataSource.toDataSource(harness.app, Uri.fromFile(new File(received.getUrl()))),
                shadowOf(players.get(0)).getDataSource());

        // Played to its end, a second tap plays it with a new player; the first one is released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(players.get(0).isPlaying());
        row = messages.getChildAt(1 - messages.getFirstVisiblePosition());
        AppHarness.find(row, harness.app.getString(R.string.voice_message) + ", "
                + harness.app.getString(R.string.touch_to_play)).performClick();
        // The second tap created a new player instead of restarting the first one, which is now
        // released and in state END.
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // The file is fetched once: its local path is never asked of the web server.
        assertFalse(new String(Files.readAllBytes(Paths.get("/tmp/bralalio-servers/web/server.log")), StandardCharsets.UTF_8)
                .contains("GET " + received.getUrl()));
    }

    /**
     * Returns up to 10 stored messages with frank@localhost for the current profile, starting at
     * offset 0; the test reads only size() and get(0).
     */
    private List<XMPPChatMessage> history() {
        return XMPPDatabaseProvider.getInstance().getXMPPMessageDAO().getXMPPMessagesByOffset("frank@localhost", 0, 10,
                ProfileManager.getInstance(harness.app).getCurrentProfile().profileId);
    }

    /**
     * Logs Frank in as a plain client; only stanzas that are messages with a body reach received,
     * so receipts and other stanzas without a body stay out.
     */
    private XMPPTCPConnection connectFrank(LinkedBlockingQueue<Message> received) throws Exception {
        XMPPTCPConnection connection = AppHarness.connection("frank", "test");
        // Without this, Smack could answer the voice message with a second receipt of its own.
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
        connection.addAsyncStanzaListener(stanza -> received.add((Message) stanza),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        // login needs an established connection, so connect must come first.
        connection.connect();
        connection.login();
        return connection;
    }

    /**
     * Posts the bytes as a multipart form under Frank's web account and returns the response body,
     * which the test treats as the file's path on the server.
     */
    private String upload(byte[] content) throws Exception {
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("acct", "frank").addFormDataPart("password", "frankpw")
                .addFormDataPart("imgFile", "frank.aac", RequestBody.create(MediaType.parse("audio/aac"), content)).build();
        return http.newCall(new Request.Builder().url("http://127.0.0.1:8082/mobilevpn/mobileUpload.php").post(body).build())
                .execute().body().string();
    }}
