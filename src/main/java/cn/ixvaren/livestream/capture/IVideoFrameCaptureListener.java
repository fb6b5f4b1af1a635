/*
 * Receives each raw preview frame together with its encode rotation.
 */
package cn.ixvaren.livestream.capture;

public interface IVideoFrameCaptureListener {
    void onFrameCaptured(byte[] frame, int cameraRotation);
}
