/*
 * Takes a one-time snapshot of the device for live streaming. checkEnvironment fills a new
 * instance from the connectivity service, the camera list and the microphone feature flag. The
 * getters only read those stored values, so seeing a later change needs a new check.
 */
package cn.ixvaren.livestream;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the device offers for live streaming, checked once: network, cameras and microphone.
 */
public class LiveStreamEnv {

    private boolean mNetworkAvailable;
    private boolean mMicAvailable;
    /**
     * Stays -1 until a camera facing this way is found; any value of 0 or more is a camera id.
     */
    private int mFrontCameraId = -1;
    private int mBackCameraId = -1;

    @SuppressWarnings("deprecation")
    public static LiveStreamEnv checkEnvironment(Context context) {
        LiveStreamEnv env = new LiveStreamEnv();

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Having no connectivity service and having no active network both count as offline.
        NetworkInfo network = cm == null ? null : cm.getActiveNetworkInfo();
        env.mNetworkAvailable = network != null && network.isConnected();

        CameraInfo info = new CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            // Only the first camera facing each way is kept, and later ones with the same facing
            // are ignored; a camera facing neither way changes neither id.
            if (info.facing == CameraInfo.CAMERA_FACING_FRONT && env.mFrontCameraId < 0) {
                env.mFrontCameraId = id;
            } else if (info.facing == CameraInfo.CAMERA_FACING_BACK && env.mBackCameraId < 0) {
                env.mBackCameraId = id;
            }
        }

        // Checks only that the device declares a microphone feature.
        env.mMicAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
        return env;
    }

    public boolean isNetworkAvailable() {
        return mNetworkAvailable;
    }

    /**
     * True when either a front or a back camera was found.
     */
    public boolean isCameraAvailable() {
        return mFrontCameraId >= 0 || mBackCameraId >= 0;
    }

    public boolean isMicAvailable() {
        return mMicAvailable;
    }

    public boolean isFrontCameraAvailable() {
        return mFrontCameraId >= 0;
    }

    /** Returns the id of the front camera, or -1. */
    public int getFrontCameraId() {
        return mFrontCameraId;
    }

    /** Returns the id of the back camera, or -1. */
    public int getBackCameraId() {
        return mBackCameraId;
    }
}
