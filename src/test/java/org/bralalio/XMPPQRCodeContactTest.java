/*
 * Covers both directions of the QR code contact feature. The first test stands in for the scanner:
 * the menu item must start zxing's CaptureActivity for a result, which is answered with a scan
 * text. The test then expects a subscribe presence at the scanned account and the contact in the
 * app's roster and list. The second test starts the generator activity with a text, decodes the
 * shown bitmap with zxing and expects the same text back.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J15: a contact added by scanning its QR code; the QR code the app shows. Bob is a plain XMPP client. */
@RunWith(RobolectricTestRunner.class)
public class XMPPQRCodeContactTest {
    private final AppHarness harness = new AppHarness();
    private XMPPTCPConnection bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) {
            bob.disconnect();
        }
        harness.stop();
    }

    @Test
    public void aScannedContactIsAdded() throws Exception {
        // Removing any earlier friendship means the scan must send a new subscribe request.
        AppHarness.unfriend("alice", "bob");
        LinphoneActivity activity = harness.withAccount("alice").start();
        assertTrue(harness.waitUntilOnline());
        bob = AppHarness.plainClient("bob");
        LinkedBlockingQueue<Presence.Type> bobReceived = new LinkedBlockingQueue<>();
        // Queues only presences from alice's JIDs whose type name contains "subscribe", so the
        // first entry shows which of those arrived first; poll below gives null after ten seconds
        // if none came.
        bob.addAsyncStanzaListener(stanza -> bobReceived.add(((Presence) stanza).getType()),
                stanza -> stanza instanceof Presence && stanza.getFrom().startsWith("alice@localhost")
                        && ((Presence) stanza).getType().name().contains("subscribe"));

        shadowOf(activity).clickMenuItem(R.id.action_qrcode_reader);
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // Robolectric hands this result to the activity as the scanner's answer, with the scanned
        // text under the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "!@#bob@localhost"));

        // Bob is asked to let Alice see his presence; the contact is in her list.
        assertEquals(Presence.Type.subscribe, bobReceived.poll(10, TimeUnit.SECONDS));
        // The local roster entry and the list row must both exist after the subscription request.
        assertTrue(harness.waitFor(() -> harness.chatListRow("bob") != null, 10));
        assertNotNull(BralalioManager.getInstance().getRoster().getEntry("bob@localhost"));
    }

    @Test
    public void showsAQRCodeOfItsContent() throws Exception {
        ActivityController<QrcodeGeneratorActivity> shown = Robolectric.buildActivity(QrcodeGeneratorActivity.class,
                new Intent(harness.app, QrcodeGeneratorActivity.class).putExtra("qrcode_content", "!@#alice@localhost")).setup();
        ImageView image = (ImageView) shown.get().findViewById(R.id.img_qrcode);
        // The drawable is awaited, since the code bitmap may be set after setup returns.
        assertTrue(harness.waitFor(() -> image.getDrawable() != null, 10));
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels fills the array row by row, width entries per row, which is the layout
        // RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // HybridBinarizer turns the luminance into black and white before QRCodeReader locates and
        // decodes the code.
        BinaryBitmap code = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("!@#alice@localhost", new QRCodeReader().decode(code).getText());
        // Runs the activity through the rest of its lifecycle so it is torn down before the
        // harness stops.
        shown.pause().stop().destroy();
    }
}
