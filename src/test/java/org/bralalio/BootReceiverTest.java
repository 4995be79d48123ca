/*
 * Checks that BootReceiver starts LinphoneService on boot only when the config turns auto start
 * on. boot writes .linphonerc in the files directory, delivers BOOT_COMPLETED straight to a new
 * receiver and returns the next queued service start, or null.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private Intent boot(String config) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The file is overwritten on each call, so every boot reads only its own config.
        try (FileWriter out = new FileWriter(new File(app.getFilesDir(), ".linphonerc"))) {
            out.write(config);
        }
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Taking the intent removes it from the queue, so each call sees only the start its own
        // boot caused.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startsTheServiceOnlyWhenAutoStartIsOn() throws Exception {
        assertNull(boot("[app]\nauto_start=0\n"));
        // A config without an [app] section counts as auto start off.
        assertNull(boot("[sip]\ndefault_proxy=0\n"));
        assertEquals(LinphoneService.class.getName(), boot("[app]\nauto_start=1\n").getComponent().getClassName());
    }
}
