/*
 * Hosts a ZXingFragment in a Robolectric FragmentActivity and feeds it synthetic camera preview
 * frames through ShadowCamera, collecting scan results and camera errors from its callback.
 * addFragment attaches the fragment and drains the main looper so its setup runs. The tests then
 * read the private camera field by reflection so they can drive the shadow. Frames are built in
 * NV21 layout with a QR bitmap painted into the luminance plane. Decoding finishes off the main
 * thread, so awaitResults alternates short sleeps with looper idling until enough results have
 * arrived.
 */
package cn.ixvaren.zxinglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import cn.ixvaren.zxinglib.encoding.EncodingUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** QR scan: ZXingFragment decodes camera preview frames (handed in through Robolectric's camera shadow). */
@RunWith(RobolectricTestRunner.class)
public class ZXingFragmentTest {
    /**
     * Filled by onScanResult, which runs only when the main looper is idled.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Counts onCameraError calls; the scan test expects none and the no-camera test expects
     * exactly one.
     */
    private int cameraErrors;
    private ActivityController<FragmentActivity> controller;
    private ZXingFragment fragment;

    @Before
    public void setUp() {
        // ShadowCamera keeps its camera info in static state, so clearing it stops an earlier
        // test's camera from leaking into the next test.
        ShadowCamera.clearCameraInfo();
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    }

    private void addFragment() {
        fragment = new ZXingFragment();
        fragment.setCallBack(new ZXingFragment.ZXingFragmentCallback() {
            @Override
            public void onScanResult(String result) {
                results.add(result);
            }

            @Override
            public void onCameraError() {
                cameraErrors++;
            }
        });
        // commitNow attaches the fragment synchronously, and idling then runs whatever it posted
        // to the main looper.
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Camera camera() throws Exception {
        // Reads the field by the name "camera", so renaming that field in ZXingFragment breaks
        // this helper.
        Field field = ZXingFragment.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(fragment);
    }

    /** An NV21 frame of the camera's preview size whose Y plane holds the bitmap, on white. */
    private static byte[] frame(Camera.Size size, Bitmap bitmap) {
        // The NV21 layout is a full-size luminance plane followed by a chroma plane half as large;
        // for a 640x480 preview that is 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[size.width * size.height * 3 / 2];
        // The whole frame starts white, so everything outside the bitmap reads as a quiet zone.
        Arrays.fill(data, (byte) 255);
        // Chroma bytes at 128 carry no colour, which leaves the luminance plane as the only
        // content.
        Arrays.fill(data, size.width * size.height, data.length, (byte) 128);
        if (bitmap != null) {
            // Centres the bitmap in the frame, for example a 400-wide bitmap in a 640-wide frame
            // gives left = 120. The bitmap must fit inside the preview size.
            int left = (size.width - bitmap.getWidth()) / 2, top = (size.height - bitmap.getHeight()) / 2;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    // The QR bitmap is black and white, so its red channel is its grey level and
                    // can be used directly as luminance.
                    data[(top + y) * size.width + left + x] = (byte) Color.red(bitmap.getPixel(x, y));
                }
            }
        }
        return data;
    }

    /** Decoding runs on a worker thread; the result is posted to the main looper. */
    private void awaitResults(int count) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, roughly five seconds, without failing; the caller's
        // assertion on results reports any shortfall.
        for (int i = 0; i < 500 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void decodesTheQrCodeInAPreviewFrameAndPausesUntilResumed() throws Exception {
        // One back-facing camera with orientation 90 gives the fragment a camera to open, and it
        // is the reason the display orientation asserted below is 90.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        addFragment();

        // the preview starts once the SurfaceView's surface exists
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) fragment.getView()).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        // Iterates over a copy of the callbacks, so a callback that registers or removes holder
        // callbacks cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        Camera camera = camera();
        ShadowCamera shadowCamera = shadowOf(camera);
        assertTrue(shadowCamera.isPreviewing());
        assertSame(holder, shadowCamera.getPreviewDisplay());
        assertEquals(90, shadowCamera.getDisplayOrientation());
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Only the width is pinned; both frames below are built from this same size object.
        assertEquals(640, size.width);

        String text = "https://127.0.0.1/meeting/sign?id=17";
        byte[] qrFrame = frame(size, EncodingUtils.createQRCode(text, 400, 400, null));
        shadowCamera.invokePreviewCallback(frame(size, null)); // nothing to read: the next frame is asked for
        shadowCamera.invokePreviewCallback(qrFrame);
        awaitResults(1);
        assertEquals(Arrays.asList(text), results);

        // While paused, the fragment must ignore this frame; the sleep and idle give any decode
        // that did start time to show up before the count is checked.
        shadowCamera.invokePreviewCallback(qrFrame); // paused after a result
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());

        // Calling onResume directly restarts scanning without going through the activity
        // lifecycle.
        fragment.onResume(); // the host resumes scanning
        shadowCamera.invokePreviewCallback(qrFrame);
        awaitResults(2);
        assertEquals(Arrays.asList(text, text), results);
        assertEquals(0, cameraErrors);

        controller.pause();
        // Pausing the activity must release the camera.
        assertTrue(shadowCamera.isReleased());
    }

    @Test
    public void noCameraReportsCameraError() {
        // With no camera info registered, opening the camera fails during addFragment, and
        // onCameraError fires exactly once.
        addFragment(); // no camera info: the device has no camera to open
        assertEquals(1, cameraErrors);
        assertTrue(results.isEmpty());
    }
}
