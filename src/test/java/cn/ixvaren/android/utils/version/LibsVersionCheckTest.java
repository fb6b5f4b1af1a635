/*
 * Tests the version check end to end against a loopback HTTP server. setUp starts the server on a
 * free port, serving /version from the mutable versionJson field and /app.apk from a fixed byte
 * array. It then registers a VersionConfiguration whose callback fetches and parses /version and
 * counts forced closes instead of exiting. Each test sets what the server returns with serve or
 * open, triggers LatestVersionHelper, CheckVersionService or LatestVersionActivity, and drives
 * Robolectric's main looper until a toast, started activity or new dialog appears. It then asserts
 * on the intents, dialogs, downloaded file and the forcedCloses counter.
 */
package cn.ixvaren.android.utils.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import cn.ixvaren.R;
import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.utils.FileUtil;
import cn.ixvaren.android.utils.gson.GsonParseUtil;
import cn.ixvaren.android.utils.http.HttpUtil;
import cn.ixvaren.android.utils.version.util.LatestVersionHelper;
import cn.ixvaren.config.version.VersionConfiguration;

import com.google.gson.annotations.SerializedName;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The version check: LatestVersionHelper and CheckVersionService fetch the description through
 * the VersionConfiguration callback (here from a loopback server), compare it with the installed
 * version code (1) and open LatestVersionActivity, which offers the update, downloads the APK with
 * progress, and closes the app through the callback when the update is forced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LibsVersionCheckTest {

    /** The description as the server sends it. */
    public static class Version implements IVersionDescription {
        /**
         * The JSON that serve writes uses exactly these keys, so the parsed description carries
         * the served numbers and URLs.
         */
        @SerializedName("android_version_code")
        int latestVersion;
        @SerializedName("android_support_min_version")
        int supportMinVersion;
        @SerializedName("android_update_message")
        String updateMessage;
        @SerializedName("download_url")
        String downloadUrl;
        @SerializedName("browser_download_url")
        String browserDownloadUrl;

        public int getLatestVersion() { return latestVersion; }
        public int getSupportMinVersion() { return supportMinVersion; }
        public String getDownloadUrl() { return downloadUrl; }
        public String getBrowserDownloadUrl() { return browserDownloadUrl; }
        public String getUpdateMessage() { return updateMessage; }
        /**
         * Derived from the version code, so a served code of 2 gives the name "v2".
         */
        public String getVersionName() { return "v" + latestVersion; }
    }

    private HttpServer server;
    private String base;
    /**
     * Written on the test thread by serve and read on the server's handler thread, hence volatile.
     */
    private volatile String versionJson;
    /**
     * Its length is the only thing checked after a download: the saved file must reach exactly
     * 50000 bytes.
     */
    private final byte[] apk = new byte[50000];
    /**
     * JUnit builds a new test instance per test, so each test starts at 0 and expects 0 or 1.
     */
    private final AtomicInteger forcedCloses = new AtomicInteger();
    private Context app;
    private VersionConfiguration configuration;

    @Before
    public void setUp() throws Exception {
        LibsTestSupport.initConfig();
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the default queue
        // length. The real port is read back once the server starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version", exchange -> {
            // serve must run before any request, since a null versionJson throws here before
            // headers are sent.
            byte[] body = versionJson.getBytes(StandardCharsets.UTF_8);
            // Sending the exact body length makes a fixed-length response that ends when the
            // stream is closed.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        configuration = new VersionConfiguration.Builder(R.drawable.mike_1, "Ixvaren", new VersionConfiguration.LatestVersionServiceCallback() {
            @Override
            public IVersionDescription getLatestVersion() {
                // The Response is closed by try-with-resources. Any failure, network or parse,
                // makes the callback return null rather than throw into the library.
                try (Response response = HttpUtil.get(base + "/version", null)) {
                    return GsonParseUtil.parse(response.body().string(), Version.class);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public Class<? extends IVersionDescription> getVersionDescriptionImpClass() {
                return Version.class;
            }

            @Override
            public void onForcibleCloseApp() {
                // Counts closes instead of ending the process, so the forced-update tests can
                // assert that exactly one close was requested.
                forcedCloses.incrementAndGet();
            }
        }).setCacheDir(app.getCacheDir()).setApkFileName("ixvaren").build();
        // Registered again in every setUp, so library code always sees a callback pointing at this
        // test's server port.
        cn.ixvaren.config.Config.getInstance().initVersionConfiguration(configuration);
        // The download tests write the APK to external storage, so both storage permissions are
        // granted first.
        shadowOf((Application) app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void serve(int latest, int supportMin) {
        versionJson = "{\"android_version_code\":" + latest + ",\"android_support_min_version\":" + supportMin
                + ",\"android_update_message\":\"Faster and safer\",\"download_url\":\"" + base + "/app.apk\""
                + ",\"browser_download_url\":\"" + base + "/download\"}";
    }

    /**
     * Each call removes the intent it returns, so two checks in a row see only their own started
     * activity, or null.
     */
    private Intent nextStarted() {
        return shadowOf((Application) app).getNextStartedActivity();
    }

    /**
     * Toasts are reset first so a toast from an earlier check cannot end the wait.
     * peekNextStartedActivity does not consume the intent, leaving it for nextStarted. The wait
     * also ends after 5 seconds if neither appears.
     */
    private void checkAndWait(boolean silently) {
        ShadowToast.reset();
        LatestVersionHelper.checkNewVersion(app, silently);
        long deadline = System.currentTimeMillis() + 5000;
        // the task clears its guard in onPostExecute, so a second check only starts afterwards
        LibsTestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                || shadowOf((Application) app).peekNextStartedActivity() != null
                || System.currentTimeMillis() > deadline);
    }

    @Test
    public void checkOpensTheUpgradeScreenOnlyForAHigherVersion() {
        // Served code 2 is above the installed code, so the check must open the upgrade screen
        // with the parsed description as an extra.
        serve(2, 1);
        checkAndWait(false);
        Intent intent = nextStarted();
        assertEquals(LatestVersionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, ((IVersionDescription) intent.getSerializableExtra("version_description")).getLatestVersion());

        // With an equal code no screen opens, and a non-silent check reports through a toast.
        serve(1, 1);
        checkAndWait(false);
        assertNull(nextStarted());
        assertEquals("You already have the latest version", ShadowToast.getTextOfLatestToast());

        // A silent check with nothing new neither toasts nor starts an activity, so this wait only
        // ends at the 5-second deadline.
        serve(1, 1);
        checkAndWait(true);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceCachesTheDescription_andAnOutdatedMinimumForcesTheUpgradeScreen() throws Exception {
        File cache = new File(app.getCacheDir(), "version.txt");
        // Nothing is cached yet, so the first transaction returns false and only starts
        // CheckVersionService.
        assertFalse(LatestVersionHelper.startCheckVersionTransaction(app));
        assertEquals(CheckVersionService.class.getName(), shadowOf((Application) app).getNextStartedService().getComponent().getClassName());

        serve(3, 2);
        // Robolectric records started services without running them, so the service is built and
        // its start command run directly, with flags 0 and start id 1.
        Robolectric.buildService(CheckVersionService.class).create().startCommand(0, 1);
        // The service writes the cache asynchronously, so the looper is pumped until version.txt
        // exists.
        LibsTestSupport.idleUntil(cache::exists);
        assertTrue(FileUtil.readFileContentAsString(cache.getPath()).contains("\"android_support_min_version\":2"));

        // Now the cached minimum of 2 is above the installed code, so the transaction returns
        // true, opens the upgrade screen and still starts the service again.
        assertTrue(LatestVersionHelper.startCheckVersionTransaction(app));
        assertEquals(LatestVersionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(CheckVersionService.class.getName(), shadowOf((Application) app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Builds the description by hand instead of fetching it, but also calls serve so /version
     * would agree. setup() drives the activity through create, start and resume, and the idle lets
     * the offer dialog show.
     */
    private LatestVersionActivity open(int latest, int supportMin) {
        serve(latest, supportMin);
        Version v = new Version();
        v.latestVersion = latest;
        v.supportMinVersion = supportMin;
        v.updateMessage = "Faster and safer";
        v.downloadUrl = base + "/app.apk";
        v.browserDownloadUrl = base + "/download";
        Intent intent = new Intent(app, LatestVersionActivity.class).putExtra("version_description", v);
        LatestVersionActivity activity = Robolectric.buildActivity(LatestVersionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void optionalUpdateOffersDownloadLaterOrBrowser() {
        // A minimum of 1 does not exceed the installed code, so this is the optional offer with
        // positive, neutral and negative buttons.
        LatestVersionActivity activity = open(2, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Faster and safer", shadowOf(dialog).getMessage().toString());
        assertEquals("Download in background", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing is registered at /download; only the URL string in the view intent is checked.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(base + "/download", browser.getDataString());
        assertTrue(activity.isFinishing());   // closing the dialog closes the screen
        assertEquals(0, forcedCloses.get());

        // A second activity is opened, so getLatestAlertDialog now returns its dialog, not the one
        // from the first half.
        LatestVersionActivity later = open(2, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(later.isFinishing());
        assertEquals(0, forcedCloses.get());
    }

    @Test
    public void forcedUpdateDownloadsWithProgressAndOffersInstall_refusingClosesTheApp() {
        // A minimum of 2 exceeds the installed code, so the offer is forced and its negative
        // button exits instead of postponing.
        LatestVersionActivity activity = open(3, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit app", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();     // update now
        File apkFile = new File(cn.ixvaren.android.utils.StorageUtil.getAppRootCacheDir(
                cn.ixvaren.android.utils.StorageUtil.StorageType.External), "ixvaren.apk");
        // the download runs on its own thread: wait for the whole apk, not just the progress dialog
        LibsTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog && apkFile.length() == apk.length);
        assertEquals(apk.length, apkFile.length());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification has been posted by the time the download finishes.
        assertEquals(1, shadowOf(nm).size());
        ProgressDialog progress = null;
        // Keeps the last ProgressDialog among all dialogs shown in the test, which is the
        // download's.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                progress = (ProgressDialog) d;
            }
        }
        assertTrue(progress.getProgress() > 0);
        // The progress dialog advanced past 0 and was dismissed before the install prompt replaced
        // it.
        assertFalse(progress.isShowing());

        AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The new version is downloaded. Install it now?", shadowOf(install).getMessage().toString());
        // In forced mode declining the install asks the callback to close the app once and
        // finishes the screen.
        install.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // exit app
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, forcedCloses.get());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void forcedUpdateThatCannotDownloadClosesTheApp() {
        open(3, 2);
        // Stopping the server before the click makes the APK download fail.
        server.stop(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends when any dialog other than the offer becomes the latest, which here is the
        // failure message.
        LibsTestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The new version could not be downloaded", shadowOf(failed).getMessage().toString());
        // Acknowledging the failure of a forced update also asks the callback to close the app.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, forcedCloses.get());
    }

    @Test
    public void forcedUpdateRefusedClosesTheApp() {
        LatestVersionActivity activity = open(3, 2);
        // Declining the forced offer outright closes the app without any download.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, forcedCloses.get());
        assertTrue(activity.isFinishing());
    }
}
