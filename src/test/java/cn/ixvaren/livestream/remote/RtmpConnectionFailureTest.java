/*
 * Exercises RtmpHandler failure paths against a free local port, an unparseable URL, a
 * NginxRtmpServer and a scripted FakeRtmpServer. Each test builds handlers through handler(),
 * whose listener turns every callback into a string on the shared events queue. The test then
 * polls that queue in order to check the exact status sequence. Afterwards it polls for threads
 * named "rtmp-..." or for stack frames in RtmpConnector's nested classes, to check that no
 * connection work outlives the failure.
 */
package cn.ixvaren.livestream.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.ixvaren.livestream.NginxRtmpServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 5: connecting where no server listens, or to a server that drops the connection, ends in a
 * stopped status with the server's failure code, and leaves no connection thread running; a
 * publish name the server keeps refusing is retried up to the configured tries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtmpConnectionFailureTest {

    /**
     * Shared by every handler built in one test, so in the refusal test the second handler's
     * events follow the first handler's in one stream. JUnit creates a new instance, and so a new
     * queue, for each test.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * A 100 ms reconnect delay keeps the waits between tries short, so each test's retries fit
     * within its 10 s polls.
     */
    private RtmpHandler handler(String url, int maxConnectTimes) {
        RtmpConfig config = new RtmpConfig().setRtmpUrl(url).setPublishName("lesson");
        config.setMaxConnectTimes(maxConnectTimes);
        config.setReconnectDelay(100);
        RtmpHandler handler = new RtmpHandler().setConfig(config);
        handler.setListener(new RtmpListener() {
            @Override
            public void onStarting(RtmpStatus status, int tries) {
                events.add(status + "#" + tries);
            }

            @Override
            public void onStarted() {
                events.add("started");
            }

            @Override
            public void onStopped(RtmpStatus status, String code, String description) {
                events.add(status + " " + code);
            }
        });
        return handler;
    }

    /**
     * Polls up to 50 times, 100 ms apart (5 s in all), until no live thread named "rtmp-..."
     * remains. It returns the names still alive at the last check, an empty list on success.
     */
    private static List<String> rtmpThreads() throws InterruptedException {
        List<String> names = new ArrayList<>();
        for (int wait = 0; wait < 50; wait++) {
            // Cleared each round so that only the latest snapshot is returned.
            names.clear();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t.isAlive() && t.getName().startsWith("rtmp-")) names.add(t.getName());
            }
            if (names.isEmpty()) break;
            Thread.sleep(100);
        }
        return names;
    }

    @Test
    public void noServerListeningFailsAfterTheConfiguredTries() throws Exception {
        int port;
        // Binding port 0 takes a free ephemeral port; closing the socket right away leaves nothing
        // listening there.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = free.getLocalPort();
        }
        RtmpHandler handler = handler("rtmp://127.0.0.1:" + port + "/live", 2);
        handler.connect();
        // With two tries the sequence is: first attempt, a wait between tries, second attempt,
        // then a failure with the connect-failed code.
        assertEquals("Connecting#1", events.poll(10, TimeUnit.SECONDS));
        assertEquals("Connecting_Waiting#0", events.poll(10, TimeUnit.SECONDS));
        assertEquals("Connecting#2", events.poll(10, TimeUnit.SECONDS));
        assertEquals("Disconnected_Failed NetConnection.Connect.Failed", events.poll(10, TimeUnit.SECONDS));
        assertEquals(RtmpStatus.Disconnected_Failed, handler.getStatus());
        // rtmpThreads is called twice, once for the message and once for the check, so each call
        // may wait its full 5 s.
        assertTrue(rtmpThreads().toString(), rtmpThreads().isEmpty());
    }

    @Test
    public void failureBeforeTheConnectThreadWaitsStillEndsThatThread() throws Exception {
        RtmpHandler handler = handler("no-url", 1); // reported as Connect.Failed on the connect thread itself
        handler.connect();
        assertEquals("Connecting#1", events.poll(10, TimeUnit.SECONDS));
        assertEquals("Disconnected_Failed NetConnection.Connect.Failed", events.poll(10, TimeUnit.SECONDS));
        // Starts true so the loop checks at least once. The loop ends as soon as no thread's stack
        // holds a frame of a class nested in RtmpConnector, or after 50 rounds of 100 ms.
        boolean parked = true;
        for (int wait = 0; wait < 50 && parked; wait++) {
            Thread.sleep(100);
            parked = Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
                    .anyMatch(e -> e.getClassName().startsWith(RtmpConnector.class.getName() + "$")));
        }
        assertFalse("the connect thread stays parked", parked);
    }

    @Test
    public void refusedPublishNameIsRetriedBeforeTheConnectionEnds() throws Exception {
        // try-with-resources closes the server even when an assertion fails.
        try (NginxRtmpServer nginx = new NginxRtmpServer()) {
            RtmpHandler holder = handler(nginx.url("live"), 1); // publishes "lesson" first
            holder.connect();
            assertEquals("Connecting#1", events.poll(10, TimeUnit.SECONDS));
            assertEquals("Publishing#0", events.poll(10, TimeUnit.SECONDS));
            assertEquals("started", events.poll(10, TimeUnit.SECONDS));
            // A second handler publishes the same name: it connects, is refused, waits, tries
            // publishing once more, and then ends as interrupted with the closed code.
            handler(nginx.url("live"), 1).connect();
            assertEquals("Connecting#1", events.poll(10, TimeUnit.SECONDS));
            assertEquals("Publishing#0", events.poll(10, TimeUnit.SECONDS));
            assertEquals("Publishing_Waiting#0", events.poll(10, TimeUnit.SECONDS));
            assertEquals("Publishing#1", events.poll(10, TimeUnit.SECONDS));
            assertEquals("Disconnected_Interrupted NetConnection.Connect.Closed", events.poll(10, TimeUnit.SECONDS));
            // The first handler is disconnected inside the try block, so it closes before the
            // server does.
            holder.disconnect();
        }
    }

    @Test
    public void serverClosingDuringTheHandshakeFails() throws Exception {
        // This server closes the socket once the handshake ends, so the connect never completes
        // and the result is Disconnected_Failed.
        try (FakeRtmpServer server = new FakeRtmpServer(FakeRtmpServer.Mode.CLOSE_AFTER_HANDSHAKE)) {
            RtmpHandler handler = handler(server.url("live"), 1);
            handler.connect();
            assertEquals("Connecting#1", events.poll(10, TimeUnit.SECONDS));
            assertEquals("Disconnected_Failed NetConnection.Connect.Failed", events.poll(10, TimeUnit.SECONDS));
            // The server side must also have seen the socket close.
            assertTrue(server.disconnected.await(10, TimeUnit.SECONDS));
            assertTrue(rtmpThreads().toString(), rtmpThreads().isEmpty());
        }
    }

    @Test
    public void serverClosingAnOpenConnectionInterruptsIt() throws Exception {
        // Here the server drops the socket after connecting. That is reported as
        // Disconnected_Interrupted with the closed code, not as a connect failure.
        try (FakeRtmpServer server = new FakeRtmpServer(FakeRtmpServer.Mode.CLOSE_AFTER_CONNECT)) {
            RtmpHandler handler = handler(server.url("live"), 1);
            handler.connect();
            assertEquals("Connecting#1", events.poll(10, TimeUnit.SECONDS));
            assertEquals("Disconnected_Interrupted NetConnection.Connect.Closed", events.poll(10, TimeUnit.SECONDS));
            assertEquals(RtmpStatus.Disconnected_Interrupted, handler.getStatus());
            assertTrue(rtmpThreads().toString(), rtmpThreads().isEmpty());
        }
    }
}
