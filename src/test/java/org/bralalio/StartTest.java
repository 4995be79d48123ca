package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.bralalio.setup.SetupActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void startsTheEnginesAndOpensTheSetupWithoutAccount() {
        LinphoneActivity activity = harness.start();

        assertTrue(LinphoneManager.isInstanciated());
        assertTrue(BralalioManager.isInstanciated());
        Intent next = shadowOf(harness.app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_xmpp_account).getVisibility());
    }
}
