/*
 * Camera control calls: switching, rotating, and starting or stopping preview.
 */
package cn.ixvaren.livestream.capture;

public interface IVideoController extends ICapturerController {
    boolean hasMoreCamera();
    boolean switchCamera(int cameraId);
    void rotateCamera(int rotation);
    void stopPreview();
    void startPreview();
}
