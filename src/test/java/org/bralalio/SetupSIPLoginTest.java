/*
 * Checks the plain SIP login screen. A form with no domain is refused with a toast and the
 * activity stays open. Once a domain is given, applying must create one proxy config, register it,
 * make it the default and finish with RESULT_OK. The test reads the engine's state right after the
 * click, with no waiting.
 */
package org.bralalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import org.bralalio.setup.SetupActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetupSIPLoginTest {
    private final AppHarness harness = new AppHarness();

    @After
    public void tearDown() throws Exception {
        harness.stop();
    }

    @Test
    public void createsTheSipAccountWhichTheEngineRegisters() throws Exception {
        harness.start();
        SetupActivity setup = harness.runNextActivity(SetupActivity.class).get();
        setup.findViewById(R.id.setup_menu_sip).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ((EditText) setup.findViewById(R.id.setup_username)).setText("carol");
        ((EditText) setup.findViewById(R.id.setup_password)).setText("carolpw");
        // The domain is still empty here; the toast and the open activity show that the form was
        // refused.
        setup.findViewById(R.id.setup_apply).performClick();
        assertEquals(setup.getString(R.string.first_launch_no_login_password), ShadowToast.getTextOfLatestToast());
        assertFalse(setup.isFinishing());

        ((EditText) setup.findViewById(R.id.setup_domain)).setText("localhost");
        setup.findViewById(R.id.setup_apply).performClick();
        // Read straight after the click with no wait, so the test needs the config to be created
        // and registered by the time performClick returns.
        LinphoneProxyConfig[] configs = LinphoneManager.getLc().getProxyConfigList();
        assertEquals(1, configs.length);
        assertEquals("sip:carol@localhost", configs[0].getIdentity());
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, configs[0].getState());
        // The new account must also become the default proxy config, not merely be in the list.
        assertEquals(configs[0], LinphoneManager.getLc().getDefaultProxyConfig());
        assertTrue(setup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
    }
}
