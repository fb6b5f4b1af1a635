/*
 * Picks the camera id the live stream should open, preferring the first back-facing camera.
 */
package cn.ixvaren.livestream.util;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;

/**
 * Camera lookups for the live stream screens.
 */
public class CameraHelper {

    /**
     * Returns the id of the first back-facing camera, or 0 when there is none.
     */
    @SuppressWarnings("deprecation")
    public static int getDefaultCameraID() {
        CameraInfo info = new CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        // Also returned on a device with no cameras at all, where the loop never runs and id 0
        // does not exist.
        return 0;
    }
}
