/*
 * Confirming on the phone's PC-login screen, opened with the code's uuid and language as extras,
 * finishes the screen. The backend's login record for that uuid is then confirmed and bound to the
 * seeded user's uid 1001.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The PC live client's QR (ZY:TCH:QRLOGIN:uuid,lang) signed in from the phone. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmLoginLivePCDeviceActivityTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    @Test
    public void confirmSignsThePcClientInAsTheUser() throws Exception {
        SignIn.seedUser();
        // what QRLoginFroLivePCDeviceHandler opens for the code's "uuid,lang"
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConfirmLoginLivePCDeviceActivity.class)
                .putExtra("key_string", "pc-3f9a").putExtra("key_string2", "en");
        ConfirmLoginLivePCDeviceActivity activity = Robolectric.buildActivity(ConfirmLoginLivePCDeviceActivity.class, intent).setup().get();

        // The screen finishing is taken as the end of the confirm request for uuid pc-3f9a.
        activity.findViewById(R.id.tv_confirm_login).performClick();
        idleUntil(activity::isFinishing);

        // Reads the login record the backend keeps for that uuid.
        JsonObject login = AppsHandlers.of(hosts.backend()).pcLogin("pc-3f9a");
        assertEquals(1001, login.get("uid").getAsInt());
        assertTrue(login.get("confirmed").getAsBoolean());
    }
}
