/*
 * Runs the backend and open-platform servers, and with withIm a Moquette broker, on the ports that
 * the app's own URL string resources name. The app therefore reaches them unchanged. The order is
 * fixed: resetApp, start, the test, then stop, which runs even when the test fails. The fields
 * hold what start created and go back to null in stop, so stop may be called twice. idleUntil is
 * the wait every test uses: it pumps the main looper until a condition holds.
 */
package com.talnetec.ixvaren.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.ixvaren.centerplatform.stub.OPServerStub;

import cn.ixvaren.config.Config;
import cn.ixvaren.config.version.VersionConfiguration;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talnetec.ixvaren.App;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.im.manager.DeviceStatusManager;
import com.talnetec.ixvaren.im.manager.IMRelatedActivityStatusManager;
import com.talnetec.ixvaren.im.manager.MessageNotificationManager;
import com.talnetec.ixvaren.local.data.SQLiteStorageOpenHelper;
import com.talnetec.ixvaren.stub.BackendStub;
import com.talnetec.ixvaren.stub.PahoPublisher;
import com.talnetec.ixvaren.stub.StubStore;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test rule: the hosts on the addresses res gives them, fresh for each test, and the app's
 * process-wide state cleared before it.
 * <ul>
 * <li>the backend stand-in (BackendStub, port of R.string.server_host) with its seed;</li>
 * <li>the open-platform stand-in (OPServerStub, port of R.string.op_server_host) with the client
 *     R.string.op_client_id/op_client_secret and the seed users' accounts and passwords, each with
 *     the stand-in's start apps;</li>
 * <li>with {@link #withIm()}: a Moquette broker on the port of R.string.im_url; the backend's
 *     pushes go to it.</li>
 * </ul>
 * App state cleared: the app's database (SQLiteStorageOpenHelper outlives a test in Robolectric's
 * class loader), App's current user and token, the default EventBus (subscribers of earlier tests'
 * activities), DeviceStatusManager (its receivers), MessageNotificationManager (the earlier
 * app's NotificationManager), IMRelatedActivityStatusManager (earlier screens' open flags), the
 * cached version description (a file outside the per-test directories). Preferences and MMKV are
 * per test already.
 * Use: {@code @Rule public final AppHosts hosts = new AppHosts();} (tests run in their own network
 * namespace, see the brief: the ports are fixed).
 */
public class AppHosts implements TestRule {

    /**
     * Set only by withIm and read only by start, so it must be set before the rule runs.
     */
    private boolean im;
    private BackendStub backend;
    private OPServerStub op;
    private Server broker;
    private PahoPublisher publisher;

    /** Also starts the MQTT broker and lets the backend publish to it. */
    public AppHosts withIm() {
        im = true;
        return this;
    }

    public BackendStub backend() {
        return backend;
    }

    public StubStore store() {
        // Throws a NullPointerException before start or after stop, when backend is null.
        return backend.getStore();
    }

    public OPServerStub op() {
        return op;
    }

    public Server broker() {
        return broker;
    }

    @Override
    public Statement apply(Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                resetApp();
                try {
                    start();
                    base.evaluate();
                } finally {
                    // In finally, so the fixed ports are free for the next test even when this one
                    // fails.
                    stop();
                }
            }
        };
    }

    /** Starts the hosts (the rule does it before each test). */
    public void start() throws Exception {
        // The seed is read once and used twice: the backend loads its store from it, and its users
        // array gives the sign-in server its accounts.
        String seed = new String(Files.readAllBytes(Paths.get(BackendStub.DEFAULT_SEED)), StandardCharsets.UTF_8);
        backend = new BackendStub(port(R.string.server_host), StubStore.load(new java.io.StringReader(seed)));
        op = new OPServerStub(port(R.string.op_server_host))
                .addClient(string(R.string.op_client_id), string(R.string.op_client_secret));
        for (JsonElement u : JsonParser.parseString(seed).getAsJsonObject().getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            // Each seed user gets the same account and password on the sign-in server, plus that
            // account's start apps.
            op.addUser(user.get("account").getAsString(), user.get("password").getAsString())
                    .addStartApps(user.get("account").getAsString());
        }
        if (im) {
            Properties p = new Properties();
            p.setProperty("host", "127.0.0.1");
            p.setProperty("port", String.valueOf(port(R.string.im_url)));
            // Only plain MQTT on the im_url port: no websocket listener, no persistence, so every
            // broker starts empty, and clients need no credentials.
            p.setProperty("websocket_port", "disabled");
            p.setProperty("persistence_enabled", "false");
            p.setProperty("allow_anonymous", "true");
            broker = new Server();
            broker.startServer(new MemoryConfig(p));
            // The publisher connects only after the broker is up; from here on the backend sends
            // its pushes through it.
            publisher = PahoPublisher.connect(string(R.string.im_url), "backend-stub");
            backend.setPublisher(publisher);
        }
    }

    /** Stops what was started (the rule does it after each test). */
    public void stop() {
        // Stops things in the reverse order of start: publisher, broker, then the two HTTP
        // servers. A failing disconnect or close is ignored so that the rest still stop.
        if (publisher != null) {
            try {
                // No quiesce time, and at most 1 s spent waiting for the disconnect.
                publisher.getClient().disconnectForcibly(0, 1000);
                publisher.getClient().close();
            } catch (Exception ignored) {
            }
            // Nulled, like the others, so a second stop (after a test's own hosts.stop()) does
            // nothing.
            publisher = null;
        }
        if (broker != null) {
            broker.stopServer();
            broker = null;
        }
        if (op != null) {
            op.stop();
            op = null;
        }
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /** Clears what the app keeps beyond one Robolectric test. */
    public static void resetApp() {
        // The static helper outlives a test and is null until some test has opened the database.
        SQLiteStorageOpenHelper helper = SQLiteStorageOpenHelper.openHelper;
        if (helper != null) {
            // The path is read before close, and getWritableDatabase opens the database if needed;
            // the file is deleted only after close.
            File db = new File(helper.getWritableDatabase().getPath());
            helper.close();
            android.database.sqlite.SQLiteDatabase.deleteDatabase(db);
        }
        // Static fields are nulled by name through reflection; a renamed field makes this throw.
        ReflectionHelpers.setStaticField(App.class, "mCurrentUser", null);
        ReflectionHelpers.setStaticField(App.class, "mToken", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(DeviceStatusManager.class, "instance", null);
        ReflectionHelpers.setStaticField(MessageNotificationManager.class, "instance", null);
        ReflectionHelpers.setStaticField(IMRelatedActivityStatusManager.class, "instance", null);
        VersionConfiguration version = Config.getInstance().getVersionConfiguration();
        // Runs every time; a missing file is fine because delete then just returns false.
        new File(version.getCacheDir(), version.getVersionFileName()).delete();
    }

    /**
     * Runs the main looper until the condition holds (background work posts its results there); 10 s at most.
     * A condition that throws while the screen is still being filled (e.g. no adapter yet) counts as not yet;
     * its last exception is thrown if time runs out.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 10 s away; with 20 ms pauses that is at most about 500 rounds.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so results that background threads posted are
            // seen.
            shadowOf(Looper.getMainLooper()).idle();
            RuntimeException failed = null;
            try {
                if (condition.call()) return;
            } catch (RuntimeException e) {
                failed = e;
            }
            // The deadline is checked after the condition, so a condition that holds on the last
            // round still passes; the last failure is rethrown instead of a plain timeout.
            if (System.currentTimeMillis() > end) {
                if (failed != null) throw failed;
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * The port part of a URL string resource: a URL with port 8080 gives 8080, and one without a
     * port gives -1 from URI.getPort.
     */
    private static int port(int urlId) {
        return URI.create(string(urlId)).getPort();
    }
}
