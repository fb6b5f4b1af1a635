/*
 * Runs both recorder screens against a real nginx-rtmp server, with camera, microphone, encoders
 * and audio input supplied through Robolectric shadows before each test. A test seeds a live or a
 * room stream and points the RTMP base URL at the local server. It builds the activity, creates
 * the preview surface by hand and taps start, then feeds camera frames and stops through the
 * confirmation dialog. Success is read from the status the backend stored, the calls it received,
 * and the server's log and recording file.
 */
package com.talnetec.ixvaren.ui.home.app.live;

import static com.talnetec.ixvaren.testing.AppHosts.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import cn.ixvaren.livestream.LiveStreamManagerTest;
import cn.ixvaren.livestream.NginxRtmpServer;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.talnetec.ixvaren.R;
import com.talnetec.ixvaren.model.LiveRoom;
import com.talnetec.ixvaren.stub.AppsHandlers;
import com.talnetec.ixvaren.stub.StubError;
import com.talnetec.ixvaren.testing.AppHosts;
import com.talnetec.ixvaren.testing.SignIn;
import com.talnetec.ixvaren.ui.my.AccountHosts;
import com.talnetec.ixvaren.ui.home.app.model.LiveVideoInfo;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

/**
 * Record a live and publish it to a real nginx-rtmp server; the server is told start, heartbeats and pause.
 * The same for the host of a live room (LiveVideoRecordActivity1, started by its intent as its callers give it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveStreamManagerTest.ShadowConfigMarkingMediaCodec.class)
public class LiveVideoRecordActivityTest {

    @Rule
    public final AppHosts hosts = new AppHosts();
    /**
     * Created in each setup and closed after each test, so every test publishes to a fresh server.
     */
    private NginxRtmpServer nginx;

    @Before
    public void devices() throws Exception {
        nginx = new NginxRtmpServer();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A single back-facing camera at id 0 gives the capturer a device to open.
        ShadowCamera.addCameraInfo(0, back);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // stand-in encoders: H.264 (SPS/PPS first, then a key frame every 5th) and AAC (config first)
        int[] frames = {0};
        // Input buffers hold one 1920×1080 YUV 4:2:0 frame, 1920*1080*3/2 = 3110400 bytes, and
        // outputs hold 65536 bytes.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1920 * 1080 * 3 / 2, 65536, (in, out) -> {
            // Moving the position to the limit marks the whole input as consumed.
            in.position(in.limit());
            if (frames[0]++ == 0) {
                out.put(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, (byte) 0x95, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80});
            } else {
                // frames[0] is already incremented here. The 2nd call sees 2, and 2 % 5 == 2, as
                // do the 7th and the 12th, so every fifth output after the first gets the other
                // first byte.
                out.put(new byte[] {0, 0, 0, 1, (byte) (frames[0] % 5 == 2 ? 0x65 : 0x41), 1, 2, 3, 4, 5, 6, 7, 8});
            }
        }));
        boolean[] configured = {false};
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 4096, (ByteBuffer in, ByteBuffer out) -> {
            in.position(in.limit());
            // The first output is the two-byte configuration and every later one the four-byte
            // payload; the flag is set only after the first write.
            out.put(configured[0] ? new byte[] {0x21, 0x22, 0x23, 0x24} : new byte[] {0x12, 0x08});
            configured[0] = true;
        }));
        // Listing an encoder with a semi-planar colour format gives the codec list an AVC encoder
        // to report when the recorder queries it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("fake.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480)).setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar}).build())
                .build());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                try {
                    // Each read waits 20 ms and then reports a full buffer, so audio arrives at a
                    // steady pace. An interrupt returns 0 bytes, so a stopped thread leaves the
                    // read at once.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
    }

    @After
    public void stopNginx() throws Exception {
        nginx.close();
    }

    @Test
    public void recordPublishesTheLiveAndTellsTheServerUntilPaused() throws Exception {
        SignIn.seedUser();
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        apps.setRtmpBaseUrl(nginx.url("live"));
        JsonObject live = apps.putLive(1001, "My live lesson", 1, "");
        AtomicInteger heartbeats = new AtomicInteger();
        // The first heartbeat fails with a business error, and the second must still arrive,
        // showing one failure does not stop the heartbeats.
        hosts.backend().api("LiveApi", "heartbeat", req -> {
            if (heartbeats.incrementAndGet() == 1) throw StubError.biz(StubError.CODE_FAILURE, "busy");
            return null;
        });
        // what TempLiveVideoAdapter opens for the owner's live that has not started
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveVideoRecordActivity.class)
                .putExtra("live_video_info", new Gson().fromJson(live, LiveVideoInfo.class));
        ActivityController<LiveVideoRecordActivity> controller = Robolectric.buildActivity(LiveVideoRecordActivity.class, intent).create();
        LiveVideoRecordActivity activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surface);
        // The fake surface holder never creates a surface by itself, so its callbacks are called
        // by hand before resume.
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
        controller.start().resume().visible();

        activity.findViewById(R.id.iv_start_or_stop).performClick();
        idleUntil(() -> live.get("live_status").getAsInt() == 3);
        Object capturer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mLiveStreamManager"), "mVideoCapturer");
        Camera camera = ReflectionHelpers.getField(capturer, "mCamera");
        // A frame's size follows the preview size; for a 640×480 preview it is 640*480*3/2 =
        // 460800 bytes.
        int[] size = ReflectionHelpers.callInstanceMethod(capturer, "getPreviewSize");
        for (int i = 0; i < 10; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[size[0] * size[1] * 3 / 2]);
            // The pause gives the encoder and publishing threads time to push each frame to the
            // server.
            Thread.sleep(60);
        }

        // a heartbeat every 30 s; a failed one does not end them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> heartbeats.get() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        idleUntil(() -> heartbeats.get() == 2);

        activity.findViewById(R.id.tv_back).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> live.get("live_status").getAsInt() == 1 && activity.isFinishing());
        controller.pause().stop().destroy();
        // The pause after destroy gives the server time to finish writing the recording before it
        // is read.
        Thread.sleep(500);
        assertTrue(nginx.log(), nginx.log().contains("publish"));
        // The recording is named by the live's publish name, so a non-empty file proves frames
        // reached the server.
        assertTrue(nginx.recording(live.get("publish_name").getAsString()).length() > 0);
        // Exactly one start call was made, even though heartbeats kept coming.
        assertEquals(1, apps.received("LiveApi/start").size());
    }

    @Test
    public void theHostOfALiveRoomPublishesItsCameraStreamAndTellsTheServerWithTheRoomsId() throws Exception {
        AccountHosts.signIn(); // with the screen size MainActivity records
        AppsHandlers apps = AppsHandlers.of(hosts.backend());
        apps.setRtmpBaseUrl(nginx.url("live"));
        apps.putRoomHost("41", 1001);
        JsonObject stream = apps.putRoomStream("41", "camera", 1);
        // what LiveRoomAdapter opens for the room's creator: the room as the list gives it
        JsonObject room = new Gson().fromJson("{\"id\":\"41\",\"name\":\"Compilers live class\",\"is_course\":0,\"creator\":{\"id\":1001}}", JsonObject.class);
        // The room carries its stream list inside itself, and that list holds the stream this
        // screen publishes.
        room.add("stream_list", new JsonArray());
        room.getAsJsonArray("stream_list").add(stream);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveVideoRecordActivity1.class)
                .putExtra("live_room", new Gson().fromJson(room, LiveRoom.class));
        ActivityController<LiveVideoRecordActivity1> controller = Robolectric.buildActivity(LiveVideoRecordActivity1.class, intent).create();
        LiveVideoRecordActivity1 activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surface);
        for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(surface.getHolder());
        controller.start().resume().visible();

        // The host starts from the prompt's begin button, not from a start/stop icon.
        ReflectionHelpers.<TextView>getField(activity.findViewById(R.id.prompt_view), "tvBegin").performClick();
        idleUntil(() -> stream.get("live_status").getAsInt() == 3);
        Object capturer = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "liveStreamManager"), "mVideoCapturer");
        Camera camera = ReflectionHelpers.getField(capturer, "mCamera");
        int[] size = ReflectionHelpers.callInstanceMethod(capturer, "getPreviewSize");
        for (int i = 0; i < 10; i++) {
            shadowOf(camera).invokePreviewCallback(new byte[size[0] * size[1] * 3 / 2]);
            Thread.sleep(60);
        }

        activity.findViewById(R.id.tv_back).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Stopping leaves this stream at status 2, where the single live above went back to 1.
        idleUntil(() -> stream.get("live_status").getAsInt() == 2 && activity.isFinishing());
        controller.pause().stop().destroy();
        Thread.sleep(500);
        assertTrue(nginx.log(), nginx.log().contains("publish"));
        // The expected recording name pairs the room id with the stream kind given to
        // putRoomStream.
        assertTrue(nginx.recording("room41_camera").length() > 0);
        // The start call names the room by its id.
        assertEquals("41", apps.received("LiveApi/start").get(0).get("id").getAsString());
    }
}
