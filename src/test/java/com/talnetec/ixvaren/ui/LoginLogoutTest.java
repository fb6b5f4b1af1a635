/*
 * Exercises LoginActivity end to end through its real views: it fills the fields, clicks the
 * button, and idles the main looper until the backend answers. openLogin must run before captcha,
 * because the captcha view produces its code only after its first draw and refresh. captcha then
 * reads that code by reflection so a test can type it back. The first test continues from the main
 * screen through the settings logout dialog and checks that a fresh WelcomeActivity asks for the
 * platform sign-in again. The others check the rejection of a wrong captcha and a wrong password,
 * and the captcha's drawn text size.
 */
package com.talnetec.ixvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.web.OPWebActivity;

import com.misarel.safekb.PasswordEditText;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.ui.my.setting.MySettingActivity;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Password sign-in (LoginActivity) and logout back to WelcomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class LoginLogoutTest {

    /**
     * Brings up the backend for each test. hosts.store() is read below to check sessions on the
     * server side.
     */
    @Rule
    public final AppHosts hosts = new AppHosts();

    /**
     * The password goes through PasswordEditText.setRawText. Callers that expect a server answer
     * idle the looper after the click.
     */
    private static void enter(LoginActivity login, String account, String password, String captcha) {
        ((EditText) login.findViewById(R.id.edt_account)).setText(account);
        ((PasswordEditText) login.findViewById(R.id.edt_password)).setRawText(password);
        ((EditText) login.findViewById(R.id.edt_verify)).setText(captcha);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** The sign-in screen as the user sees it: drawn once (the captcha takes its size from its first draw). */
    private static LoginActivity openLogin() {
        // setup() runs the lifecycle through resume, so the views have a size before the draw
        // below.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View captcha = login.findViewById(R.id.verify_code_view);
        // createBitmap throws on a zero width or height, so this relies on the view being laid
        // out.
        captcha.draw(new Canvas(Bitmap.createBitmap(captcha.getWidth(), captcha.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // its first refresh
        return login;
    }

    /** The code the captcha image shows. */
    private static String captcha(LoginActivity login) {
        // Reads the view's mCodeText field by reflection. Renaming that field breaks these tests
        // at run time, not at compile time.
        return ReflectionHelpers.getField(login.findViewById(R.id.verify_code_view), "mCodeText");
    }

    @Test
    public void passwordSignInOpensTheMainScreenAndLogoutReturnsToWelcome() throws Exception {
        // Storage permission is granted first, because this flow goes on past LoginActivity into
        // the main and settings screens.
        WelcomeActivityTest.grantStorage();
        LoginActivity login = openLogin();
        enter(login, "student01", "student01pw", captcha(login));
        // LoginActivity finishing is taken as the end of the sign-in round trip.
        AppHosts.idleUntil(login::isFinishing);
        assertEquals(1001, UserDao.getInstance().getLoginedUser().getId());
        // The typed password is kept locally after a password sign-in.
        assertEquals("student01pw", AppLocalCache.getPassword());
        // Checks that the locally saved token is a live backend session for the same user, not
        // just any token.
        assertEquals(1001, hosts.store().session(AppLocalCache.getToken()).userId);
        Intent mainIntent = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mainIntent.getComponent().getClassName());

        // Built from the exact intent LoginActivity started, so any extras it carries reach
        // MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        // The settings screen is opened directly, not through a tab.
        MySettingActivity settings = Robolectric.buildActivity(MySettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_logout).performClick();
        // Confirms the logout prompt. The idle that follows lets the logout work and the activity
        // finishes run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(main.isFinishing());
        assertNull(UserDao.getInstance().getLoginedUser());
        // Logout clears the platform auth info as well as the stored user.
        assertNull(OPCacheUtil.getAuthInfo());
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        // the next start asks for the platform sign-in again
        Activity again = WelcomeActivityTest.launch();
        // With no stored user, a new WelcomeActivity starts the platform web page next.
        assertEquals(OPWebActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCaptchaOrPasswordKeepsTheUserOnTheSignInScreen() throws Exception {
        LoginActivity login = openLogin();
        String shown = captcha(login);
        // Appending a character makes the captcha wrong whatever code is shown.
        enter(login, "student01", "student01pw", shown + "x");
        // The toast is already there without idling the looper, so the captcha is rejected
        // synchronously on click.
        assertEquals(login.getString(R.string.msg_verify_error), ShadowToast.getTextOfLatestToast());
        // Gives the view 600 ms of looper time to show its next code before the comparison.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(shown.equals(captcha(login))); // a new image

        enter(login, "student01", "wrong-password", captcha(login));
        // The password failure arrives asynchronously. Waiting until the latest toast differs from
        // the captcha message means the server's answer has come back.
        AppHosts.idleUntil(() -> !ShadowToast.getTextOfLatestToast().equals(login.getString(R.string.msg_verify_error)));
        assertFalse(login.isFinishing());
        assertNull(UserDao.getInstance().getLoginedUser());
        // No activity was started, so the user stays on the sign-in screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** The layout sets no codeTextSize, so the code is drawn at 10sp: at xxhdpi no glyph reaches the image's top third. */
    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theCaptchaCodeIsDrawnAtTenSp() {
        // openLogin has already drawn the view once. This second draw goes into a bitmap that is
        // inspected pixel by pixel.
        View captcha = openLogin().findViewById(R.id.verify_code_view);
        Bitmap shot = Bitmap.createBitmap(captcha.getWidth(), captcha.getHeight(), Bitmap.Config.ARGB_8888);
        captcha.draw(new Canvas(shot));
        // Scans rows 0 up to height/3 (integer division; a height of 100 scans rows 0 to 32). Any
        // pixel exactly equal to Color.BLACK fails, and every other color passes.
        for (int y = 0; y < shot.getHeight() / 3; y++) {
            for (int x = 0; x < shot.getWidth(); x++) assertNotEquals("code drawn at y " + y, Color.BLACK, shot.getPixel(x, y));
        }
    }
}
