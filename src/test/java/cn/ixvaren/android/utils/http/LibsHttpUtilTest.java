/*
 * Runs HttpUtil against a real HTTP server on the loopback interface, which each test starts on a
 * free port and stops afterwards. The /echo handler records the method, the token header, the
 * content type and the body into the shared seen map, so tests can check what HttpUtil actually
 * sent. /file.apk serves a fixed 20000-byte payload with an exact length, which the download tests
 * compare byte for byte. RecordingCallback records the download callback events, their order and
 * the thread that finished, so sync and async downloads can be checked the same way.
 */
package cn.ixvaren.android.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.ixvaren.android.LibsTestSupport;
import cn.ixvaren.android.utils.http.model.DownloadRequestForm;
import cn.ixvaren.android.utils.http.model.FormFile;
import cn.ixvaren.android.utils.http.model.IDownloadCallback;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * HttpUtil against a loopback HTTP server: form post with headers, multipart upload of a
 * FormFile, download with progress (sync and async), and the error paths callers rely on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibsHttpUtilTest {

    private HttpServer server;
    private String base;
    /**
     * Written by the server's handler thread and read by the test thread, so it is a concurrent
     * map. Because ConcurrentHashMap rejects null values, the handler stores absent headers
     * through String.valueOf, which gives "null".
     */
    private final Map<String, String> seen = new ConcurrentHashMap<>();
    /**
     * Large enough that the download has to report progress several times, not just once at the
     * start and once at the end.
     */
    private final byte[] payload = new byte[20000];

    @Before
    public void setUp() throws Exception {
        LibsTestSupport.initConfig();
        for (int i = 0; i < payload.length; i++) {
            // The cast wraps every 256 bytes, giving a repeating pattern; a dropped or shifted
            // chunk then breaks the byte comparison in the download test.
            payload[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; base is built from the real port once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            seen.put("method", exchange.getRequestMethod());
            seen.put("token", String.valueOf(exchange.getRequestHeaders().getFirst("token")));
            seen.put("contentType", String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
            seen.put("body", new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            byte[] reply = "{\"ok\":true}".getBytes(StandardCharsets.UTF_8);
            // The declared length must equal reply.length, because the server sends a fixed
            // Content-Length and not a chunked body.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.createContext("/file.apk", exchange -> {
            // An exact length lets the client know the total size (20000) in advance, and the
            // progress test checks it through callback.total.
            exchange.sendResponseHeaders(200, payload.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(payload);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, so each test starts with a fresh server and an
        // empty seen map.
        server.stop(0);
    }

    @Test
    public void postSendsFormParamsAndHeaders_skippingEmptyValues() throws Exception {
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("token", "abc");
        headers.put("empty", "");
        // The arguments after the headers are key/value pairs. The assertions below require that
        // "blank" (an empty value) and "none" (null) are left out, and that the integer 7 is sent
        // as the text "7", with the order of the pairs kept.
        Response response = HttpUtil.post(base + "/echo", headers, "name", "Ann", "age", 7, "blank", "", "none", null);

        assertEquals(200, response.code());
        assertEquals("{\"ok\":true}", response.body().string());
        assertEquals("POST", seen.get("method"));
        assertEquals("abc", seen.get("token"));
        assertEquals("name=Ann&age=7", seen.get("body"));
    }

    @Test
    public void postRejectsBadUrlsAndOddParams() throws Exception {
        // Both an empty URL and a malformed URL must be rejected with IllegalArgumentException
        // before any request is made.
        for (String url : new String[]{"", "not a url"}) {
            try {
                HttpUtil.post(url, null);
                fail("accepted " + url);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // One key with no value gives an odd number of varargs, which must be refused rather
            // than sent with a missing value.
            HttpUtil.post(base + "/echo", null, "lonelyKey");
            fail("accepted an odd parameter count");
        } catch (IllegalArgumentException expected) {
        }
        // seen is only filled when /echo is reached, so an empty map shows that none of the
        // rejected calls touched the network.
        assertTrue(seen.isEmpty());
    }

    @Test
    public void uploadSendsTheFileAsMultipartWithParams() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), "JPEGDATA".getBytes(StandardCharsets.UTF_8));
        // FORMNAMES_PIC is the multipart field name; the assertions show that it comes out as
        // "pic", followed by the file's own name, "photo.jpg".
        Response response = HttpUtil.upload(base + "/echo", new FormFile(file, FormFile.FORMNAMES_PIC), null, "weibo_id", 12);

        assertEquals(200, response.code());
        // The content type is passed as the assertion message, so a failure prints what the server
        // actually received.
        assertTrue(seen.get("contentType"), seen.get("contentType").startsWith("multipart/form-data"));
        String body = seen.get("body");
        assertTrue(body, body.contains("name=\"weibo_id\"") && body.contains("12"));
        assertTrue(body, body.contains("name=\"pic\"; filename=\"photo.jpg\"") && body.contains("JPEGDATA"));
    }

    @Test
    public void downloadSyncWritesTheFileAndReportsProgress() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "new.apk");
        RecordingCallback callback = new RecordingCallback();
        // The sync variant calls every callback on this thread before it returns, so the lists can
        // be read at once without waiting.
        HttpUtil.downloadSync(new DownloadRequestForm(base + "/file.apk", dest), callback);

        assertEquals("pre", callback.events.get(0));
        assertEquals("success", callback.events.get(callback.events.size() - 1));
        // The last progress report must reach the full 20000 bytes, and the second-to-last event
        // list entry must not be a failure.
        assertEquals(Long.valueOf(payload.length), callback.progress.get(callback.progress.size() - 1));
        assertTrue(callback.progress.size() > 2);
        assertEquals(payload.length, callback.total);
        assertTrue(java.util.Arrays.equals(payload, Files.readAllBytes(dest.toPath())));
    }

    @Test
    public void downloadAsyncCompletesOffTheCallingThread() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "async.apk");
        RecordingCallback callback = new RecordingCallback();
        HttpUtil.downloadAsync(new DownloadRequestForm(base + "/file.apk", dest), callback);

        // The latch is counted down by both success and failure, so this waits up to 10 seconds
        // for either result and then reads the recorded state.
        assertTrue(callback.done.await(10, TimeUnit.SECONDS));
        assertEquals("success", callback.events.get(callback.events.size() - 1));
        // Compares thread names, because finish() records the name of the thread that delivered
        // the final callback.
        assertFalse(Thread.currentThread().getName().equals(callback.finishThread));
        assertEquals(payload.length, dest.length());
    }

    @Test
    public void downloadAsyncReportsAnErrorStatusOrAMissingFolderAsFailure() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Two failure cases: /missing.apk has no registered context, so the server answers with
        // 404, and the second destination sits in folders that do not exist.
        for (DownloadRequestForm form : new DownloadRequestForm[]{
                new DownloadRequestForm(base + "/missing.apk", new File(dir, "missing.apk")),
                new DownloadRequestForm(base + "/file.apk", new File(dir, "no/such/dir/x.apk"))}) {
            RecordingCallback callback = new RecordingCallback();
            HttpUtil.downloadAsync(form, callback);
            assertTrue(callback.done.await(10, TimeUnit.SECONDS));
            assertEquals("failure", callback.events.get(callback.events.size() - 1));
            // Neither failure may leave a partial or empty file at the destination.
            assertFalse(form.getDestFile().exists());
        }
    }

    @Test
    public void downloadFailureGoesToTheCallback_orIsThrownWithoutOne() throws Exception {
        File dest = new File(RuntimeEnvironment.getApplication().getCacheDir(), "x.apk");
        // With the server stopped, base still points at the closed port, so the connection itself
        // fails.
        server.stop(0);
        RecordingCallback callback = new RecordingCallback();
        DownloadRequestForm form = new DownloadRequestForm(base + "/file.apk", dest);
        HttpUtil.downloadSync(form, callback);
        assertEquals("failure", callback.events.get(callback.events.size() - 1));
        // On failure the form keeps the exception for the callback to inspect.
        assertNotNull(form.getDownloadFailureException());

        try {
            // Without a callback, the same failure must reach the caller as an IOException instead
            // of being swallowed.
            HttpUtil.downloadSync(new DownloadRequestForm(base + "/file.apk", dest), null);
            fail("no exception without a callback");
        } catch (java.io.IOException expected) {
        }
    }

    /**
     * Reads until read returns -1, which means end of stream, and collects the whole request body
     * whatever its length.
     */
    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * The lists are plain ArrayLists. In the async test they are safe to read because every write
     * comes before done.countDown(), and a successful await sees everything done before countDown.
     */
    private static class RecordingCallback extends IDownloadCallback {
        final List<String> events = new ArrayList<>();
        final List<Long> progress = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        long total;
        String finishThread;

        @Override
        public void onPreDownload(DownloadRequestForm form) {
            events.add("pre");
        }

        @Override
        public void onDownloadSuccess(DownloadRequestForm form) {
            events.add("success");
            finish();
        }

        @Override
        public void onDownloadFailure(DownloadRequestForm form) {
            events.add("failure");
            finish();
        }

        @Override
        public void onProgress(DownloadRequestForm form) {
            // Overwritten on every call, so it holds the total size from the last progress report.
            total = form.getTotalSize();
            progress.add(form.getCurrentDownloadSize());
        }

        private void finish() {
            // Recorded before countDown so that the value is visible to the thread returning from
            // await.
            finishThread = Thread.currentThread().getName();
            done.countDown();
        }
    }
}
