/*
 * Tests the two-factor sign-in prompt: pushed creates a request on the backend and feeds it
 * through TwoFactorAuthenticationMessageProcessor, whose started intent opens
 * TwoFactorAuthenticationActivity. Choosing an action sends it to the server and finishes the
 * screen. An expired request opens nothing, and the server keeps only the first answer to a
 * request.
 */
package com.talnetec.ixvaren.ui.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.im.processor.message.TwoFactorAuthenticationMessageProcessor;
import com.talnetec.ixvaren.ui.TwoFactorAuthenticationActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Before;
import com.talnetec.ixvaren.model.User;
import com.talnetec.ixvaren.testing.AppHosts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A sign-in elsewhere asks the user (MQTT push); the screen the push opens sends the chosen action. */
@RunWith(RobolectricTestRunner.class)
public class TwoFactorAuthenticationTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    private User me;

    @Before
    public void setUp() throws Exception {
        me = AccountHosts.signIn();
    }

    /**
     * Creates a two-factor request on the backend for the user's code with the given lifetime and
     * feeds its JSON to the push processor as a two_factor_authentication message. It returns the
     * activity the application started, or null if none was started. A negative lifetime gives a
     * request that has already expired.
     */
    private Intent pushed(long expiresInMillis) throws Exception {
        JsonObject request = hosts.backend().requestTwoFactor(me.getCode(), "Sign in on PC?", expiresInMillis);
        Application app = RuntimeEnvironment.getApplication();
        new TwoFactorAuthenticationMessageProcessor(app).processPushedMessage("two_factor_authentication",
                new JSONObject(request.toString()), false, false);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void chosenActionReachesTheServerAndClosesTheScreen() throws Exception {
        Intent intent = pushed(300_000);
        ActivityController<TwoFactorAuthenticationActivity> c =
                Robolectric.buildActivity(TwoFactorAuthenticationActivity.class, intent).setup();
        TwoFactorAuthenticationActivity act = c.get();
        assertEquals("Sign in on PC?", ((TextView) act.findViewById(R.id.tv_msg)).getText().toString());
        LinearLayout actions = act.findViewById(R.id.ll_container);
        // The screen builds one view per action: the first is the allow action and the second is
        // Deny.
        assertEquals(2, actions.getChildCount());
        TextView deny = (TextView) actions.getChildAt(1);
        assertEquals("Deny", deny.getText().toString());
        deny.performClick();
        AppHosts.idleUntil(act::isFinishing);
        assertEquals("deny", hosts.backend().getStore().twoFactorRequest(me.getCode()).get("answer").getAsString());
    }

    @Test
    public void expiredRequestOpensNothingAndASecondAnswerIsRefused() throws Exception {
        assertEquals(null, pushed(-60_000));
        Intent intent = pushed(300_000);
        TwoFactorAuthenticationActivity act =
                Robolectric.buildActivity(TwoFactorAuthenticationActivity.class, intent).setup().get();
        LinearLayout actions = act.findViewById(R.id.ll_container);
        actions.getChildAt(0).performClick();
        AppHosts.idleUntil(act::isFinishing);
        // A second screen for the same request tries Deny after Allow was already sent; the server
        // keeps the first answer and this screen stays open.
        TwoFactorAuthenticationActivity again =
                Robolectric.buildActivity(TwoFactorAuthenticationActivity.class, intent).setup().get();
        ((LinearLayout) again.findViewById(R.id.ll_container)).getChildAt(1).performClick();
        // The fixed sleep gives the refused answer's round trip time to finish before the screen's
        // state is checked.
        Thread.sleep(500);
        AppHosts.idleUntil(() -> true);
        assertFalse(again.isFinishing());
        assertEquals("allow", hosts.backend().getStore().twoFactorRequest(me.getCode()).get("answer").getAsString());
    }
}
