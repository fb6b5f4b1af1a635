/*
 * Runs a QR scan loop inside a fragment. onResume opens and configures the camera, and the preview
 * starts once the SurfaceView's surface exists. Each preview frame is requested with a one-shot
 * callback and decoded on a single worker thread. The outcome is posted back to the main thread,
 * which either asks for the next frame or stops and reports the text. The scanning flag and the
 * camera field are read and changed on the main thread; the worker only gets copies of the frame
 * size.
 */
package cn.ixvaren.zxinglib;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * QR scanner: shows the back camera's preview and decodes its frames one at a time on a worker
 * thread until a code is found. After a result scanning pauses; calling onResume() again scans on.
 */
public class ZXingFragment extends Fragment implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "ZXingFragment";
    // larger previews cost decode time without helping to read a code held in front of the lens
    private static final int MAX_PREVIEW_PIXELS = 1280 * 720;

    public interface ZXingFragmentCallback {
        void onScanResult(String result);

        void onCameraError();
    }

    private ZXingFragmentCallback callBack;
    private SurfaceView surfaceView;
    /**
     * True between surfaceCreated and surfaceDestroyed; decides whether onResume can start the
     * preview at once or must wait for the holder callback.
     */
    private boolean hasSurface;
    private Camera camera;
    private boolean previewing;
    private int previewWidth, previewHeight;
    /**
     * Set by onResume and cleared by onPause or by a result; frames and decode outcomes that
     * arrive while it is false are dropped.
     */
    private boolean scanning;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker keeps decodes one at a time, so the shared reader is never used by two
     * threads at once.
     */
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private final MultiFormatReader reader = new MultiFormatReader();

    public ZXingFragment() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        reader.setHints(hints);
    }

    public void setCallBack(ZXingFragmentCallback callBack) {
        this.callBack = callBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        surfaceView = new SurfaceView(inflater.getContext());
        root.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return root;
    }

    /**
     * Opens the camera on first call (reporting onCameraError when it cannot), and asks for the
     * next frame to decode.
     */
    @Override
    public void onResume() {
        super.onResume();
        // camera is null again after onPause released it, so every resume reopens it; a failure
        // returns before scanning is set.
        if (camera == null && !openCamera()) {
            // posted, so a host that retries from onCameraError does not recurse
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callBack != null) callBack.onCameraError();
                }
            });
            return;
        }
        scanning = true;
        // When the surface already exists the preview starts now; otherwise surfaceCreated starts
        // it once the holder calls back.
        if (hasSurface) {
            startPreview();
        } else if (surfaceView != null) {
            surfaceView.getHolder().addCallback(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        scanning = false;
        closeCamera();
        // The holder callback stays registered while a surface exists, so surfaceDestroyed can
        // still clear hasSurface.
        if (!hasSurface && surfaceView != null) surfaceView.getHolder().removeCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        decodeExecutor.shutdownNow();
    }

    private boolean openCamera() {
        int count = Camera.getNumberOfCameras();
        if (count == 0) return false;
        int cameraId = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i;
                break;
            }
        }
        try {
            camera = Camera.open(cameraId);
            if (camera == null) return false;
            // Read again for the chosen id, because after a loop that found no back camera, info
            // holds the last camera's data.
            Camera.getCameraInfo(cameraId, info);
            configure(camera, info);
            return true;
        } catch (RuntimeException e) {
            Log.e(TAG, "camera open failed", e);
            // Releases a camera that opened but failed to configure, leaving camera null.
            closeCamera();
            return false;
        }
    }

    private void configure(Camera camera, Camera.CameraInfo info) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size best = null;
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int pixels = size.width * size.height;
                // Keeps the largest size within the limit: from 1920x1080 (2073600), 1280x720
                // (921600) and 640x480 (307200) it picks 1280x720. If every size is larger, the
                // camera's current size stays.
                if (pixels <= MAX_PREVIEW_PIXELS && (best == null || pixels > best.width * best.height)) best = size;
            }
        }
        if (best != null) parameters.setPreviewSize(best.width, best.height);
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(parameters);
        // Read back from the camera, so decoding uses the size actually applied rather than the
        // one requested.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        camera.setDisplayOrientation(displayOrientation(info));
    }

    /**
     * The rotation that shows the sensor image upright on the current display.
     */
    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        if (getActivity() != null) {
            switch (getActivity().getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: break;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored: a sensor at 270 with display rotation 90 gives (360 - 0)
            // % 360 = 0.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // A back camera with its sensor at 90 and display rotation 90 gives (90 - 90 + 360) % 360
        // = 0; with rotation 0 it gives 90.
        return (info.orientation - degrees + 360) % 360;
    }

    private void startPreview() {
        if (camera == null) return;
        if (!previewing) {
            try {
                camera.setPreviewDisplay(surfaceView.getHolder());
            } catch (IOException e) {
                Log.e(TAG, "preview display failed", e);
                if (callBack != null) callBack.onCameraError();
                return;
            }
            camera.startPreview();
            previewing = true;
        }
        // Each one-shot callback delivers a single frame, so frames are requested one after
        // another and never pile up behind the decoder.
        if (scanning) camera.setOneShotPreviewCallback(this);
    }

    private void closeCamera() {
        if (camera == null) return;
        camera.setPreviewCallback(null);
        if (previewing) camera.stopPreview();
        previewing = false;
        camera.release();
        camera = null;
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera frameCamera) {
        // Frames that arrive after onPause, or after a result stopped scanning, are ignored, and
        // no new frame is requested.
        if (!scanning || camera == null) return;
        // Copies the preview size so the worker reads fixed values even if configure runs again.
        final int width = previewWidth, height = previewHeight;
        decodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(data, width, height);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because the fragment may have paused
                        // while the frame was decoding.
                        if (!scanning || camera == null) return;
                        if (text == null) {
                            // No code was found in this frame, so exactly one more is requested.
                            camera.setOneShotPreviewCallback(ZXingFragment.this);
                            return;
                        }
                        // Stops the loop; nothing is requested until onResume runs again.
                        scanning = false;
                        if (callBack != null) callBack.onScanResult(text);
                    }
                });
            }
        });
    }

    /**
     * Decodes the luminance (Y) plane of an NV21 preview frame; null when no code is found.
     */
    private String decode(byte[] data, int width, int height) {
        // The Y plane is the first width * height bytes of NV21, so a shorter buffer cannot be
        // decoded; for example, 1280x720 needs at least 921600 bytes.
        if (data == null || data.length < width * height) return null;
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            // Runs on success and on failure alike, so decodeWithState starts fresh on the next
            // frame.
            reader.reset();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // onResume will then register the holder callback again and wait for a new surface before
        // previewing.
        hasSurface = false;
    }
}
