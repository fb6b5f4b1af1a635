/*
 * Drives an Android Camera into a SurfaceView preview and throttles preview frames to a minimum
 * interval. Each kept NV21 frame goes to the listener with an encode rotation. publishFrame
 * packages encoded frames and emits them through fireOnVideoData. Opening the camera waits for two
 * conditions: startCapture sets mCaptureCalled and surfaceCreated sets mSurfaceCreated, and
 * whichever runs second calls doStartCapture. The preview size must be set, for example through
 * determinePreviewSize, before capture, because doStartPreview applies the stored width and
 * height. The camera stays open until stopCapture or a failed preview start releases it.
 */
package cn.ixvaren.livestream.capture.impl;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;

import cn.ixvaren.livestream.LiveStreamConfig;
import cn.ixvaren.livestream.capture.FramePackager;
import cn.ixvaren.livestream.capture.IVideoCapturer;
import cn.ixvaren.livestream.capture.IVideoFrameCaptureListener;
import cn.ixvaren.livestream.util.DumpUtil;

import com.quanoria.uv.client.camera.AbstractCamera;
import com.quanoria.uv.stream.support.MediaDataByteArray;

/**
 * 视频采样器此类封装了关于Android Camera的各种操作
 */
public class VideoCapturer extends AbstractCamera implements Callback,
        PreviewCallback, IVideoCapturer {

    /**
     * Registering as the holder's callback lets surfaceCreated and surfaceDestroyed drive preview
     * for this surface.
     */
    @SuppressWarnings("deprecation")
    public VideoCapturer(SurfaceView surfaceView) {
        mSurfaceView = surfaceView;
        mSurfaceView.setVisibility(View.VISIBLE);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    protected String tag = getClass().getSimpleName();
    /**
     * Minimum milliseconds between delivered preview frames; 0 lets every frame through.
     */
    private int mCaptureInterval;
    /**
     * Used both as a Camera.open index and, through switchCameraId, as a value toggled between 0
     * and 1.
     */
    private int mCameraId = CameraInfo.CAMERA_FACING_FRONT;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private Camera mCamera;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private IVideoFrameCaptureListener mFrameCaptureListener;
    private long mLastPreviewTime;
    private FramePackager mPackager = new FramePackager();
    private int mScreenRotation;
    /**
     * The encode rotation last computed by setCameraDisplayOrientation, sent with every frame.
     */
    private int mCameraRotation;

    public VideoCapturer setPreviewSize(int previewWidth, int previewHeight) {
        mPreviewWidth = previewWidth;
        mPreviewHeight = previewHeight;
        return this;
    }

    public int[] getPreviewSize() {
        return new int[]{mPreviewWidth, mPreviewHeight};
    }

    public VideoCapturer setCaptureInterval(int mCaptureInterval) {
        this.mCaptureInterval = mCaptureInterval;
        return this;
    }

    public void setFrameCaptureListener(IVideoFrameCaptureListener frameCaptureListener) {
        this.mFrameCaptureListener = frameCaptureListener;
    }

    @Override
    public void startCapture() {
        mCaptureCalled = true;
        // Before the surface exists, only the request is recorded; surfaceCreated starts capture
        // later.
        if (!mSurfaceCreated) {
            return;
        }
        doStartCapture();
    }

    @Override
    public void stopCapture() {
        // Clearing the request stops a later surfaceCreated from reopening the camera.
        mCaptureCalled = false;
        doStopCapture();
    }

    @Override
    public void startPreview() {
        doStartPreview();
    }

    @Override
    public void stopPreview() {
        doStopPreview();
    }

    @Override
    public VideoCapturer setCameraId(int cameraId) {
        mCameraId = cameraId;
        return this;
    }

    @Override
    public void switchCameraId() {
        // 1 - id swaps 0 and 1, so 1 becomes 0. Only the field changes; the new camera opens on
        // the next start.
        setCameraId(1 - mCameraId);
    }

    @Override
    public VideoCapturer setScreenRotation(int screenRotation) {
        this.mScreenRotation = screenRotation;
        return this;
    }

    @Override
    public boolean hasMoreCamera() {
        return (VideoCapturer.getCameraCount() > 1);
    }

    @Override
    public boolean switchCamera(int cameraId) {
        if (!hasMoreCamera()) {
            return false;
        }
        // A negative cameraId means toggle, so with current id 1, -1 selects 0. Asking for the
        // current id does nothing but still returns true.
        if (cameraId != mCameraId) {
            if (cameraId < 0) {
                cameraId = 1 - mCameraId;
            }

            mCameraId = cameraId;
            // Stop then start releases the old camera and opens the new id. If the surface is not
            // created yet, the start is deferred.
            stopCapture();
            startCapture();
        }

        return true;
    }

    @Override
    public void rotateCamera(int rotation) {
        if (LiveStreamConfig.VIDEO_CAPTURE_DEBUG_ON) {
            Log.i(tag, "rotateCamera " + rotation);
        }
        // With no open camera, only the stored rotation changes, and the next doStartCapture
        // applies it.
        if (mCamera != null) {
            doStopPreview();
            // Preview is stopped while the display orientation changes and the encode rotation is
            // recomputed.
            mCameraRotation = setCameraDisplayOrientation(mCameraId, mCamera, rotation);
            doStartPreview();
        }
        mScreenRotation = rotation;
    }

    /**
     * 确定预览显示尺寸
     */
    @SuppressWarnings("deprecation")
    public int[] determinePreviewSize() {

        // With a camera already open, the size is returned but not stored; only the branch below
        // calls setPreviewSize.
        Camera camera = mCamera;
        if (camera != null) {
            return determinePreviewSize(camera);
        }

        // Otherwise the camera is opened just for the query, and the finally block releases it
        // even if the query throws.
        camera = Camera.open(mCameraId);
        int[] previewSize = null;
        try {
            previewSize = determinePreviewSize(camera);
            if (previewSize != null) {
                setPreviewSize(previewSize[0], previewSize[1]);
            }
        } finally {
            camera.release();
        }

        return previewSize;
    }

    public int getCameraId() {
        return mCameraId;
    }

    @Override
    public int getScreenRotation() {
        return mScreenRotation;
    }

    @Override
    public void publishFrame(byte[] frameData, boolean isSpsPpsFrame) {
        MediaDataByteArray mediaFrame = mPackager.packageRtmpFrame(frameData, isSpsPpsFrame);
        fireOnVideoData(mediaFrame);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Empty callbacks are dropped before they can touch the throttle timer.
        if (data == null || data.length == 0) {
            return;
        }

        // The first frame always passes because the stored time is 0. With an interval of 66,
        // frames at 0, 33 and 66 ms deliver 0 and 66, since 66 is not less than 66. The timer
        // moves only when a frame is delivered.
        if (mLastPreviewTime > 0) {
            long interval = System.currentTimeMillis() - mLastPreviewTime;
            if (interval < mCaptureInterval) {
                return;
            }
        }
        mLastPreviewTime = System.currentTimeMillis();

        if (LiveStreamConfig.VIDEO_CAPTURE_DEBUG_ON) {
            DumpUtil.echoHex(tag, "onPreviewFrame.data", data);
        }

        // The listener must be set before preview starts, because it is called without a null
        // check.
        mFrameCaptureListener.onFrameCaptured(data, mCameraRotation);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (LiveStreamConfig.VIDEO_CAPTURE_DEBUG_ON) {
            Log.d(tag, "surfaceCreated()");
        }
        // If startCapture was called earlier, capture starts now that the surface exists.
        mSurfaceCreated = true;
        if (!mCaptureCalled) {
            return;
        }
        doStartCapture();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only preview stops here. The camera stays open and mSurfaceCreated stays true.
        doStopPreview();
    }

    /**
     * The camera is opened first, then oriented from the stored screen rotation, then previewed.
     */
    private void doStartCapture() {
        doOpenCamera();
        mCameraRotation = setCameraDisplayOrientation(mCameraId, mCamera, mScreenRotation);
        doStartPreview();
    }

    private void doStopCapture() {
        doStopPreview();
        doCloseCamera();
    }

    private boolean mSurfaceCreated;
    private boolean mCaptureCalled;

    private void doOpenCamera() {
        // Calling this again while a camera is open reuses it.
        if (mCamera != null) {
            return;
        }
        mCamera = Camera.open(mCameraId);
    }

    private void doCloseCamera() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    private void doStartPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            // The display and callback are set on every start because doStopPreview clears the
            // callback.
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.setPreviewCallback(this);
            Parameters parameters = mCamera.getParameters();
            // The stored size must be one the camera supports. If any step throws, the camera is
            // released and later preview calls do nothing until capture restarts.
            parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
            parameters.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(parameters);
            mCamera.startPreview();
        } catch (Exception e) {
            mCamera.release();
            mCamera = null;
        }
    }

    private void doStopPreview() {
        if (mCamera == null) {
            return;
        }
        // The callback is cleared before stopping, so no further frames reach the listener. A
        // failure from stopPreview is ignored.
        mCamera.setPreviewCallback(null);
        try {
            mCamera.stopPreview();
        } catch (RuntimeException e) {
        }
    }

    public int setCameraDisplayOrientation(int cameraId, Camera camera, int displayRotation) {
        if (LiveStreamConfig.VIDEO_CAPTURE_DEBUG_ON) {
            Log.i(tag, "setCameraDisplayOrientation displayRotation = " + displayRotation);
        }
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int degrees = 0;
        // displayRotation is a Surface.ROTATION_* value; anything else maps to 0 degrees.
        switch (displayRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;

        }

        if (LiveStreamConfig.VIDEO_CAPTURE_DEBUG_ON) {
            Log.v(tag, "setCameraDisplayOrientation degrees = " + degrees);
            Log.v("CameraHelper", "setCameraDisplayOrientation info.orientation = " + info.orientation);
        }

        int camRotationDegree;
        // Front camera: orientation 270 at 90 degrees gives (270+90)%360 = 0, then (360-0)%360 =
        // 0. Back camera: orientation 90 at 0 degrees gives 90.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            camRotationDegree = (info.orientation + degrees) % 360;
            camRotationDegree = (360 - camRotationDegree) % 360;  // compensate the mirror
        } else {  // back-facing
            camRotationDegree = (info.orientation - degrees + 360) % 360;
        }

        if (LiveStreamConfig.VIDEO_CAPTURE_DEBUG_ON) {
            Log.v(tag, "setCameraDisplayOrientation camRotationDegree = " + camRotationDegree);
        }

        // A null camera still gets its rotation computed, but no display orientation is applied.
        if (camera != null) {
            camera.setDisplayOrientation(camRotationDegree);
        }

        int encodeRotation;
        // An even displayRotation is ROTATION_0 or ROTATION_180. For a front camera in those cases
        // 180 is added. For example, orientation 270 at ROTATION_0 gives a display value of 90 and
        // an encode rotation of 270.
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT && displayRotation % 2 == 0) {
            encodeRotation = camRotationDegree + 180;
            encodeRotation = encodeRotation % 360;
        } else {
            encodeRotation = camRotationDegree;
        }

        if (LiveStreamConfig.VIDEO_CAPTURE_DEBUG_ON) {
            Log.v(tag, "setCameraDisplayOrientation encodeRotation = " + encodeRotation);
        }

        return encodeRotation;
    }

    @SuppressWarnings("deprecation")
    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    @SuppressWarnings("deprecation")
    public static int[] determinePreviewSize(Camera camera) {
        if (camera == null) {
            return null;
        }

        Size optSize = null;
        List<Size> supportSizes = camera.getParameters()
                .getSupportedPreviewSizes();

        for (Size s : supportSizes) {
            if (LiveStreamConfig.VIDEO_CAPTURE_DEBUG_ON) {
                Log.d(VideoCapturer.class.getSimpleName(), "Size "
                        + s.width + " x " + s.height);
            }
            // Heights below 480 are skipped. The first remaining size becomes the candidate, and
            // afterwards only sizes of that same height can replace it, by being wider. For
            // 1280x720, 640x480, 960x720 the result is 1280x720. The result depends on list order,
            // and it is null when no height reaches 480.
            if (s.height < 480) {
                continue;
            }

            if (optSize == null) {
                optSize = s;
                continue;
            }

            if (s.height != optSize.height) {
                continue;
            }

            if (s.width > optSize.width) {
                optSize = s;
            }
        }

        if (LiveStreamConfig.VIDEO_CAPTURE_DEBUG_ON && optSize != null) {
            Log.i(VideoCapturer.class.getSimpleName(), "Selected size "
                    + optSize.width + " x " + optSize.height);
        }

        return optSize != null ? new int[]{optSize.width, optSize.height} : null;
    }
}
