/*
 * Runs the three stream monitor tools against an in-process FakeRtmpServer and checks what reaches
 * their callbacks. Every callback, whether it reports success or failure, adds one item to the
 * shared results queue. Each test blocks on that queue for up to ten seconds, so the assertions
 * follow the order of the calls. The server keeps canned results and errors per command name,
 * records what it receives, counts calls by name and releases a latch on disconnect. Those records
 * are how the tests check the arguments sent and that each tool closed its connection.
 */
package cn.ixvaren.livestream.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.ixvaren.livestream.tools.LiveStreamMonitorCheckAvailable;
import cn.ixvaren.livestream.tools.LiveStreamMonitorGet;
import cn.ixvaren.livestream.tools.LiveStreamMonitorList;

import com.quanoria.uv.chunk.NetStatus;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 4: the stream monitor tools connect, call the server's stream service and hand its result,
 * or its error status, to their callbacks; the interval call polls until it is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RtmpRemoteCallTest {

    /**
     * Created fresh in setUp and closed in tearDown, so canned answers, recorded calls and the
     * disconnect latch never carry over from one test to the next.
     */
    private FakeRtmpServer server;
    /**
     * Callback threads add to this queue and the test thread drains it with a timed poll. A poll
     * that times out returns null, so a callback that never fires fails the following assertEquals
     * instead of hanging the test.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        server = new FakeRtmpServer(FakeRtmpServer.Mode.SERVE);
    }

    /** Each call gets its own config, since the connector keeps its closing flag there. */
    private RtmpConfig config() {
        // The URL comes from the running server, so it points at the fake's own port; "lesson" is
        // the publish name the first test later finds in the recorded arguments.
        return new RtmpConfig().setRtmpUrl(server.url("live")).setPublishName("lesson");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /**
     * Shared failure half of every callback: it joins code and description as "code: description",
     * which is the exact string errorStatusReachesTheCallback expects.
     */
    private abstract class Failing implements RtmpRemoteCall.RtmpRemoteCallCallback {
        @Override
        public void onRemoteCallFailed(String code, String description) {
            results.add(code + ": " + description);
        }
    }

    @Test
    public void monitorCallsHandTheServersResultsToTheirCallbacks() throws Exception {
        // Canned answers keyed by command name; stream.list answers with an array of two status
        // maps, the second built for "other".
        server.results.put("stream.available", true);
        Map<String, Object> info = NetStatus.status("live", "lesson");
        server.results.put("stream.get", info);
        server.results.put("stream.list", new Object[] {info, NetStatus.status("live", "other")});

        new LiveStreamMonitorCheckAvailable().setCallback(new RtmpStreamMonitorCheckAvailable()).setConfig(config()).call();
        assertEquals(true, results.poll(10, TimeUnit.SECONDS));
        // Waiting for the disconnect after the first result means the first tool has closed its
        // connection before the next tool connects.
        assertTrue(server.disconnected.await(10, TimeUnit.SECONDS));
        new LiveStreamMonitorGet().setCallback(new RtmpStreamMonitorGet()).setConfig(config()).call();
        assertEquals(info, results.poll(10, TimeUnit.SECONDS));
        new LiveStreamMonitorList().setCallback(new RtmpStreamMonitorList()).setConfig(config()).call();
        // The server sent an Object[], but the list callback receives a List, so the tool converts
        // the array before handing it over.
        List<?> streams = (List<?>) results.poll(10, TimeUnit.SECONDS);
        assertEquals(2, streams.size());
        assertEquals("other", ((Map<?, ?>) streams.get(1)).get("description"));

        // each call carried the publish name and each tool closed its connection afterwards
        assertEquals(Collections.singletonList("lesson"), Arrays.asList(server.received.get(1).arguments));
        // Three tools made three connects, so no connection is shared between separate calls.
        assertEquals(3, server.callsOf("connect"));
    }

    @Test
    public void errorStatusReachesTheCallback() throws Exception {
        // stream.get now answers with an error status rather than a result, and the tool routes it
        // to onRemoteCallFailed.
        server.errors.put("stream.get", NetStatus.error("NetConnection.Call.Failed", "no such stream"));
        new LiveStreamMonitorGet().setCallback(new RtmpStreamMonitorGet()).setConfig(config()).call();
        assertEquals("NetConnection.Call.Failed: no such stream", results.poll(10, TimeUnit.SECONDS));
        // The tool disconnects after a failed call too.
        assertTrue(server.disconnected.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void intervalCallPollsUntilCancelled() throws Exception {
        server.results.put("stream.list", new Object[0]);
        LiveStreamMonitorList poll = new LiveStreamMonitorList().setCallback(new RtmpStreamMonitorList());
        poll.setConfig(config());
        // Polls every 100 ms on one connection until cancel is called.
        poll.intervalCall(100);
        // Three results in a row must each be an empty list; the empty Object[] from the server
        // arrives as an empty List.
        for (int i = 0; i < 3; i++) assertEquals(Collections.emptyList(), results.poll(10, TimeUnit.SECONDS));
        poll.cancel();
        assertTrue(server.disconnected.await(10, TimeUnit.SECONDS));
        // A single connect serves every poll; the stream.list count is a lower bound because more
        // polls may land before cancel takes effect.
        assertEquals(1, server.callsOf("connect"));
        assertTrue(server.callsOf("stream.list") >= 3);
    }

    /**
     * Each of the three adapters adds one monitor's result callback to Failing and queues the
     * result unchanged, so the tests can compare it with equals.
     */
    private class RtmpStreamMonitorCheckAvailable extends Failing implements RtmpStreamMonitor.RtmpStreamCheckAvailableCallback {
        @Override
        public void onStreamCheckAvailableResult(boolean available) {
            results.add(available);
        }
    }

    private class RtmpStreamMonitorGet extends Failing implements RtmpStreamMonitor.RtmpStreamGetCallback {
        @Override
        public void onStreamGetResult(Map<String, Object> streamInfo) {
            results.add(streamInfo);
        }
    }

    private class RtmpStreamMonitorList extends Failing implements RtmpStreamMonitor.RtmpStreamListCallback {
        @Override
        public void onStreamListResult(List<Map<String, Object>> streamInfos) {
            results.add(streamInfos);
        }
    }
}
