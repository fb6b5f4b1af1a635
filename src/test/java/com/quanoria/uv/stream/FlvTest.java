/*
 * Builds an FLV recording by feeding FlvVideo hand-made metadata, AAC tags and AVC tags, then
 * plays the file back. Direct reads through FlvFileMediaStream.retrieve check the tag count and
 * order, the dropped packets, the end time and the metadata. MediaStreamController tests check
 * paced playback and its stop notice, that the worker ends when another scheduler is set, and that
 * playing the same stream twice stops it once. FlvFileWriter tests check that release writes
 * queued tags, that no file is created when there are none, and that appending writes one header.
 */
package com.quanoria.uv.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanoria.io.ByteArray;
import com.quanoria.uv.client.video.FlvVideo;
import com.quanoria.uv.message.InvokeMessage;
import com.quanoria.uv.stream.recorder.FlvFileWriter;
import com.quanoria.uv.stream.support.AbstractMediaStreamController;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaDataByteArray;
import com.quanoria.uv.stream.support.MediaStreamController;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 3: a played stream's media written to an FLV file by FlvVideo (FlvFileWriter) and read back
 * in timestamp order by FlvFileMediaStream, directly and through MediaStreamController.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlvTest {

    /**
     * Each test gets a fresh folder, which JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The ints are cast to bytes so that values like 0xaf can be passed without a cast at each
     * call.
     */
    private static MediaDataByteArray media(long timestamp, int... bytes) {
        byte[] payload = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) payload[i] = (byte) bytes[i];
        return new MediaDataByteArray(0, timestamp, new ByteArray(payload));
    }

    private static String describe(MediaData data) {
        MediaDataByteArray m = (MediaDataByteArray) data;
        // Only the A or V letter depends on the tag, with 0xaf meaning audio. The hex shows the
        // first two payload bytes, so media(120, 0x17, 0x01, ...) prints "V120:1701".
        return String.format("%s%d:%02x%02x", m.tag() == 0xaf ? "A" : "V", m.timestamp, m.payload.array[0], m.payload.array[1]);
    }

    /** Writes 250 ms of interleaved AAC and AVC tags, an end-of-sequence packet and a metadata tag. */
    private File writeRecording() throws Exception {
        File file = new File(folder.getRoot(), "played.flv");
        FlvVideo video = new FlvVideo(file.getPath());
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("width", 640);
        meta.put("height", 480);
        // Metadata is written first, so it is the first notification read back.
        video.onMetaData(meta);
        video.onVideoData(media(0, 0x17, 0x00, 0, 0, 0, 1, 0x42));
        video.onAudioData(media(0, 0xaf, 0x00, 0x12, 0x08));
        // Ten AAC tags at 23, 46, ... 230 ms, each with its time as the third byte, wrapped to a
        // byte.
        for (int t = 23; t <= 230; t += 23) video.onAudioData(media(t, 0xaf, 0x01, t));
        // Five AVC tags at 40 to 200 ms; only the one at 120 uses the 0x17 tag byte, the rest use
        // 0x27. With the two headers this gives 6 video and 11 audio tags.
        for (int t = 40; t <= 200; t += 40) video.onVideoData(media(t, t == 120 ? 0x17 : 0x27, 0x01, 0, 0, 0, t));
        video.onVideoData(media(210, 0x17, 0x02, 0, 0, 0)); // AVC end of sequence: not recorded
        video.onVideoData(media(220, 0x57, 0x01, 0, 0, 0)); // reserved frame type: not recorded
        // Release completes the file before it is read.
        video.release();
        return file;
    }

    @Test
    public void recordedTagsReadBackInTimestampOrder() throws Exception {
        File file = writeRecording();

        final List<String> tags = new ArrayList<>();
        final List<Object> notifications = new ArrayList<>();
        final long[] end = {-1};
        FlvFileMediaStream stream = new FlvFileMediaStream(file);
        IMediaStream.ListenerAdapter listener = new IMediaStream.ListenerAdapter() {
            @Override
            public void onAudioData(MediaData data) {
                tags.add(describe(data));
            }

            @Override
            public void onVideoData(MediaData data) {
                tags.add(describe(data));
            }

            @Override
            public void onNotify(Object notification) {
                notifications.add(notification);
            }

            @Override
            public void onEnd(long time) {
                end[0] = time;
            }
        };
        // Called until it returns false, which drains the file.
        while (stream.retrieve(listener)) { }
        stream.release();

        assertEquals(6 + 11, tags.size()); // the end-of-sequence and reserved-type packets are left out
        // At time 0 the video header comes before the audio header, which matches the order they
        // were written.
        assertEquals("V0:1700", tags.get(0));
        assertEquals("A0:af00", tags.get(1));
        List<Long> times = new ArrayList<>();
        // The timestamp sits between the letter and the colon, so "A230:af01" gives 230.
        for (String tag : tags) times.add(Long.parseLong(tag.substring(1, tag.indexOf(':'))));
        List<Long> sorted = new ArrayList<>(times);
        Collections.sort(sorted);
        // Equal lists mean the timestamps never decrease.
        assertEquals(sorted, times);
        assertTrue(tags.contains("V120:1701"));
        assertTrue(tags.contains("A230:af01"));
        // The end time is that of the last recorded tag, 230, not the 210 and 220 of the dropped
        // packets.
        assertEquals(230, end[0]);

        // The metadata arrives as an InvokeMessage named onMetaData, with the map as its command
        // object.
        InvokeMessage meta = (InvokeMessage) notifications.get(0);
        assertEquals("onMetaData", meta.name);
        assertEquals(640, ((Map<?, ?>) meta.commandObject).get("width"));
    }

    @Test
    public void controllerPlaysTheFileInOrderAndStops() throws Exception {
        File file = writeRecording();
        final List<String> played = Collections.synchronizedList(new ArrayList<String>());
        final CountDownLatch stopped = new CountDownLatch(1);
        MediaStreamController controller = new MediaStreamController(500, 0, 0);
        controller.addListener(new AbstractMediaStreamController.ListenerAdapter() {
            @Override
            public void onVideoData(long time, MediaData data) {
                played.add(describe(data));
            }

            @Override
            public void onStop(long time, IMediaStream stream) {
                // Only a stop that names a stream counts, so the latch waits for the end of this
                // file's playback.
                if (stream != null) stopped.countDown();
            }
        });
        FlvFileMediaStream stream = new FlvFileMediaStream(file);
        controller.play(stream, -1);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        controller.release();
        stream.release();

        // Only video is collected here: the 6 video tags, from the header at 0 to the 0x27 frame
        // at 200.
        assertEquals(6, played.size());
        assertEquals("V0:1700", played.get(0));
        assertEquals("V200:2701", played.get(5));
    }

    @Test
    public void aSchedulerSetInPlaceOfTheControllersOwnEndsItsThread() throws Exception {
        // Holds the thread that delivered onStop, which the test then expects to end.
        final Thread[] worker = new Thread[1];
        final CountDownLatch stopped = new CountDownLatch(1);
        MediaStreamController controller = new MediaStreamController(500, 0, 0);
        controller.addListener(new AbstractMediaStreamController.ListenerAdapter() {
            @Override
            public void onStop(long time, IMediaStream stream) {
                if (stream != null) {
                    worker[0] = Thread.currentThread();
                    stopped.countDown();
                }
            }
        });
        FlvFileMediaStream stream = new FlvFileMediaStream(writeRecording());
        controller.play(stream, -1);
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // Setting a new scheduler after playback has ended must let the worker captured above
        // finish; join waits up to 5 s for it.
        java.util.concurrent.ScheduledExecutorService given = java.util.concurrent.Executors.newSingleThreadScheduledExecutor();
        controller.setScheduler(given);
        worker[0].join(5000);
        controller.release();
        stream.release();
        given.shutdown();
        assertTrue(!worker[0].isAlive());
    }

    @Test
    public void releaseWritesTheQueuedTagsAndNoFileWhenThereAreNone() throws Exception {
        File file = new File(folder.getRoot(), "short.flv");
        FlvFileWriter writer = new FlvFileWriter(file, 0);
        // Releasing before any tag is written must leave no file.
        writer.release();
        assertTrue(!file.exists());
        // too few tags for the writer to flush them before release
        writer.onVideoData(media(0, 0x17, 0x00, 0, 0, 0));
        writer.onAudioData(media(0, 0xaf, 0x00, 0x12, 0x08));
        writer.onAudioData(media(23, 0xaf, 0x01, 1));
        writer.release();
        byte[] header = new byte[9];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            in.read(header);
        }
        // A complete 9-byte FLV header shows that release alone flushed the three queued tags.
        assertArrayEquals(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9}, header);
        assertEquals(java.util.Arrays.asList("V0:1700", "A0:af00", "A23:af01"), readTags(file));
    }

    /** The tags a recording plays back, in order. */
    private static List<String> readTags(File file) throws Exception {
        final List<String> tags = new ArrayList<>();
        FlvFileMediaStream stream = new FlvFileMediaStream(file);
        IMediaStream.ListenerAdapter listener = new IMediaStream.ListenerAdapter() {
            @Override
            public void onAudioData(MediaData data) {
                tags.add(describe(data));
            }

            @Override
            public void onVideoData(MediaData data) {
                tags.add(describe(data));
            }
        };
        // Drains the file, then releases the stream before returning.
        while (stream.retrieve(listener)) { }
        stream.release();
        return tags;
    }

    @Test
    public void appendingToARecordingWritesNoSecondHeader() throws Exception {
        File file = new File(folder.getRoot(), "appended.flv");
        // Two rounds, at t = 0 and 23, each opening a new writer in append mode on the same file.
        for (int t = 0; t <= 23; t += 23) {
            FlvFileWriter writer = new FlvFileWriter(file, true, 0);
            writer.onAudioData(media(t, 0xaf, 0x01, t));
            writer.release();
        }
        // Both tags read back in order from one file, so the second writer added its tag after the
        // first with no second header in between.
        assertEquals(java.util.Arrays.asList("A0:af01", "A23:af01"), readTags(file));
    }

    @Test
    public void playingTheSameStreamTwiceStopsItOnce() throws Exception {
        final java.util.concurrent.atomic.AtomicInteger stops = new java.util.concurrent.atomic.AtomicInteger();
        MediaStreamController controller = new MediaStreamController(500, 0, 0);
        controller.addListener(new AbstractMediaStreamController.ListenerAdapter() {
            @Override
            public void onStop(long time, IMediaStream stream) {
                if (stream != null) stops.incrementAndGet();
            }
        });
        FlvFileMediaStream stream = new FlvFileMediaStream(writeRecording());
        controller.play(stream, -1);
        // The same stream is passed to play again while the controller still holds it.
        controller.play(stream, -1);
        // 1.5 s leaves room for a second stop to arrive, if one were sent.
        Thread.sleep(1500);
        controller.release();
        stream.release();
        // Exactly one stop that names the stream.
        assertEquals(1, stops.get());
    }
}
