/*
 * Starts WelcomeActivity under Robolectric in the states a real start can meet and follows where
 * it sends the user. launch builds the activity and advances the looper 1.5 s so that delayed work
 * runs. grantStorage and launch are package-visible because the other UI tests reuse them.
 * signInOnPlatformPage does the platform step by hand: it builds the OPWebActivity that
 * WelcomeActivity asked a result from, and posts the account through SignIn.postSignInForm. It
 * then feeds the redirect to the WebView client and delivers the page's result back. The tests
 * cover a first start, a stored user, an account the app server does not know, and a forced
 * update.
 */
package com.talnetec.ixvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import cn.ixvaren.android.utils.permission.prompt.PermissionPromptDialog;
import cn.ixvaren.android.utils.version.CheckVersionService;
import cn.ixvaren.android.utils.version.LatestVersionActivity;
import cn.ixvaren.centerplatform.utils.OPCacheUtil;
import cn.ixvaren.centerplatform.web.OPWebActivity;
import cn.ixvaren.centerplatform.web.OPWebFragment;
import cn.ixvaren.config.Config;
import cn.ixvaren.config.version.VersionConfiguration;

import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.im.service.IMService;
import com.talnetec.ixvaren.local.AppLocalCache;
import com.talnetec.ixvaren.local.data.UserDao;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app's start from the launcher activity, with and without a stored user. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    @Rule
    public final AppHosts hosts = new AppHosts();

    private final Application app = RuntimeEnvironment.getApplication();

    static Activity launch() {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Anything WelcomeActivity delays by more than 1500 ms has not yet run when the tests
        // inspect it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return welcome;
    }

    static void grantStorage() {
        // Both storage permissions are granted on the shadow application before any activity
        // checks them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        // Drains the started-service queue, so it is empty afterwards.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) names.add(i.getComponent().getClassName());
        return names;
    }

    /** The open-platform page WelcomeActivity opened: the user signs in there and it hands its result back. */
    static void signInOnPlatformPage(Activity welcome, String account, String password) throws Exception {
        // Consumes the for-result start, so a second call on the same activity sees the next one.
        ShadowActivity.IntentForResult opened = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(OPWebActivity.class.getName(), opened.intent.getComponent().getClassName());
        OPWebActivity web = Robolectric.buildActivity(OPWebActivity.class, opened.intent).setup().get();
        // The fragment id comes from the platform library's R, not the app's.
        WebView view = ((OPWebFragment) web.getSupportFragmentManager().findFragmentById(cn.ixvaren.centerplatform.R.id.sc_web_fragment)).getWebView();
        String page = shadowOf(view).getLastLoadedUrl();
        // Checks the page is the authorize address with the app's client id before posting to it.
        assertTrue(page, page.contains("auth/oauth/authorize?client_id=" + welcome.getString(R.string.op_client_id)));
        // The Location from the form post goes to shouldOverrideUrlLoading as if the WebView had
        // been redirected there, and that is how the page gets the code.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, SignIn.postSignInForm(page, account, password));
        AppHosts.idleUntil(web::isFinishing);
        // The page's result code and intent are delivered to WelcomeActivity through the shadow,
        // as the system would deliver them.
        shadowOf(welcome).receiveResult(opened.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
    }

    @Test
    public void firstStartPromptsSignsInOnThePlatformAndOpensTheMainScreen() throws Exception {
        Activity welcome = launch();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof PermissionPromptDialog);
        assertNull(shadowOf(welcome).getNextStartedActivityForResult()); // nothing goes on while it shows
        // Closing the prompt lets the start continue. The 1.5 s of looper time that follows lets
        // the platform page open.
        prompt.findViewById(R.id.tv_close).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));

        signInOnPlatformPage(welcome, SignIn.SEED_ACCOUNT, SignIn.SEED_PASSWORD);
        // WelcomeActivity finishes only after the post-sign-in checks pass it on to the main
        // screen.
        AppHosts.idleUntil(welcome::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1001, UserDao.getInstance().getLoginedUser().getId());
        assertEquals(1001, hosts.store().session(AppLocalCache.getToken()).userId); // the exchanged token is saved
        assertNotNull(OPCacheUtil.getAuthInfo());
        assertTrue(AppLocalCache.isLogin());
        // The terminal config is non-null only if the sign-in fetched it.
        assertNotNull(AppLocalCache.getTerminalConfig());
        List<String> services = startedServices();
        // The list is printed on failure to show which services did start.
        assertTrue(services.toString(), services.contains(CheckVersionService.class.getName()));
        assertTrue(services.toString(), services.contains(IMService.class.getName()));
    }

    @Test
    public void aStoredUserGoesStraightToTheChecks() throws Exception {
        grantStorage();
        SignIn.seedUser();
        Activity welcome = launch();
        // With storage already granted, no permission prompt appears.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(welcome).getNextStartedActivity()); // no platform page
        assertTrue(welcome.isFinishing());
    }

    /** The stored user reads back on the next start with its class. */
    @Test
    public void aStoredUserKeepsItsClass() throws Exception {
        SignIn.seedUser();
        // Checks that the class value survives the write to UserDao and the read back.
        assertEquals("CS 2026-1", UserDao.getInstance().getLoginedUser().getClazz());
    }

    @Test
    public void aPlatformAccountTheServerDoesNotKnowIsSentBackToThePlatform() throws Exception {
        grantStorage();
        // This account exists only on the platform, so the platform sign-in succeeds but the app
        // server has no matching user.
        hosts.op().addUser("visitor", "visitor-pw");
        Activity welcome = launch();
        signInOnPlatformPage(welcome, "visitor", "visitor-pw");
        // Waits for WelcomeActivity to open the platform page again. peek leaves the intent queued
        // for the assertion below.
        AppHosts.idleUntil(() -> shadowOf(welcome).peekNextStartedActivityForResult() != null);
        assertEquals(OPWebActivity.class.getName(), shadowOf(welcome).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertNull(UserDao.getInstance().getLoginedUser());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void aVersionBelowTheSupportedMinimumStopsTheStartAtTheUpdateScreen() throws Exception {
        JsonObject version = hosts.store().version();
        // The minimum supported version is raised on the backend, and the test expects it to
        // exceed the installed version.
        version.addProperty("android_support_min_version", 100000);
        hosts.store().setVersion(version);
        VersionConfiguration config = Config.getInstance().getVersionConfiguration();
        // CheckVersionService writes its version file here, and the file's existence marks the end
        // of the check.
        File cached = new File(config.getCacheDir(), config.getVersionFileName());
        // The service is run directly so that the version file exists before WelcomeActivity
        // starts.
        Robolectric.buildService(CheckVersionService.class).create();
        AppHosts.idleUntil(() -> cached.exists());

        Activity welcome = launch();
        Intent update = shadowOf(welcome).getNextStartedActivity();
        assertEquals(LatestVersionActivity.class.getName(), update.getComponent().getClassName());
        // No dialog appears, not even the permission prompt that the first-start test sees,
        // although storage is not granted here.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
