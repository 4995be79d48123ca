/*
 * Checks avatars end to end: a plain client's vCard avatar must appear in its chat-list row, and
 * the app user's own avatar must go from a gallery pick through a crop request into her vCard on
 * the server, where the other client reads it back. A last step installs two camera apps and
 * checks that both are offered the same newly created file, which then feeds the crop. Each click
 * starts an activity for result. The test reads the started intent, writes the file the outside
 * app would have written, then sends a result back through the activity's shadow. tearDown closes
 * the harness and the plain connection after every run.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.bralalio.util.Helper;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Erin uses the app; Frank is a plain XMPP client with a vCard avatar. Needs the Prosody of
 * scripts/servers.sh.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XMPPAvatarTest {
    private final AppHarness harness = new AppHarness();
    /**
     * Kept as a field rather than a local so tearDown can disconnect it even when an assertion
     * fails midway.
     */
    private XMPPTCPConnection frank;

    @After
    public void tearDown() throws Exception {
        // Still null when the test failed before frank's connection was made.
        if (frank != null) {
            frank.disconnect();
        }
        harness.stop();
    }

    @Test
    public void ownAvatarIsCroppedAndUploadedAndContactsAvatarsAreShown() throws Exception {
        // External storage must read as mounted before files are written under it and the album
        // folder is listed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.befriend("erin", "frank");
        XMPPTCPConnection erin = AppHarness.plainClient("erin", "setup");
        // Gives erin an empty vCard, so the later wait for her avatar cannot pass on an avatar
        // stored by an earlier run.
        VCardManager.getInstanceFor(erin).saveVCard(new VCard());
        // Closed before the app itself logs in as erin.
        erin.disconnect();
        frank = AppHarness.plainClient("frank", "test");
        VCard card = new VCard();
        // A solid 48x48 PNG keeps its colour exactly, so the chat-list check can compare with
        // Color.RED, while the JPEG checks need isBlue.
        card.setAvatar(image(java.awt.Color.RED, 48, "png"), "image/png");
        VCardManager.getInstanceFor(frank).saveVCard(card);
        LinphoneActivity activity = harness.withAccount("erin").start();
        assertTrue(harness.waitUntilOnline());

        // Frank's avatar, from his vCard, in his row of the chat list.
        assertTrue(harness.waitFor(() -> harness.chatListRow("frank") != null, 10));
        // Polls because the avatar can arrive after the row already exists.
        assertTrue(harness.waitFor(() -> centre(((ImageView) harness.chatListRow("frank")
                .findViewById(R.id.xmpp_chatlist_item_icon)).getDrawable()) == Color.RED, 10));

        // Her own: picked from the gallery, cropped by the crop app into the file the app names.
        File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg");
        // DCIM may not exist yet in the test's external storage.
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), image(java.awt.Color.BLUE, 400, "jpg"));
        activity.findViewById(R.id.xmpp_user_icon).performClick();
        // The click starts a chooser, and the actual pick action travels wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Answers the chooser the way a gallery would, with the picked file's URI as data.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The pick result leads the app to request a crop of that same file into an output URI it
        // chooses itself.
        Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(Uri.fromFile(picked), crop.getData());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the crop app by writing a 256-pixel blue JPEG to the app's output path before
        // the result is delivered.
        Files.write(new File(output.getPath()).toPath(), image(java.awt.Color.BLUE, 256, "jpg"));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent().setData(output));

        // Uploaded as her vCard avatar, which Frank reads.
        assertTrue(harness.waitFor(() -> VCardManager.getInstanceFor(frank).loadVCard("erin@localhost").getAvatar() != null, 10));
        BufferedImage avatar = ImageIO.read(new ByteArrayInputStream(VCardManager.getInstanceFor(frank).loadVCard("erin@localhost").getAvatar()));
        // Samples the centre pixel with isBlue, because JPEG compression shifts the colour
        // slightly.
        assertTrue(isBlue(avatar.getRGB(avatar.getWidth() / 2, avatar.getHeight() / 2)));
        // The condition never holds, so this only pauses for up to a second to let the own icon
        // refresh.
        harness.waitFor(() -> false, 1);
        assertTrue(isBlue(centre(((ImageView) activity.findViewById(R.id.xmpp_user_icon)).getDrawable())));

        // From the camera, with two camera apps on the device: both are given the same new file,
        // which the one chosen writes, and that picture goes to the crop.
        for (String camera : new String[] {"com.example.camera", "com.example.snap"}) {
            ComponentName capture = new ComponentName(camera, camera + ".Capture");
            shadowOf(harness.app.getPackageManager()).addActivityIfNotPresent(capture);
            IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(harness.app.getPackageManager()).addIntentFilterForActivity(capture, filter);
        }
        // The MediaScanner provider records in scanned the path of the file the app registers,
        // which is how the test learns the new file's name.
        Robolectric.setupContentProvider(AppHarness.MediaScanner.class, MediaStore.AUTHORITY);
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PhotoCrop");
        // Counted before the click, so the next check shows that exactly one file was added to the
        // album.
        int files = album.list().length;
        activity.findViewById(R.id.xmpp_user_icon).performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // One initial intent per camera app, which gives two.
        assertEquals(2, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertEquals(files + 1, album.list().length);
        File shot = new File(AppHarness.MediaScanner.scanned);
        // Writes the picture the chosen camera would take; the result then carries null data, so
        // the app can only use the file it named.
        Files.write(shot.toPath(), image(java.awt.Color.GREEN, 400, "jpg"));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, null);
        // The crop that follows receives that same file as its data.
        assertEquals(Uri.fromFile(shot), shadowOf(activity).getNextStartedActivityForResult().intent.getData());
    }

    /** Blue, as far as JPEG keeps colours. */
    private static boolean isBlue(int argb) {
        // Loose bounds in place of equality: a decoded pixel of (10, 20, 240) passes, and so does
        // pure blue, while (0, 0, 190) fails.
        return Color.blue(argb) > 200 && Color.red(argb) < 50 && Color.green(argb) < 50;
    }

    /**
     * Converts the drawable to a bitmap with Helper and reads the middle pixel; for a 256x256
     * bitmap that is (128, 128).
     */
    private static int centre(Drawable drawable) {
        Bitmap bitmap = Helper.drawableToBitmap(drawable);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /**
     * Encodes a size-by-size image in one colour, in the named ImageIO format; TYPE_INT_RGB has no
     * alpha channel, so the same image can be written as jpg as well as png.
     */
    private static byte[] image(java.awt.Color color, int size, String format) throws Exception {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, size, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }
}
