/*
 * Drives the streaming stack end to end under Robolectric so LiveStreamManagerCust can capture,
 * encode and publish to a local NginxRtmpServer. It registers a back camera, fake H.264 and AAC
 * encoders as MediaCodec shadows, and a synthetic PCM source behind AudioRecord. The main test
 * follows the listener events from connect to shutdown. It then reads the server's FLV recording
 * back with FlvFileMediaStream and checks each track's first and later tags. The other tests each
 * check one piece: audio capture stopped at once, AVC config parsing with three-byte start codes,
 * and NV21 conversion and rotation on a 2x2 frame.
 */
package cn.ixvaren.livestream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.ixvaren.livestream.capture.impl.AudioCapturer;
import cn.ixvaren.livestream.capture.impl.VideoCapturer;
import cn.ixvaren.livestream.encode.impl.VideoFrameAvcRtmpEncoder;
import cn.ixvaren.livestream.remote.RtmpConfig;
import cn.ixvaren.livestream.remote.RtmpStatus;
import cn.ixvaren.livestream.util.VideoYUVUtil;

import com.quanoria.uv.stream.IMediaStream;
import com.quanoria.uv.stream.MediaData;
import com.quanoria.uv.stream.support.FlvFileMediaStream;
import com.quanoria.uv.stream.support.MediaDataByteArray;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 1: the live recording screen's use of LiveStreamManagerCust publishes camera and microphone
 * to a real nginx-rtmp server, whose recording then holds the encoded frames.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = LiveStreamManagerTest.ShadowConfigMarkingMediaCodec.class)
public class LiveStreamManagerTest {

    /**
     * Created in setUp and closed in tearDown, so every test starts a server, including tests that
     * never publish.
     */
    private NginxRtmpServer nginx;

    /** A stand-in H.264 encoder: SPS+PPS first, then an IDR frame every 5th frame, P frames between. */
    private static final class FakeAvcCodec implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * Counts process calls; the value before the increment selects the config output, and the
         * value after it selects key frames.
         */
        private int frames;

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // The input content is ignored; moving the position to the limit makes the buffer read
            // as fully consumed.
            in.position(in.limit());
            // frames++ compares the old value, so only the very first call takes this branch, and
            // the count is 1 afterwards.
            if (frames++ == 0) {
                out.put(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80});
                return;
            }
            // After the increment the second call sees 2, so it and every fifth call after it (7,
            // 12, ...) produce key frames.
            boolean key = frames % 5 == 2;
            out.put(new byte[] {0, 0, 0, 1, (byte) (key ? 0x65 : 0x41)});
            // The 200 filler bytes vary with the count, so each frame's payload differs; frame 2
            // starts 2, 3, 4.
            for (int i = 0; i < 200; i++) out.put((byte) (frames + i));
        }
    }

    /** A stand-in AAC encoder: the AudioSpecificConfig first, then 32 bytes out for each PCM buffer in. */
    private static final class FakeAacCodec implements ShadowMediaCodec.CodecConfig.Codec {
        /**
         * False until the first output, which alone carries the two-byte config.
         */
        private boolean configured;

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            in.position(in.limit());
            if (!configured) {
                configured = true;
                out.put(new byte[] {0x12, 0x08});
                return;
            }
            // Each later PCM buffer yields the same 32 bytes, 0x21 through 0x40.
            for (int i = 0; i < 32; i++) out.put((byte) (0x21 + i));
        }
    }

    /** Like an encoder on a device, the audio encoder marks its first output as codec config. */
    @Implements(MediaCodec.class)
    public static class ShadowConfigMarkingMediaCodec extends ShadowMediaCodec {
        /**
         * Set from the codec name in the constructor; true for names starting "audio/", which
         * covers the AAC encoder registered by MIME type.
         */
        private boolean audio;
        /**
         * Makes sure the flag is set on the first dequeued audio buffer and on no other.
         */
        private boolean configMarked;

        @Override
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            audio = name.startsWith("audio/");
            super.__constructor__(name, nameIsType, encoder);
        }

        @Override
        @Implementation
        protected int native_dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
            // Only a real buffer index (zero or more) is touched. On the first audio output the
            // flags are replaced, not or-ed, so the stack sees that buffer as codec config.
            int index = super.native_dequeueOutputBuffer(info, timeoutUs);
            if (index >= 0 && audio && !configMarked) {
                configMarked = true;
                info.flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
            }
            return index;
        }
    }

    @Before
    public void setUp() throws Exception {
        nginx = new NginxRtmpServer();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // An input capacity of 1920*1080*3/2 = 3,110,400 bytes holds one 1080p YUV 4:2:0 frame;
        // the output capacity is 65536.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 65536, new FakeAvcCodec()));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 4096, new FakeAacCodec()));
        // Lists an encoder that advertises video/avc at 640x480 with the semi-planar YUV420 color
        // format, so a search of the codec list finds an AVC encoder and a color format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                try {
                    // Each read takes about 20 ms, which paces audio like a live microphone
                    // instead of a busy loop.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // On interrupt the read returns 0 bytes instead of throwing.
                    return 0;
                }
                // Fills the requested span with a ramp 0, 1, 2, ... that wraps as bytes.
                for (int i = 0; i < size; i++) buffer[offset + i] = (byte) i;
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        nginx.close();
    }

    @Test
    public void publishesCameraAndMicrophoneUntilShutdown() throws Exception {
        // The set-up activity supplies the context and content view that the SurfaceView needs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SurfaceView surfaceView = new SurfaceView(activity);
        activity.setContentView(surfaceView);

        // Listener callbacks can come from other threads; the blocking queue hands them to the
        // test thread in order. A poll that times out returns null, so the assertion fails instead
        // of hanging.
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        LiveStreamManagerCust manager = new LiveStreamManagerCust();
        manager.setLiveStreamListener(new LiveStreamListener() {
            @Override
            public void onLiveStreamConnecting(RtmpStatus status, int tries) {
                events.add(status + "#" + tries);
            }

            @Override
            public void onLiveStreamStart() {
                events.add("start");
            }

            @Override
            public void onLiveStreamStop(RtmpStatus reason) {
                events.add("stop " + reason);
            }
        });
        // Uses whichever camera facing the environment reports; setUp registers only camera 0,
        // facing back.
        LiveStreamEnv env = LiveStreamEnv.checkEnvironment(activity);
        manager.init(surfaceView, env.isFrontCameraAvailable() ? env.getFrontCameraId() : env.getBackCameraId(), Surface.ROTATION_0);
        RtmpConfig config = new RtmpConfig();
        config.setRtmpUrl(nginx.url("live"));
        config.setPublishName("lesson");
        config.setStreamMode(RtmpConfig.StreamMode.Append);
        config.setMaxConnectTimes(3);
        config.setReconnectDelay(3 * 1000);
        config.setAutoReconnect(true);
        manager.setConfig(config);

        // onResume: the surface exists, capture starts
        VideoCapturer capturer = ReflectionHelpers.getField(manager, "mVideoCapturer");
        // Invokes each callback registered on the fake holder by hand, to simulate the surface
        // being created.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        // Capture starts first, then resume, then start, in that order.
        manager.getCapturerController().startCapture();
        manager.resume();

        manager.start();
        // Expects one connect attempt, publishing at try 0, and then the started callback; each
        // poll waits up to 10 s.
        assertEquals("Connecting#1", events.poll(10, TimeUnit.SECONDS));
        assertEquals("Publishing#0", events.poll(10, TimeUnit.SECONDS));
        assertEquals("start", events.poll(10, TimeUnit.SECONDS));

        // The camera is read after start, from the capturer taken out of the manager before
        // capture began.
        Camera camera = ReflectionHelpers.getField(capturer, "mCamera");
        int[] size = capturer.getPreviewSize();
        // NV21 takes width*height*3/2 bytes, so a 640x480 preview needs 460,800. An all-zero frame
        // is enough because the fake encoder ignores its input.
        byte[] nv21 = new byte[size[0] * size[1] * 3 / 2];
        // Twelve frames 80 ms apart make about a second of video. The 300 ms after them let queued
        // frames be encoded and sent before capture stops.
        for (int i = 0; i < 12; i++) {
            shadowOf(camera).invokePreviewCallback(nv21);
            Thread.sleep(80);
        }
        Thread.sleep(300);

        manager.getCapturerController().stopCapture();
        // Shutdown must report Disconnected_Closed as the next event.
        manager.shutdown();
        assertEquals("stop " + RtmpStatus.Disconnected_Closed, events.poll(10, TimeUnit.SECONDS));

        // the stream was deleted and the connection closed on the server
        Thread.sleep(500);
        // The server log is the failure message, so a missing deleteStream or disconnect shows
        // what the server did see; the 500 ms pause above gives it time to log the close.
        assertTrue(nginx.log(), nginx.log().contains("deleteStream"));
        assertTrue(nginx.log(), nginx.log().contains("disconnect"));

        final List<String> tags = new ArrayList<>();
        // The recording is looked up by the publish name set on the config.
        FlvFileMediaStream flv = new FlvFileMediaStream(nginx.recording("lesson"));
        IMediaStream.ListenerAdapter reader = new IMediaStream.ListenerAdapter() {
            @Override
            public void onVideoData(MediaData data) {
                // Each tag becomes a track letter, its tag byte and its second payload byte; an
                // AAC config tag becomes "Aaf00".
                tags.add(String.format("V%02x%02x", data.tag(), ((MediaDataByteArray) data).payload.array[1]));
            }

            @Override
            public void onAudioData(MediaData data) {
                tags.add(String.format("A%02x%02x", data.tag(), ((MediaDataByteArray) data).payload.array[1]));
            }
        };
        // retrieve is called until it returns false, which drains the file.
        while (flv.retrieve(reader)) { }
        flv.release();
        List<String> video = new ArrayList<>();
        List<String> audio = new ArrayList<>();
        for (String t : tags) (t.startsWith("V") ? video : audio).add(t);
        // each track starts with its codec header: AVC sequence header, AAC AudioSpecificConfig
        assertEquals("V1700", video.get(0));
        // Coded frames must appear under both the 0x17 and the 0x27 tag byte, so the fake
        // encoder's key and non-key frames both reached the recording.
        assertTrue(video.contains("V1701"));
        assertTrue(video.contains("V2701"));
        assertEquals("Aaf00", audio.get(0));
        // At least one AAC frame after the config must have been recorded.
        assertTrue(audio.contains("Aaf01"));
    }

    @Test
    public void audioCaptureStoppedRightAfterStartEndsAndReleasesTheRecorder() throws Exception {
        // Runs at 44100 Hz. The frame listener drops every frame because only the recorder's state
        // is checked.
        AudioCapturer capturer = new AudioCapturer().setSampleRate(44100);
        capturer.setFrameCaptureListener(frame -> { });
        capturer.startCapture();
        // Stop comes straight after start, before any 20 ms read is likely to have finished.
        capturer.stopCapture();
        AudioRecord recorder = ReflectionHelpers.getField(capturer, "mAudioRecord");
        // Polls the state up to 50 times at 20 ms, one second in all, so a release done off the
        // test thread still counts.
        for (int wait = 0; wait < 50 && recorder.getState() != AudioRecord.STATE_UNINITIALIZED; wait++) Thread.sleep(20);
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
    }

    @Test
    public void configWithThreeByteStartCodesBecomesTheAvcSequenceHeader() {
        final List<byte[]> headers = new ArrayList<>();
        // The anonymous subclass with an instance initializer lets the test install the callback
        // and call onConfigEncoded from inside the encoder; the callback collects every frame it
        // receives.
        new VideoFrameAvcRtmpEncoder() {{
            setEncodeCallback((frame, isHeaderFrame, frameType) -> headers.add(frame));
            // Uses three-byte start codes 0,0,1 where the fake encoder emits four-byte ones.
            byte[] config = {0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
            onConfigEncoded(config, config.length);
        }};
        // The SPS (5 bytes, 0x67 to 0x95) and the PPS (4 bytes, 0x68 to 0x80) reappear, each after
        // a two-byte length of 0,5 and 0,4. Both start codes must therefore be found at their
        // three-byte width.
        assertArrayEquals(new byte[] {0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 5, 0x67, 0x42, 0, 0x1e, (byte) 0x95,
                1, 0, 4, 0x68, (byte) 0xce, 0x3c, (byte) 0x80}, headers.get(0));
    }

    @Test
    public void framesAreConvertedToNv12AndTurnedBy270() {
        byte[] out = new byte[6];
        // For a 2x2 frame, bytes 1..4 are the Y plane and 5,6 form one interleaved chroma pair.
        // NV12 keeps Y and swaps the pair to 6,5.
        VideoYUVUtil.NV21ToNV12(new byte[] {1, 2, 3, 4, 5, 6}, out, 2, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 6, 5}, out);
        // Rotating the 2x2 Y plane 1,2/3,4 by 270 gives 2,4/1,3, while the single chroma pair
        // stays 5,6.
        VideoYUVUtil.rotateYUV420(new byte[] {1, 2, 3, 4, 5, 6}, out, new byte[6], 2, 2, 270);
        assertArrayEquals(new byte[] {2, 4, 1, 3, 5, 6}, out);
    }
}
