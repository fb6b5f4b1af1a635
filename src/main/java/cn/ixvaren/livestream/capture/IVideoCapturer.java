/*
 * Video capturer contract: preview size, camera id and screen rotation settings, along with camera
 * control, frame publishing and a listener for raw preview frames.
 */
package cn.ixvaren.livestream.capture;

public interface IVideoCapturer extends ICapturer, IVideoController {
    IVideoCapturer setPreviewSize(int previewWidth, int previewHeight);
    int[] getPreviewSize();
    int[] determinePreviewSize();

    IVideoCapturer setCameraId(int cameraId);
    int getCameraId();
    void switchCameraId();

    IVideoCapturer setScreenRotation(int rotation);
    int getScreenRotation();

    void setFrameCaptureListener(IVideoFrameCaptureListener frameCaptureListener);
}
