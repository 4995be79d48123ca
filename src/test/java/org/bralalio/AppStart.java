/*
 * Runs a single launch for about five seconds after setting the device id and installing the
 * providers. It builds LinphoneActivity, then 50 times starts any queued service as
 * LinphoneService, builds any queued activity that names a component, and advances the main looper
 * by 100 ms while sleeping 100 ms. The last activity built is the one whose texts are printed and
 * whose window is drawn.
 */
package org.bralalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher would, with Robolectric as the device, and shows what it shows:
 * the texts of the window on standard output and a picture in target/start.png.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 * The host's part only: the device's id, creating the content providers, services and activities
 * that the app declares or starts, letting the loopers run, and taking the picture.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same id the harness sets.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "89abcdef");
        AppHarness.installProviders(app);

        Activity activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
        Activity shown = activity;
        // 50 rounds of 100 ms each, about 5 s of looper time and 5 s of real time.
        for (int i = 0; i < 50; i++) {
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                // Every queued service intent is built as LinphoneService, whatever its component;
                // at most one per round.
                Robolectric.buildService(LinphoneService.class, service).create().startCommand(0, 1);
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // Intents without a component are skipped; at most one activity is built per round,
            // and it becomes the one shown.
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                shown = Robolectric.buildActivity(type, next).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        View root = shown.getWindow().getDecorView();
        printTexts(root);
        // Needs a laid-out window: createBitmap throws IllegalArgumentException for a width or
        // height of 0.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            // PNG is lossless, so the quality value has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window of " + shown.getClass().getSimpleName() + " saved as target/start.png");
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; a text with spans prints as its plain characters.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
